/*
 * Lists, extracts and creates zip and RAR archives, reporting progress through a ProgressListener
 * and stopping early once a CancellationSignal is cancelled. The public entry points resolve the
 * given type string with MimeUtil. They use zip4j when the result is exactly "application/zip" and
 * junrar for anything else. Listing turns archive headers into FileEntry and FolderEntry items one
 * level below an entry path. Full extraction writes every accepted entry under an output
 * directory, renames name clashes, and records created paths, which are media-scanned on success
 * and deleted on failure. Single-entry extraction writes one named entry beneath
 * StorageUtil.compressionDir. Library failures are turned into OperationException,
 * ErrorCodeException or UnzipWrongPasswordException carrying string resources.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;
import android.os.CancellationSignal;
import android.system.OsConstants;
import android.text.TextUtils;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.monitor.MediaScanner.ScanEntry;
import com.ixlalor.filemanager.operation.ErrorCodeException;
import com.ixlalor.filemanager.operation.OperationException;
import com.ixlalor.filemanager.operation.ProgressListener;
import com.ixlalor.filemanager.operation.UnzipWrongPasswordException;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;

/**
 * Keeps no fields. Every archive handle, name table and scan list is local to one call, and the
 * only shared object touched is the MediaScanner singleton.
 */
public class CompressionUtil {

    /**
     * Opens a stream that truncates srcFile if it exists. If the file is missing, it tries to
     * create it. When creation throws, it opens a sibling named "temprename" plus the original
     * extension, made unique by FileOperations.buildUniqueName, so the bytes may land at a path
     * other than the one the caller holds.
     */
    private static FileOutputStream getFileOutputStream(File srcFile) throws IOException {
        if (srcFile.exists()) {
            return new FileOutputStream(srcFile);
        } else {
            try {
                // Only an exception leads to the fallback. A false return, meaning the file
                // appeared meanwhile, still goes on to open srcFile below.
                srcFile.createNewFile();
            } catch (Exception e) {
                Logger.logInfo("CompressionUtil getFileOutputStream e = " + e);
                String Path = srcFile.getParent();
                String srcName = srcFile.getName();
                // The extension keeps its dot: "photo.jpg" gives ".jpg", a name with no dot gives
                // no extension, and ".nomedia" (dot at index 0) gives ".nomedia" itself.
                int p = srcName.lastIndexOf('.');
                String ext = null;
                if (p >= 0) ext = srcName.substring(p);

                String distPath = Path + File.separator + "temprename" + (ext != null?ext:"");
                File f = new File(distPath);
                Logger.logInfo("CompressionUtil getFileOutputStream ");
                // The unique name comes from buildUniqueName using the app context and the
                // create_copy_regexp resource. The new File replaces srcFile only inside this
                // method.
                String rename = FileOperations.buildUniqueName(GestureBarApplication.getAppContext(), f.getAbsolutePath(), R.string.create_copy_regexp);
                srcFile = new File(rename);
                srcFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(srcFile);

            return fileOutputStream;
        }
    }

    /**
     * Both paths are made canonical, which resolves ".", ".." and symbolic links, so the check
     * sees the real target. Example: base "/sdcard/out" with path "/sdcard/out/a/../../x" resolves
     * to "/sdcard/x" and gives false. getCanonicalPath can throw IOException, which reaches the
     * caller.
     */
    private static boolean isWithinDir(String outDir, String path) throws IOException {
        String base = new File(outDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // A separator is appended before the prefix test so that a sibling such as
        // "/sdcard/outside" is not accepted for base "/sdcard/out". The root "/" already ends with
        // one and is used as is.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Walks the RAR headers in order and builds the entries visible directly inside entryPath, or
     * at the top level when entryPath is empty. If the archive cannot be opened, an empty list is
     * returned. An error during the walk returns whatever was collected before it.
     */
    private static ArrayList<FileEntry> getRarCompressionFiles(Context context, String archivePath, String entryPath, CancellationSignal signal) {
        Logger.logInfo("CompressionUtil getRarCompressionFiles start ");
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        com.github.junrar.Archive archive = null;
        try {
            archive = new com.github.junrar.Archive(new File(archivePath));
        } catch (Exception e) {
            e.printStackTrace();
            return files;
        }

        try {
            Logger.logInfo("CompressionUtil getRarCompressionFiles archive = " + archive);
            archive.getMainHeader().isEncrypted();
            com.github.junrar.rarfile.FileHeader fileHeader = archive.nextFileHeader();
            // A cancel ends the walk and the partial list is returned as if complete.
            while (fileHeader != null && !signal.isCanceled()) {
                String filesPath = fileHeader.getFileName().trim();
                // Directory headers get a trailing separator so they contain one and become a
                // FolderEntry below, even when no file inside them is listed. Example: "docs"
                // becomes "docs/".
                if (fileHeader.isDirectory()) {
                    filesPath += File.separator;
                }
                // The regex "\\\\" matches one backslash, so "a\b\c.txt" becomes "a/b/c.txt"
                // before any prefix or separator test.
                filesPath = filesPath.replaceAll("\\\\", "/");
                // fullPath keeps the whole normalised in-archive name, while filesPath is cut down
                // to the part below entryPath.
                String fullPath = filesPath;
                // Example: entryPath "docs" keeps "docs/img/a.png" as "img/a.png" and skips
                // "other/x.txt". The header "docs/" itself becomes "" and is skipped further down.
                if (!TextUtils.isEmpty(entryPath)) {
                    String entry = entryPath + File.separator;
                    if (!filesPath.startsWith(entry)) {
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                    filesPath = filesPath.substring(entry.length());
                }
                FileEntry e;
                // A remaining separator means the entry sits in a subfolder of the current level,
                // so only its first segment is shown, as a folder. Example: entryPath "docs" and
                // "img/a.png" give folder "img" with parent "docs/img". At the top level the
                // parent is just "img".
                if (filesPath.contains(File.separator)) {
                    Pattern pattern = Pattern.compile("/");
                    Matcher matcher = pattern.matcher(filesPath);
                    boolean isValid = matcher.find();
                    if (!isValid) {
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                    String folder = filesPath.substring(0, matcher.start());
                    String parent = entryPath;
                    if (!TextUtils.isEmpty(entryPath)) {
                        parent += File.separator + folder;
                    } else {
                        parent = folder;
                    }
                    // The size passed is that of this one header, not the total of the folder's
                    // contents.
                    e = new FolderEntry(context, folder, fileHeader.getFullUnpackSize(), fullPath, parent);
                    // contains() compares with the entries' equals. Once a folder is added, later
                    // headers that map to the same folder are skipped, so the first header's size
                    // is the one kept.
                    if (files.contains(e)) {
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                } else {
                    // An empty remainder is the header of the entryPath folder itself, which must
                    // not list itself as a child.
                    if (TextUtils.isEmpty(filesPath)) {
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                    e = new FileEntry(context, filesPath, fileHeader.getFullUnpackSize(), fullPath);
                }
                files.add(e);
                fileHeader = archive.nextFileHeader();
            }
            Logger.logInfo("CompressionUtil getRarCompressionFiles files = " + files.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // archive is non-null here, because a failed open returned before this try.
            try {
                archive.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * The mimeType argument goes through MimeUtil.getMimeTypeFromFileName. Only an exact
     * "application/zip" result picks the zip reader. Every other result, including null, takes the
     * RAR path.
     */
    public static ArrayList<FileEntry> getCompressionFiles(Context context, String archivePath, String mimeType, String entryPath, CancellationSignal signal) {
        ArrayList<FileEntry> files = null;
        if ("application/zip".equals(MimeUtil.getMimeTypeFromFileName(mimeType))) {
            files = getZipCompressionFiles(context, archivePath, entryPath, signal);
        } else {
            files = getRarCompressionFiles(context, archivePath, entryPath, signal);
        }
        return files;
    }

    /**
     * Flattens a path into files and directories, with each directory added after its own
     * contents. Example: "/a" holding "b.txt" and "c/d.txt" gives [/a/b.txt, /a/c/d.txt, /a/c,
     * /a], in listFiles order. A missing path gives an empty list. Files named "temp.txt" whose
     * absolute path is in scannedPathList are left out.
     */
    private static ArrayList<File> listFilesExcluding(String filePath, Set<String> scannedPathList) {
        File file = new File(filePath);
        ArrayList<File> result = new ArrayList<File>();
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            result.addAll(listFilesExcluding(f.getAbsolutePath(), scannedPathList));
                        } else {
                            // The empty branch is the exclusion. Every other file is added.
                            if (("temp.txt".equals(f.getName())
                                    && (scannedPathList.contains(f.getAbsolutePath())))) {
                            } else {
                                result.add(f);
                            }
                        }
                    }
                }
            } else {
                // A single excluded file passed directly yields an empty list rather than the
                // file.
                if (file.getName().equals("temp.txt")
                        && (scannedPathList.contains(file.getAbsolutePath()))) {
                    return result;
                }
            }
            // Reached for directories and for non-excluded plain files alike, so the path itself
            // ends up in the list.
            result.add(file);
        }
        return result;
    }

    /**
     * Writes one zip at outPath using DEFLATE at the fastest level, GBK-encoded entry names, and
     * ZIP_STANDARD encryption when a password is given. It first sums the item sizes and collects
     * every file, then streams each file in order. Errors propagate to zipFiles.
     */
    private static void zipFilesByStream(ArrayList<FileItem> files, String outPath, String password, ProgressListener progressListener, CancellationSignal signal)
            throws ZipException, IOException {
        long size = 0;
        // The copy buffer is 80 KiB. Progress is reported once per buffer read, not once per
        // entry.
        final int BUFF_SIZE = 80 * 1024;
        FileInputStream is = null;
        ZipOutputStream zipFile = null;
        try {
            Logger.logInfo("CompressionUtil zipFilesByStream start ");
            // The output may be written under a substituted name if creating outPath throws (see
            // getFileOutputStream). A null char array means no password.
            zipFile = new ZipOutputStream(getFileOutputStream(new File(outPath)),
                    TextUtils.isEmpty(password) ? null : password.toCharArray(), Charset.forName("GBK"));
            // One ZipParameters object is reused for all entries, and only the name in zip changes
            // per entry.
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.FASTEST);
            // Encryption is switched on only when the stream above was given the same non-empty
            // password.
            if (!TextUtils.isEmpty(password)) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }

            ArrayList<File> totalFiles = new ArrayList<File>();
            // The scanner's path set decides which temp.txt files listFilesExcluding leaves out of
            // the archive.
            Set<String> scannedPathList = MediaScanner.getInstance().getScannedPaths();
            for (FileItem filePath : files) {
                // The total from computeSize becomes the progress denominator. The file list is
                // built in the same pass over the items.
                size += FileOperations.computeSize(filePath.path, signal);
                totalFiles.addAll(listFilesExcluding(filePath.path, scannedPathList));
            }

            Logger.logInfo("CompressionUtil zipFilesByStream totalSize = " + size);
            // Entry names are made relative to the absolute parent folder of the first item, or to
            // "" when it has no parent. Example: first item "/sdcard/Docs/a.txt" gives
            // "/sdcard/Docs". An empty item list throws IndexOutOfBoundsException here, which
            // zipFiles reports as false.
            String tempFilePath = new File(files.get(0).path).getAbsoluteFile().getParentFile() != null?new File(files.get(0).path).getAbsoluteFile().getParentFile().getAbsolutePath(): "";
            long count = 0;
            if (!signal.isCanceled()) {
                for (int i = 0; i < totalFiles.size() && !signal.isCanceled(); i++) {
                    File file = totalFiles.get(i);
                    // Example: "/sdcard/Docs/pics/p.png" with base "/sdcard/Docs" becomes the
                    // entry "pics/p.png".
                    String fileName = file.getAbsolutePath().replace(tempFilePath + File.separator, "");
                    // A trailing separator marks the entry as a directory entry in the zip.
                    if (file.isDirectory()) {
                        fileName += File.separator;
                    }
                    // The name must be set on parameters before putNextEntry is called for each
                    // entry. For a folder, closeEntry follows at once with no data.
                    parameters.setFileNameInZip(fileName);
                    zipFile.putNextEntry(parameters);
                    if (file.isDirectory()) {
                        zipFile.closeEntry();
                        continue;
                    }
                    is = new FileInputStream(file);
                    byte[] buff = new byte[BUFF_SIZE];
                    int readLen = -1;
                    // Cancellation is checked once per buffer. On cancel, the current entry is
                    // closed with the bytes written so far, the outer loop ends, and the zip is
                    // still closed below and kept at its path.
                    while ((readLen = is.read(buff)) != -1 && !signal.isCanceled()) {
                        zipFile.write(buff, 0, readLen);
                        // Progress is bytes written divided by the summed size. Example: 40 KiB
                        // written of 160 KiB gives 0.25. When the total is 0, each buffer reports
                        // 1.0.
                        if (size != 0) {
                            count += readLen;
                            float progress = (count * 1.0f / size) * 1.0f;
                            progressListener.onProgress(progress);
                        } else {
                            progressListener.onProgress(1.0f);
                        }
                    }
                    zipFile.closeEntry();
                    is.close();
                }
            }
            zipFile.close();
            // Clearing the reference after a normal close stops the finally block from closing the
            // stream a second time. On an exception the finally closes it, and the exception still
            // propagates.
            zipFile = null;
            Logger.logInfo("CompressionUtil zipFilesByStream end  ");
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // is holds the most recently opened input. On an exception mid-copy it is still open,
            // and this closes it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts every accepted RAR entry under outDir, which must end with a separator because
     * paths are built by concatenation. Each created path is recorded in extractEntrys: on success
     * those paths are scanned, and on any Throwable they are deleted before the error is mapped.
     * An unmapped error returns false instead of throwing.
     */
    private static boolean unrar(Context context, String archivePath, String outDir, String password, ProgressListener progressListener, CancellationSignal signal) throws ErrorCodeException, OperationException {
        Logger.logInfo("CompressionUtil unrar start ");
        boolean result = false;
        com.github.junrar.Archive archive = null;
        ArrayList<ScanEntry> extractEntrys = new ArrayList<ScanEntry>();
        HashMap<String, ArrayList<String>> nameStore = new HashMap<String, ArrayList<String>>();
        try {
            // Only null selects the constructor without a password. An empty string is passed on
            // as a password.
            if (password == null) {
                // This loop reports progress only at the very end. The listener is also handed to
                // the archive through ProgressForwarder.
                archive = new com.github.junrar.Archive(new File(archivePath), new ProgressForwarder(progressListener));
            } else {
                archive = new com.github.junrar.Archive(new File(archivePath), new ProgressForwarder(progressListener), password);
            }
            Logger.logInfo("CompressionUtil unrar archive = " + archive + " archive.getFileHeaders() = " + archive.getFileHeaders());
            // An archive with no headers becomes the "unknownerror" exception, which the catch
            // turns into msgs_failure.
            if (archive.getFileHeaders().size() == 0) {
                Logger.logInfo("CompressionUtil unrar Headers is empty ");
                throw new Exception("unknownerror");
            }
            com.github.junrar.rarfile.FileHeader fileHeader = archive.nextFileHeader();
            // A cancel breaks out of the loop but still reaches the final progress, the close,
            // result = true and the scan of whatever was extracted so far.
            while (fileHeader != null) {
                if (signal.isCanceled()) {
                    break;
                }
                String filePath = fileHeader.getFileName().trim();
                // Names containing "../" or "..\" are skipped, and so is any name whose canonical
                // target falls outside outDir. Such entries are only logged. Example: "a/..\..\x"
                // is rejected by the first test.
                if (filePath.contains("../") || filePath.contains("..\\")
                        || !isWithinDir(outDir, outDir + filePath.replaceAll("\\\\", "/"))) {
                    Logger.logInfo(filePath + "is insecurity!");
                } else {
                    // Directories are recorded only when newly created, so cleanup after a failure
                    // never deletes a folder that already existed.
                    if (fileHeader.isDirectory()) {
                        filePath = filePath.replaceAll("\\\\", "/");
                        filePath = outDir + filePath + File.separator;
                        File dirTmp = new File(filePath);
                        if (!dirTmp.exists() || !dirTmp.isDirectory()) {
                            dirTmp.mkdirs();
                            ScanEntry entry = new ScanEntry(dirTmp.getAbsolutePath(), null);
                            if (!extractEntrys.contains(entry)) {
                                extractEntrys.add(entry);
                            }
                        }
                        fileHeader = archive.nextFileHeader();
                        continue;
                    }
                    filePath = filePath.replaceAll("\\\\", "/");
                    filePath = outDir + filePath;
                    // Because outDir ends with "/", there is always at least one slash here.
                    // Example: "/sdcard/out/" plus "a/b.txt" gives the folder "/sdcard/out/a".
                    String fileFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                    File dir = new File(fileFolder);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                        ScanEntry entry = new ScanEntry(dir.getAbsolutePath(), null);
                        if (!extractEntrys.contains(entry)) {
                            extractEntrys.add(entry);
                        }
                    }
                    File file = new File(filePath);
                    File tempFolder = file.getParentFile();
                    if (tempFolder != null) {
                        // When registerName returns false, the file gets the name from
                        // buildUniqueName. That name is appended to the list nameStore keeps for
                        // the folder, if one exists.
                        boolean hasStored = FileOperations.registerName(tempFolder.getAbsolutePath(), file.getName(), nameStore);
                        if (!hasStored) {
                            filePath = FileOperations.buildUniqueName(context, file.getAbsolutePath(), R.string.create_copy_regexp);
                            ArrayList<String> names = nameStore.get(tempFolder.getAbsolutePath());
                            if (names != null) {
                                names.add(filePath);
                            }
                            file = new File(filePath);
                        }
                    }
                    // The path is recorded before any data is written, so a failure during
                    // extraction also removes the partly written file.
                    ScanEntry entry = new ScanEntry(file.getAbsolutePath(), null);
                    if (!extractEntrys.contains(entry)) {
                        extractEntrys.add(entry);
                    }
                    // try-with-resources closes the stream even when extractFile throws, before
                    // the outer catch runs its cleanup.
                    try (FileOutputStream out = getFileOutputStream(file)) {
                        archive.extractFile(fileHeader, out);
                    }
                }
                fileHeader = archive.nextFileHeader();
            }
            progressListener.onProgress(1.0f);
            // The archive is closed here and again in finally. result becomes true only after the
            // loop ends without a throw.
            archive.close();
            result = true;
        } catch (Throwable e) {
            Logger.logInfo("CompressionUtil unrar e = " + e);
            for (ScanEntry entry : extractEntrys) {
                FileOperations.deleteFile(context, entry.path, null, null, null);
            }
            e.printStackTrace();
            // The checks run in order: an ENOSPC cause gives space_weak_message, a
            // CrcErrorException is reported as a wrong password, the message "crcError" gives
            // rar_extract_message, and "unknownerror" gives msgs_failure. Anything else falls
            // through, and the method returns false.
            if (e.getCause() instanceof android.system.ErrnoException && ((android.system.ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                throw new OperationException(R.string.space_weak_message);
            } else if (e instanceof com.github.junrar.exception.CrcErrorException) {
                throw new UnzipWrongPasswordException();
            } else if ("crcError".equals(e.getMessage())) {
                throw new ErrorCodeException(R.string.rar_extract_message);
            } else if ("unknownerror".equals(e.getMessage())) {
                throw new ErrorCodeException(R.string.msgs_failure);
            }
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a completed run is handed to MediaScanner. After a failure the recorded paths were
        // deleted above instead.
        if (result) {
            MediaScanner.getInstance().scanFiles(context, extractEntrys);
        }

        // Runs on every path that does not throw, so listeners see 1.0 even when false is
        // returned.
        progressListener.onProgress(1.0f);
        // Empties each per-folder name list and then the map. Both are local to this call.
        for (String path : nameStore.keySet()) {
            ArrayList<String> names = nameStore.get(path);
            if (names != null) {
                names.clear();
            }
        }
        nameStore.clear();
        return result;
    }

    /**
     * Adds a separator when outDir ends with neither '/' nor '\', because both extractors join
     * paths by plain concatenation. Example: "/sdcard/out" becomes "/sdcard/out/". An empty outDir
     * makes charAt(-1) throw StringIndexOutOfBoundsException.
     */
    public static boolean extractCompressionFile(Context context, String archivePath, String mimeType, String outDir, String password, ProgressListener progressListener, CancellationSignal signal)
            throws ErrorCodeException, OperationException {
        char lastFilePath = outDir.charAt(outDir.length() - 1);
        if (!(lastFilePath == '/' || lastFilePath == '\\')) {
            outDir = outDir + File.separator;
        }
        if ("application/zip".equals(MimeUtil.getMimeTypeFromFileName(mimeType))) {
            return unzip(context, archivePath, outDir, password, progressListener, signal);
        }
        return unrar(context, archivePath, outDir, password, progressListener, signal);
    }

    /**
     * Returns isEncrypted() of the opened archive. A failure to open gives false, and so does a failure to
     * close, even after isEncrypted() returned true.
     */
    private static boolean isRarEncrypted(String filePath) {
        boolean result = false;
        com.github.junrar.Archive archive = null;
        try {
            archive = new com.github.junrar.Archive(new File(filePath));
            result = archive.isEncrypted();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * An empty or null path or type gives false before any file is opened. The helpers also return
     * false when the archive cannot be read, so false means only that encryption was not detected.
     */
    public static boolean isCompressionEncrypted(String filePath, String mimeType) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        if ("application/zip".equals(MimeUtil.getMimeTypeFromFileName(mimeType))) {
            return isZipEncrypted(filePath);
        }
        return isRarEncrypted(filePath);
    }

    /**
     * Walks the headers to the first non-directory entry whose normalised name equals oldPath. It
     * writes that entry to StorageUtil.compressionDir + newPath and stops there. When nothing
     * matches, or the walk is cancelled, it still reports 1.0 and returns true.
     */
    private static boolean unPackageOneRar(String archivePath, String oldPath, String newPath, String password, ProgressListener progressListener, CancellationSignal signal)
            throws ErrorCodeException, OperationException {
        boolean result = false;
        com.github.junrar.Archive archive = null;
        try {
            SizedProgressForwarder progressForwarder = new SizedProgressForwarder(progressListener);
            if (password == null) {
                archive = new com.github.junrar.Archive(new File(archivePath), progressForwarder);
            } else {
                archive = new com.github.junrar.Archive(new File(archivePath), progressForwarder, password);
            }
            Logger.logInfo("CompressionUtil unPackageOneRar archive  start ");
            com.github.junrar.rarfile.FileHeader fileHeader = archive.nextFileHeader();
            while (fileHeader != null) {
                if (signal.isCanceled()) {
                    break;
                }
                String filePath = fileHeader.getFileName().trim();
                filePath = filePath.replaceAll("\\\\", "/");
                if (!fileHeader.isDirectory() && oldPath.equals(filePath)) {
                    // The entry's unpacked size is given to the forwarder attached to the archive
                    // before extractFile runs.
                    progressForwarder.setTotalSize(fileHeader.getFullUnpackSize());
                    // newPath is appended to compressionDir without any separator being added
                    // between them.
                    File file = new File(StorageUtil.compressionDir + newPath);
                    File folder = file.getParentFile();
                    // A missing parent folder is created. Otherwise, including when there is no
                    // parent, an existing target is deleted first. Example: parent present and
                    // target present means the target is deleted and then rewritten.
                    if (!(folder == null || folder.exists())) {
                        folder.mkdirs();
                    } else if (file.exists()) {
                        Logger.logInfo("CompressionUtil unPackageOneRar file delete when file exists ");
                        file.delete();
                    }
                    try (FileOutputStream out = getFileOutputStream(file)) {
                        archive.extractFile(fileHeader, out);
                    }
                    break;
                } else {
                    fileHeader = archive.nextFileHeader();
                }
            }
            progressListener.onProgress(1.0f);
            result = true;
        } catch (Throwable e) {
            Logger.logInfo("CompressionUtil unPackageOneRar e = " + e);
            // Maps ENOSPC, CrcErrorException and "crcError" the same way unrar does. There is no
            // "unknownerror" case here, and other failures return false.
            if (e.getCause() instanceof android.system.ErrnoException && ((android.system.ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                throw new OperationException(R.string.space_weak_message);
            } else if (e instanceof com.github.junrar.exception.CrcErrorException) {
                throw new UnzipWrongPasswordException();
            } else if ("crcError".equals(e.getMessage())) {
                throw new ErrorCodeException(R.string.rar_extract_message);
            }
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the same "application/zip" test as the other public entry points.
     */
    public static boolean unPackageOne(String archivePath, String mimeType, String oldPath, String newPath, String password, ProgressListener progressListener, CancellationSignal signal)
            throws ErrorCodeException, OperationException {
        if ("application/zip".equals(MimeUtil.getMimeTypeFromFileName(mimeType))) {
            return unPackageOneZip(archivePath, oldPath, newPath, password, progressListener, signal);
        }
        return unPackageOneRar(archivePath, oldPath, newPath, password, progressListener, signal);
    }

    /**
     * Reads the header of the first entry only and returns whether its name is UTF-8 encoded. An empty archive, or
     * any failure while reading, leaves the result true. Only a definite false makes callers
     * reopen the archive with "GBK".
     */
    private static boolean isLocalHeaderValid(ZipFile zipFile) {
        boolean isValid = true;
        List localHeaders = null;
        try {
            localHeaders = zipFile.getFileHeaders();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (localHeaders != null && localHeaders.size() > 0) {
            FileHeader localFileHeader = (FileHeader) localHeaders.get(0);
            isValid = localFileHeader.isFileNameUTF8Encoded();
        }

        return isValid;
    }

    /**
     * Lists the zip's entries one level below entryPath with the same rules as the RAR listing.
     * Sizes here are uncompressed sizes. Any exception, including an invalid zip, ends the listing
     * and returns what was collected, normally nothing.
     */
    private static ArrayList<FileEntry> getZipCompressionFiles(Context context, String archivePath, String entryPath, CancellationSignal signal) {
        Logger.logInfo("CompressionUtil getZipCompressionFiles start ");
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        try {
            ZipFile zipFile = new ZipFile(archivePath);
            // When the first entry's name is not flagged as UTF-8, a new ZipFile is opened and set
            // to GBK before any header is read from it.
            boolean headerValid = isLocalHeaderValid(zipFile);
            if (!headerValid) {
                zipFile = new ZipFile(archivePath);
                zipFile.setCharset(Charset.forName("GBK"));
            }

            // An invalid file becomes a ZipException, which the catch below turns into the list
            // built so far (empty at this point).
            if (!zipFile.isValidZipFile()) {
                Logger.logInfo("CompressionUtil getZipCompressionFiles zip is invalid ");
                throw new ZipException("not a valid zip file");
            }
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
            if (fileHeaderList == null) {
                return files;
            }
            Logger.logInfo("CompressionUtil getZipCompressionFiles fileHeaderList size = " + fileHeaderList.size());
            for (int i = 0; i < fileHeaderList.size() && !signal.isCanceled(); i++) {
                FileHeader fileHeader = fileHeaderList.get(i);
                String filePath = fileHeader.getFileName().trim();
                filePath = filePath.replaceAll("\\\\", "/");
                String fullPath = filePath;
                if (!TextUtils.isEmpty(entryPath)) {
                    String entry = entryPath + File.separator;
                    if (!filePath.startsWith(entry)) {
                        continue;
                    }
                    filePath = filePath.substring(entry.length());
                }
                FileEntry e1;
                // Zip directory entries already end with "/", so a top-level "docs/" gives folder
                // "docs", and the "docs/" entry inside entryPath "docs" becomes "" and is skipped
                // below.
                if (filePath.contains(File.separator)) {
                    Pattern pattern = Pattern.compile("/");
                    Matcher matcher = pattern.matcher(filePath);
                    boolean isValid = matcher.find();
                    if (!isValid) {
                        continue;
                    }
                    String folder = filePath.substring(0, matcher.start());
                    String parent = entryPath;
                    if (!TextUtils.isEmpty(entryPath)) {
                        parent += File.separator + folder;
                    } else {
                        parent = folder;
                    }

                    e1 = new FolderEntry(context, folder, fileHeader.getUncompressedSize(), fullPath, parent);
                    if (files.contains(e1)) {
                        continue;
                    }
                } else {
                    if (TextUtils.isEmpty(filePath)) {
                        continue;
                    }
                    e1 = new FileEntry(context, filePath, fileHeader.getUncompressedSize(), fullPath);
                }
                files.add(e1);
            }
            Logger.logInfo("CompressionUtil getZipCompressionFiles files size = " + files.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Extracts every accepted zip entry under outDir. Clashes are renamed through nameStore and
     * each created path is recorded in extractEntrys. On success those paths are scanned, and on
     * failure they are deleted and the error is mapped. An unmapped error, or a null header list,
     * gives false.
     */
    private static boolean unzip(Context context, String archivePath, String outDir, String password, ProgressListener progressListener, CancellationSignal signal)
            throws OperationException, UnzipWrongPasswordException {
        Logger.logInfo("CompressionUtil unzip start ");
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        boolean result = false;
        File distFile;
        List<ScanEntry> extractEntrys = new ArrayList<ScanEntry>();
        HashMap<String, ArrayList<String>> nameStore = new HashMap<String, ArrayList<String>>();
        try {
            ZipFile zipFile = new ZipFile(archivePath);
            boolean headerValid = isLocalHeaderValid(zipFile);
            if (!headerValid) {
                zipFile = new ZipFile(archivePath);
                zipFile.setCharset(Charset.forName("GBK"));
            }

            if (!zipFile.isValidZipFile()) {
                Logger.logInfo("CompressionUtil unzip file valid ");
                throw new ZipException("not a valid zip file");
            } else {
                // An empty password is not set. Encrypted entries then fail when read, and that
                // failure is mapped in the catch.
                if (!TextUtils.isEmpty(password)) {
                    Logger.logInfo("CompressionUtil unzip file has password ");
                    zipFile.setPassword(password.toCharArray());
                }
                List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
                if (fileHeaderList == null) {
                    return false;
                }
                // The denominator is the archive's length on disk, while count adds up
                // uncompressed bytes. That is why progress is capped at 0.99 inside the loop.
                // Example: a 1 MB archive holding 3 MB of data reaches the cap after about 0.99 MB
                // is written.
                long dataSize = zipFile.getFile().length();

                long count = 0L;
                float progress;
                Logger.logInfo("CompressionUtil unzip file fileHeaderList size = " + fileHeaderList.size());
                for (int i = 0; i < fileHeaderList.size(); ++i) {
                    if (signal.isCanceled()) {
                        break;
                    }
                    FileHeader fileHeader = fileHeaderList.get(i);
                    // These name checks use the raw header name, without converting backslashes.
                    if (fileHeader.getFileName().contains("../")) {
                        Logger.logInfo(fileHeader.getFileName() + "is unsecurity!");
                        continue;
                    }
                    if (fileHeader.getFileName().contains("..\\")) {
                        Logger.logInfo(fileHeader.getFileName() + "is unsecurity!");
                        continue;
                    }
                    String destPath = outDir + fileHeader.getFileName().trim();
                    // A name whose canonical target leaves outDir is logged and skipped, as in
                    // unrar.
                    if (!isWithinDir(outDir, destPath)) {
                        Logger.logInfo(fileHeader.getFileName() + "is unsecurity!");
                        continue;
                    }
                    if (!fileHeader.isDirectory()) {
                        is = new BufferedInputStream(zipFile.getInputStream(fileHeader));

                        distFile = new File(destPath);
                        File tempFolder = distFile.getParentFile();
                        // Parent folders created here are not added to extractEntrys, so they are
                        // neither scanned nor removed after a failure.
                        if ((tempFolder != null) && (!tempFolder.exists())) {
                            tempFolder.mkdirs();
                        }
                        if (tempFolder != null) {
                            // When registerName returns false, the file is renamed through
                            // buildUniqueName. destPath is updated so the recorded scan path
                            // matches the new name.
                            boolean hasStored = FileOperations.registerName(tempFolder.getAbsolutePath(), distFile.getName(), nameStore);
                            if (!hasStored) {
                                String rename = FileOperations.buildUniqueName(context, distFile.getAbsolutePath(), R.string.create_copy_regexp);
                                distFile = new File(rename);
                                destPath = distFile.getAbsolutePath();
                                ArrayList<String> names = nameStore.get(tempFolder.getAbsolutePath());
                                if (names != null) {
                                    names.add(rename);
                                }
                            }
                        }
                        // If creating distFile throws, the stream may open a "temprename" sibling
                        // instead (see getFileOutputStream).
                        fileOutputStream = getFileOutputStream(distFile);

                        // The path is recorded before copying, so a failure part-way through still
                        // deletes the partial file.
                        ScanEntry scanEntry = new ScanEntry(destPath, null);
                        if (!extractEntrys.contains(scanEntry)) {
                            extractEntrys.add(scanEntry);
                        }
                        bos = new BufferedOutputStream(fileOutputStream, 80 * 1024);
                        byte[] buffer = new byte[80 * 1024];
                        int readLen = -1;
                        while ((readLen = is.read(buffer, 0, buffer.length)) != -1 && !signal.isCanceled()) {
                            fileOutputStream.write(buffer, 0, readLen);
                            if (dataSize != 0) {
                                count += readLen;
                                progress = (count * 1.0f / dataSize) * 1.0f;
                                if (progress > 0.99f) {
                                    progress = 0.99f;
                                }
                                progressListener.onProgress(progress);
                            } else {
                                progressListener.onProgress(1.0f);
                            }
                        }
                        // Closing bos also closes the underlying fileOutputStream.
                        bos.flush();
                        bos.close();
                        is.close();
                        // A cancel during the copy deletes the partial file. The outer loop then
                        // stops at its next check and the method still returns true.
                        if ((distFile.exists()) && (signal.isCanceled())) {
                            Logger.logInfo("CompressionUtil unzip file delete dest file for  signal.isCanceled");
                            distFile.delete();
                        }
                    } else {
                        // Directory entries are created and recorded only when they did not
                        // already exist.
                        File dir = new File(destPath);
                        if (!dir.exists() || !dir.isDirectory()) {
                            dir.mkdirs();
                            ScanEntry scanEntry = new ScanEntry(destPath, null);
                            if (!extractEntrys.contains(scanEntry)) {
                                extractEntrys.add(scanEntry);
                            }
                        }
                    }
                }
                // Reached after a full pass or a cancel break. result is set only on this path.
                progressListener.onProgress(1.0f);
                result = true;
            }
        } catch (Throwable e) {
            Logger.logInfo("CompressionUtil unzip file e = " + e);
            for (ScanEntry entry : extractEntrys) {
                FileOperations.deleteFile(context, entry.path, null, null, null);
            }
            e.printStackTrace();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // An ENOSPC cause gives space_weak_message. Because zip4j's ZipException is an
            // IOException, the ZipException branch comes first: only its WRONG_PASSWORD type
            // throws, and any other type returns false without reaching the message test.
            if (e.getCause() instanceof android.system.ErrnoException && ((android.system.ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                throw new OperationException(R.string.space_weak_message);
            } else if (e instanceof ZipException) {
                if (((ZipException) e).getType() == ZipException.Type.WRONG_PASSWORD) {
                    throw new UnzipWrongPasswordException();
                }
            } else if (!signal.isCanceled() && e instanceof IOException && e.getMessage() != null && e.getMessage().contains("Wrong Password")) {
                throw new UnzipWrongPasswordException();
            }
        }

        // Clearing happens on success and on unmapped failures alike. A mapped failure throws
        // before reaching here, leaving the local map to be discarded.
        for (String path : nameStore.keySet()) {
            ArrayList<String> names = nameStore.get(path);
            if (names != null) {
                names.clear();
            }
        }
        nameStore.clear();

        // The early false return for a null header list, and any throw above, both skip the scan.
        if (result) {
            MediaScanner.getInstance().scanFiles(context, extractEntrys);
        }
        return result;
    }

    /**
     * Any failure to open or inspect the zip gives false.
     */
    private static boolean isZipEncrypted(String filePath) {
        try {
            ZipFile zipFile = new ZipFile(filePath);
            return zipFile.isEncrypted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes each non-directory entry whose normalised name equals oldPath to
     * StorageUtil.compressionDir + newPath. The loop does not stop at a match, so a later
     * duplicate deletes and overwrites the earlier copy. It returns true after the loop even when
     * nothing matched or the run was cancelled, and only ENOSPC is turned into an exception.
     */
    private static boolean unPackageOneZip(String archivePath, String oldPath, String newPath, String password, ProgressListener progressListener, CancellationSignal signal)
            throws OperationException {
        BufferedOutputStream bos = null;
        FileOutputStream fileOutputStream = null;
        InputStream is = null;
        boolean result = false;
        try {
            Logger.logInfo("CompressionUtil unPackageOneZip start ");
            ZipFile zipFile = new ZipFile(archivePath);
            boolean headerValid = isLocalHeaderValid(zipFile);
            if (!headerValid) {
                zipFile = new ZipFile(archivePath);
                zipFile.setCharset(Charset.forName("GBK"));
            }

            if (!zipFile.isValidZipFile()) {
                Logger.logInfo("CompressionUtil unPackageOneZip is valid zip file ");
                throw new ZipException("not a valid zip file");
            }
            if (!TextUtils.isEmpty(password)) {
                Logger.logInfo("CompressionUtil unPackageOneZip zip file has passwd ");
                zipFile.setPassword(password.toCharArray());
            }
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
            if (fileHeaderList == null) {
                return false;
            }
            Logger.logInfo("CompressionUtil unPackageOneZip zip fileHeaderList = " + fileHeaderList);
            for (int i = 0; i < fileHeaderList.size() && !signal.isCanceled(); i++) {
                FileHeader fileHeader = fileHeaderList.get(i);
                String filePath = fileHeader.getFileName().trim();
                filePath = filePath.replaceAll("\\\\", "/");
                if (!fileHeader.isDirectory() && oldPath.equals(filePath)) {
                    // Progress here is relative to the compressed size of this entry alone, not the whole archive.
                    long dataSize = fileHeader.getCompressedSize();
                    is = new BufferedInputStream(zipFile.getInputStream(fileHeader));

                    File file = new File(StorageUtil.compressionDir + newPath);
                    File folder = file.getParentFile();
                    // A missing parent is created. Otherwise an existing target is deleted before
                    // it is rewritten.
                    if (!(folder == null || folder.exists())) {
                        folder.mkdirs();
                    } else if (file.exists()) {
                        Logger.logInfo("CompressionUtil unPackageOneZip file delete when file exists ");
                        file.delete();
                    }
                    // This opens the target directly, without getFileOutputStream, so no
                    // substitute name is ever used here.
                    fileOutputStream = new FileOutputStream(file);

                    bos = new BufferedOutputStream(fileOutputStream, 80 * 1024);
                    byte[] buffer = new byte[80 * 1024];
                    int readLen = -1;
                    long count = 0;
                    while ((readLen = is.read(buffer, 0, buffer.length)) != -1 && !signal.isCanceled()) {
                        fileOutputStream.write(buffer, 0, readLen);
                        if (dataSize != 0) {
                            count += readLen;
                            float progress = (count * 1.0f / dataSize) * 1.0f;
                            progressListener.onProgress(progress);
                        } else {
                            progressListener.onProgress(1.0f);
                        }
                    }
                    bos.flush();
                    bos.close();
                    is.close();
                    // A cancel mid-copy removes the partial file, and the outer loop's condition
                    // then ends the walk.
                    if ((file.exists()) && (signal.isCanceled())) {
                        Logger.logInfo("CompressionUtil unPackageOneZip file delete when signal.isCanceled() = ");
                        file.delete();
                    }
                }
            }
            result = true;
        } catch (Throwable e) {
            Logger.logInfo("CompressionUtil unPackageOneZip e = " + e);
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Other failures, such as a wrong password or an invalid zip, are only logged and give
            // false.
            if (e.getCause() instanceof android.system.ErrnoException && ((android.system.ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                throw new OperationException(R.string.space_weak_message);
            }
        }
        return result;
    }

    /**
     * Runs zipFilesByStream and turns any Throwable into false, except an ENOSPC cause, which
     * becomes space_weak_message. A cancelled run throws nothing and so returns true.
     */
    public static boolean zipFiles(ArrayList<FileItem> files, String outPath, String password, ProgressListener progressListener, CancellationSignal signal)
            throws OperationException {
        boolean result = true;
        try {
            zipFilesByStream(files, outPath, password, progressListener, signal);
        } catch (Throwable e) {
            result = false;
            e.printStackTrace();
            if (e.getCause() instanceof android.system.ErrnoException && ((android.system.ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                throw new OperationException(R.string.space_weak_message);
            }
        }

        return result;
    }
}
