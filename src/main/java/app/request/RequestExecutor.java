package app.request;

import app.filelist.FileItem2;

import kotlin.coroutines.Continuation;

import entity.FileLabelMapping;

public abstract class RequestExecutor{
    /**
     * 将映射中的两个值填入 FileItem2 后执行
     * @param fileLabelMapping 提供取值的映射
     */
    public static final Object execute(FileLabelMapping fileLabelMapping,Continuation C){
        FileItem2 fileItem = new FileItem2();
        fileItem.setFileId(fileLabelMapping.getFileId());
        fileItem.setLabelId(fileLabelMapping.getLabelId());
        // The continuation C is passed straight through, so the result is whatever
        // FileItem2.execute returns.
        return fileItem.execute(C);
    }
}
