package app.request;

import app.filelist.FileItem2;

import com.velvatra.common.fileutils.JavaFileHelper;

import entity.FileLabelMapping;

public abstract class RequestExecutor{
    /**
     * 将映射中的文件路径填入 FileItem2 后执行：检查该文件是否仍然存在
     * @param fileLabelMapping 提供取值的映射
     * @return false when the mapped file no longer exists, so the caller removes the mapping
     */
    public static boolean execute(FileLabelMapping fileLabelMapping){
        FileItem2 fileItem = new FileItem2();
        fileItem.setPath(fileLabelMapping.getFilePath());
        return JavaFileHelper.fileExists(fileItem);
    }
}
