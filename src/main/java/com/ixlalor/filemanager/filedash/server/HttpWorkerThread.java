/*
 * A pooled worker thread takes one accepted socket from its pool, reads a single HTTP GET request
 * from it and answers. The answer is a plain listing of shared entries, a styled page, a
 * confirmation page sent once an EventBus ConnectionState event arrives, a whole or byte-range
 * file, or a start, complete or cancel notice passed to TransferStateManager. run waits on the
 * pool's monitor until a socket is queued, handles it through handleHttpRequest, then releases its
 * busy slot and closes the connection. stateLock guards the stopped flag, which run,
 * handleHttpRequest and stopServing share; another thread calls stopServing to close the
 * connection and free a blocked confirm wait.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.DirectoryCache;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.transfer.TransferEvent;
import com.ixlalor.filemanager.share.transfer.TransferStateManager;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HttpWorkerThread extends Thread {
    private static final String TAG = "HttpServerThread";
    /**
     * Set only when the request carries a Connection header, and then only true for the exact
     * value "Keep-Alive". It decides whether file responses advertise Keep-Alive or Close.
     */
    private boolean keepAlive;
    /**
     * sendPartialContent assigns this only while it is null, so the first ranged request this
     * thread serves fixes the file used by later ranged calls on it.
     */
    private File rangeFile;
    /**
     * Transfer record for the client being served, passed to postMonitorEvent. run sets it to null
     * before and after handling a socket.
     */
    private TransferEvent currentConnection;

    private final byte[] stateLock;            //中断工作线程时关闭和停止状态的同步锁,两者需要同步
    private final ServerThreadPool pool;            //所属线程池
    private boolean stopped;                //线程中断状态
    private DefaultHttpServerConnection connection;    //客户端与服务器端Http连接对象
    /**
     * A new latch with count one is made for each confirm request. Either onEventAsync or
     * stopServing counts it down to release handleHttpRequest.
     */
    private CountDownLatch confirmLatch;

    /**
     * The thread is named TAG plus id. One connection object is made per thread and is bound to
     * the socket in handleHttpRequest.
     */
    public HttpWorkerThread(long id, ThreadGroup group, ServerThreadPool pool) {
        super(group, TAG + id);
        this.rangeFile = null;
        this.stopped = false;
        this.stateLock = new byte[0];
        this.keepAlive = false;
        this.pool = pool;
        connection = new DefaultHttpServerConnection();
        Logger.logDebugIfEnabled(TAG, toString());
    }

    /**
     * 发送请求
     *
     * @param request
     * @param file
     * @param mimeType
     * @return 1,为分段传错
     * 0,不为分段传输
     */
    private int sendFileForRequest(HttpRequest request, String file, String mimeType) {
        // Returns 1 only when a Range header parsed and partial content was sent. A Range header
        // for which parseRange returns null sends nothing and returns 0, and a malformed number
        // throws up to handleHttpRequest.
        if (TextUtils.isEmpty(file)) {
            return 0;
        }
        Header rangeHeader = request.getFirstHeader("Range");
        if (rangeHeader != null) {
            long[] range = parseRange(rangeHeader);
            if (range != null) {
                // range[1] is -1 for an open-ended or suffix range, which sendPartialContent reads
                // as "up to the last byte".
                sendPartialContent(file, mimeType, Long.valueOf(range[0]), Long.valueOf(range[1]));
                return 1;
            }
        } else {
            sendFile(file, mimeType);
        }

        return 0;
    }

    /**
     * The page carries nothing but the boolean, written as "true" or "false" inside a paragraph of
     * class confirm.
     */
    private StringEntity buildConfirmPage(boolean isConfirm) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(
                "<html>\n <head> \n <meta http-equiv=\"Content-Type\"  content=\"text/html; charset=UTF-8\"> \n </head> \n<body> \n");
        buffer.append("<p class=\"confirm\"> " + isConfirm + "</p> \n");
        buffer.append("</body>\r\n </html>\r\n");
        Logger.logError("html = " + buffer.toString());
        return new StringEntity(buffer.toString(), "UTF-8");
    }

    /**
     * Codes are 1 for start, 2 for complete and 3 for cancel; any other code does nothing. Events
     * with no device are dropped because TransferStateManager keys on it.
     */
    private void postMonitorEvent(int eventType, TransferEvent event) {
        if (event == null || event.getDevice() == null) {
            Logger.logDebugTagged(TAG, toString() + "postMonitorEvent -> Unknown device, ignore");
            return;
        }
        Context context = GestureBarApplication.getAppContext();
        if (eventType == 1) {//传输开始
            TransferStateManager.getInstance(context).onStart(event);
        } else if (eventType == 2) {//传输完成
            TransferStateManager.getInstance(context).onComplete(event);
        } else if (eventType == 3) {//传输取消
            TransferStateManager.getInstance(context).onCancel(event);
        }
    }

    /**
     * 当处理http请求未能顺利完成时,返回对应的err，以及错误描述
     */
    private void sendErrorResponse(int statusCode, String statusMsg) {
        // The status code and message appear both in the status line and in the HTML heading. If
        // the entity can't be built the headers still go out with no body, and send failures are
        // only printed.
        if (connection != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("<html>\r\n");
            builder.append("<title>Error Message</title>\r\n");
            builder.append("<body>\r\n");
            builder.append("<h1>");
            builder.append("ErrorCode:" + statusCode + ",Message:" + statusMsg);
            builder.append("</h1>\r\n");
            builder.append("</body>\r\n");
            builder.append("</html>\r\n");
            HttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), statusCode, statusMsg);
            try {
                response.setEntity(new StringEntity(builder.toString()));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            try {
                connection.sendResponseHeader(response);
                connection.sendResponseEntity(response);
            } catch (HttpException e2) {
                e2.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }

    }

    private void sendFile(String file, String mimeType) {
        File f = new File(file);
        // Missing paths and directories both give 404 before any stream is opened.
        if (!f.exists() || f.isDirectory()) {
            sendErrorResponse(HttpStatus.SC_NOT_FOUND, "File not found!");
            return;
        }

        InputStream inStream = null;
        try {
            inStream = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A FileNotFoundException from the open leaves inStream null, which lands here as a second
        // 404 path.
        if (inStream == null) {

            sendErrorResponse(HttpStatus.SC_NOT_FOUND, "File Not Found!");

            return;
        }

        PowerManager.WakeLock wl = null;

        try {
            PowerManager pm = (PowerManager) FilemanagerApplication.getInstance().getSystemService(
                    Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the whole file streams; the finally
            // block releases it on every path.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":WakeLockTag");
            wl.acquire();

            BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_OK,
                    "OK");
            response.addHeader("Server", "Server: Apache/2.2.14 (Ubuntu)");

            // Content-Length is the full file size, matching the InputStreamEntity length below,
            // so the client knows when the body ends.
            response.addHeader("Content-Length", String.valueOf(f.length()));
            response.addHeader("Content-Type", mimeType == null ? "*/*" : mimeType);

            // The name is URL-encoded so that non-ASCII names survive inside the header.
            response.addHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(f.getName(), "utf-8"));

            if (keepAlive) {
                response.addHeader("Keep-Alive", "timeout=15, max=100");
                response.addHeader("Connection", "Keep-Alive");
            } else {
                response.addHeader("Connection", "Close");
            }

            // Headers are written before the entity; sendResponseEntity then streams exactly
            // f.length() bytes from the open stream.
            connection.sendResponseHeader(response);

            if (inStream.skip(0) != 0) {
                return;
            }

            response.setEntity(new InputStreamEntity(inStream, f.length()));
            connection.sendResponseEntity(response);

            if (inStream != null) {
                inStream.close();
            }

        } catch (Exception e) {
            Logger.logErrorTagged(TAG, toString() + "sendFile -> " + "e: " + e.toString());
            postMonitorEvent(3, currentConnection);
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * offset and end come from parseRange. For a 1000-byte file, bytes=200-299 gives size 100 and
     * Content-Range 200-299/1000. bytes=500- (end -1) gives size 500 and 500-999/1000. bytes=-300
     * (offset -300) gives startFrom 700, size 300 and 700-999/1000.
     */
    private void sendPartialContent(String file, String mimeType, Long offset, Long end) {
        if (rangeFile == null) {
            rangeFile = new File(file);
        }
        if (!rangeFile.exists() || rangeFile.isDirectory()) {
            sendErrorResponse(HttpStatus.SC_NOT_FOUND, "File not found!");
            return;
        }

        InputStream inStream = null;
        try {
            inStream = new FileInputStream(rangeFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //offset>0,从开始头'offset'字节
        //offset < 0,找到后面'offset' 字节.
        if (inStream == null) {
            sendErrorResponse(HttpStatus.SC_NOT_FOUND, "File Not Found!");
            return;
        }

        long startFrom = offset;
        long endAt = end;

        try {
            long size;
            // A negative start is a suffix length counted back from the end of the file.
            if (startFrom < 0) {
                size = -startFrom;
                startFrom = rangeFile.length() - size;
            } else {
                if (endAt >= startFrom) {
                    size = endAt - startFrom + 1;
                } else {
                    size = rangeFile.length() - startFrom;
                }
            }

            BasicHttpResponse response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
                    HttpStatus.SC_PARTIAL_CONTENT, "Partial Content");
            response.addHeader("Server", "Server: Apache/2.2.14 (Ubuntu)");
            response.addHeader("Content-Length", String.valueOf(size));

            response.addHeader("Content-Type", mimeType == null ? "*/*" : mimeType);
            response.addHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(rangeFile.getName(), "utf-8"));
            response.addHeader("Accept-Ranges", "bytes");

            // An end below the start marks an open range, so the range then ends at the last byte.
            if (endAt >= startFrom) {
                StringBuilder contentRangeBuilder = new StringBuilder();
                contentRangeBuilder.append(startFrom);
                contentRangeBuilder.append("-");
                contentRangeBuilder.append(endAt);
                contentRangeBuilder.append("/");
                contentRangeBuilder.append(rangeFile.length());
                response.addHeader("Content-Range", "bytes " + contentRangeBuilder.toString());
            } else {
                StringBuilder contentRangeBuilder = new StringBuilder();
                contentRangeBuilder.append(startFrom);
                contentRangeBuilder.append("-");
                contentRangeBuilder.append(rangeFile.length() - 1);
                contentRangeBuilder.append("/");
                contentRangeBuilder.append(rangeFile.length());
                response.addHeader("Content-Range", "bytes " + contentRangeBuilder.toString());
            }

            if (keepAlive) {
                response.addHeader("Keep-Alive", "timeout=15, max=100");
                response.addHeader("Connection", "Keep-Alive");
            } else {
                response.addHeader("Connection", "Close");
            }

            connection.sendResponseHeader(response);
            // The body is sent only when skip moved exactly startFrom bytes; otherwise the 206
            // headers go out with no body.
            if (inStream.skip(startFrom) == startFrom) {
                response.setEntity(new InputStreamEntity(inStream, size));
                connection.sendResponseEntity(response);
            }

        } catch (Exception e) {
            Logger.logErrorTagged(TAG, toString() + "sendPartialContentOfFile -> " + "e: " + e.toString());
            postMonitorEvent(3, currentConnection);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The href is the raw absolute path, which the file branch of handleHttpRequest takes back as
     * a filesystem path. Only the visible name is HTML-escaped, and the size is a raw byte count.
     */
    private void appendFileLink(StringBuffer buffer, File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();

        buffer.append("<a href=\"");
        buffer.append(filePath);
        buffer.append("\">\n<p class=\"name\"> " + TextUtils.htmlEncode(fileName) + "</p> \n </a>");
        buffer.append("<p class=\"size\"> " + file.length() + "</p> \n");
    }

    /**
     * 解析并处理客户端socket上的http GET请求，支持Range分段传输
     */
    private void handleHttpRequest(Socket socket) {
        HttpRequest request;
        try {
            BasicHttpParams params = new BasicHttpParams();
            // The connection object is reused, so each call binds it to the new socket before
            // reading.
            connection.bind(socket, params);

            if (!connection.isOpen()) {
                return;
            }

            // Checked after binding so that a worker stopped meanwhile does not block reading a
            // request.
            synchronized (stateLock) {
                if (stopped) {
                    return;
                }
            }

            // Only the request line and headers are read; a GET needs no body.
            request = connection.receiveRequestHeader();
            Logger.logDebugTagged(TAG, toString() + "handleHttpRequest -> " + request);

            if (!(request instanceof BasicHttpRequest)) {
                return;
            }

            String method = request.getRequestLine().getMethod();
            // A non-GET request returns without writing a response; run closes the connection
            // afterwards.
            if (!method.equalsIgnoreCase("GET")) {
                return;
            }

            Header headerConnection = request.getFirstHeader("Connection");
            if (headerConnection != null) {
                String connectionValue = headerConnection.getValue();
                keepAlive = (connectionValue != null) && (connectionValue.equals("Keep-Alive"));
            }

            // The custom protocol header defaults to the literal text "null" when absent.
            String protocol = "null";
            if (request.getFirstHeader("protocol") != null) {
                protocol = request.getFirstHeader("protocol").getValue();
            }
            String uri = request.getRequestLine().getUri();
            // The decoded URI is used directly as an absolute filesystem path by the checks and
            // file branch below.
            uri = URLDecoder.decode(uri, "utf-8");
            StringEntity stringEntity;
            if ("/client".equals(uri)) {
                stringEntity = buildDirectoryListing();
            } else if (uri.startsWith("/client/confirm")) {
                confirmLatch = new CountDownLatch(1);
                EventBus.getDefault().register(this);
                ServerInfo event = new ServerInfo();
                event.address = uri.replace("/client/confirm" + "/", "");
                EventBus.getDefault().post(event);

                confirmLatch.await();
                return;
            } else if (!TextUtils.isEmpty(uri) && isUnderConfiguredRoot(uri) && (isSharedFile(uri) || isUnderStorageRoot(uri))) {

                // A request without a Host header throws here and is only logged by the catch
                // below.
                currentConnection = new TransferEvent(socket.getInetAddress().getHostAddress(), protocol, request.getFirstHeader("Host").getValue(), socket);
                postMonitorEvent(1, currentConnection);

                File f = new File(uri);
                String mimeType = MimeUtil.getMimeTypeFromFileName(f.getName());
                sendFileForRequest(request, uri, mimeType);
                return;
            } else if (uri.startsWith("/client/download")) {
                Logger.logDebugTagged(TAG, toString() + "handleHttpRequest -> download complete");
                currentConnection = new TransferEvent(socket.getInetAddress().getHostAddress(), protocol, request.getFirstHeader("Host").getValue(), socket);
                postMonitorEvent(2, currentConnection);
                return;
            } else if (uri.startsWith("/client/canceled")) {
                Logger.logDebugTagged(TAG, toString() + "handleHttpRequest -> download canceled");
                if (currentConnection == null) {
                    currentConnection = new TransferEvent(socket.getInetAddress().getHostAddress(), protocol, request.getFirstHeader("Host").getValue(), socket);
                }
                postMonitorEvent(3, currentConnection);
                return;

            } else {
                // Any URI not matched above, including "/", gets the styled page.
                stringEntity = buildWebPage();
            }

            sendEntity(stringEntity);

        } catch (Exception e) {
            Logger.logErrorTagged(TAG, toString() + "handleHttpRequest -> " +  "e:" + e.toString());
        }
    }

    /**
     * Always answers 200 OK with the given entity. Send failures are only printed.
     */
    private void sendEntity(StringEntity stringEntity) {
        HttpResponse response;
        response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 200, "OK");
        response.setEntity(stringEntity);
        try {
            connection.sendResponseHeader(response);
            connection.sendResponseEntity(response);
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an exact string match on absolute paths, so a file inside a shared directory does not
     * match here.
     */
    private boolean isSharedFile(String path) {
        List<File> shareFiles = DirectoryCache.getInstance().getDirectories();

        for (File file : shareFiles) {
            if (file.getAbsolutePath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    //Range: bytes=0-500   表示第0-500个字节
    //Range: bytes=500-999 表示第500-999个字节
    //Range: bytes=-500    表示后面500个字节
    //Range: bytes=500-   表示500字节以后的范围
    private long[] parseRange(Header headerRange) {
        long[] result = new long[2];
        if (headerRange != null) {
            String strRange = headerRange.getValue();
            if (strRange != null && !strRange.equals("")) {
                String[] range = strRange.split("=");
                if (range != null && range.length == 2) {

                    // With no dash the number is negated, so bytes=500 becomes {-500, -1} and is
                    // treated like a suffix of 500 bytes.
                    if (range[1].indexOf('-') < 0) {
                        result[0] = Long.parseLong(range[1]);
                        result[1] = -1;
                        result[0] *= -1;
                        return result;
                    }

                    // bytes=-500 gives {-500, -1}.
                    if (range[1].startsWith("-")) {
                        result[0] = -Long.parseLong(range[1].substring(1));
                        result[1] = -1;
                        return result;
                    }

                    // bytes=500-999 gives {500, 999}. bytes=500- splits to a single element
                    // because split drops a trailing empty string, giving {500, -1}. A multi-range
                    // value such as 0-1,5-9 makes parseLong throw.
                    range = range[1].split("-");
                    if (range != null && range.length >= 1) {
                        result[0] = Long.parseLong(range[0]);
                        result[1] = result[0];

                        if (range.length == 2) {
                            result[1] = Long.parseLong(range[1]);
                        } else if (range.length == 1) {
                            result[1] = -1;
                        }

                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Served for "/client"; only shared entries that still exist are listed.
     */
    private StringEntity buildDirectoryListing() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(
                "<html>\n <head> \n <meta http-equiv=\"Content-Type\"  content=\"text/html; charset=UTF-8\"> \n </head> \n<body> \n");

        for (File directory : DirectoryCache.getInstance().getDirectories()) {
            if (!directory.exists()) {
                continue;
            }
            appendFileLink(buffer, directory);
        }
        StringBuffer result = buffer.append("</body>\r\n </html>\r\n");
        return new StringEntity(result.toString(), "UTF-8");
    }

    /**
     * A cached icon is looked for under dashDir/cache, named by the path's hashCode, for example
     * "-12345.png". If it is absent, a fixed background image is used. Image sources are
     * filesystem paths fetched back through this server's file branch.
     */
    private void appendFileCard(StringBuffer buffer, File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();

        String bgImagePath = StorageUtil.dashDir + "img/111.png";
        String iconPath = filePath.hashCode() + ".png";
        File path = new File(StorageUtil.dashDir + "cache/" + iconPath);
        if (path.exists()) {
            iconPath = StorageUtil.dashDir + "cache/" + iconPath;
        } else {
            iconPath = bgImagePath;
        }

        String fileSize = StorageUtil.formatFileSize(FilemanagerApplication.getInstance(), file.length());

        buffer.append("<div class=\"wrap\"> \n <div class=\"subwrap\"> \n <div class=\"content-1\" > \n");
        buffer.append("<img class=\"icon-1\" src=\"" + iconPath + "\" /> \n </div> \n");
        buffer.append("<div class=\"content-2\"> \n <pre class=\"text-primary\">" + TextUtils.htmlEncode(fileName)
                + "</pre> \n <pre class=\"text-second\">" + fileSize + "</pre> \n </div> \n");
        buffer.append("<div class=\"content-3\"> \n <a href=\"" + filePath
                + "\"> \n <img class=\"icon-2\" src= \"" + StorageUtil.dashDir
                + "img/222.png\" />  \n </a>\n </div> \n  </div> \n </div> \n");
    }

    /**
     * The canonical path resolves ".." and symbolic links before the prefix compare against
     * StorageUtil.dashDir. An I/O failure counts as not under it.
     */
    private boolean isUnderStorageRoot(String uri) {
        try {
            File file = new File(uri);
            if (file.getCanonicalPath().startsWith(StorageUtil.dashDir)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike buildDirectoryListing, this lists every shared entry, including ones that no longer
     * exist. The device name falls back to "Android Device" and is HTML-escaped before it goes
     * into the title string resource.
     */
    private StringEntity buildWebPage() {
        StringBuffer buffer = new StringBuffer();

        String deviceName = HotspotAddressUtils.getDeviceName(FilemanagerApplication.getInstance());
        buffer.append("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html;" +
                "charset=utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0," +
                " minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n");
        buffer.append("<style type=\"text/css\">\nbody {font-family: Arial;margin: 0;padding: 0;}\ndiv, pre, p, " +
                "img {border: 0 none;margin: 0;padding: 0;}\n.title {background-color: #e6e9eb;color: #000000;padding: 16px" +
                " 16px 16px 16px;font-size: 13px;margin: 0;border-bottom: 1px solid #f3f3f3;}\n" +
                ".wrap {display: table;width: 100%;height: 72px;_position: relative;overflow: hidden;border-bottom:" +
                " 1px solid #f3f3f3;}\n.subwrap {vertical-align: middle;display: table-cell;_position: absolute;" +
                "_top: 50%;}\n.content-1 {float: left;_position: relative;_top: -50%;margin: 0 16px 0 16px;" +
                "padding: 3px 0 0 0;}\n.content-2 {float: left;_position: relative;_top: -50%;padding: 10px 0 0 0;" +
                "}\n.content-3 {float: right;_position: relative;_top: -50%;padding: 12px 0 0 0;margin: 0 16px 0 0;}" +
                "\n.text-primary {overflow: hidden;color: " + ColorUtil.toColorString(-587202560)
                + ";font-size: 13px;width:240px;text-overflow:ellipsis;}\n" +
                ".text-second {overflow: hidden;color: " + ColorUtil.toColorString(-1996488704)
                + ";font-size: 10px;}\n.icon-1 {height: 40px;width: 40px}\n" +
                ".icon-2 {heght: 24px;width: 24px}\n</style>\n</head>\n<body>\n");

        String theme = String.format(FilemanagerApplication.getInstance().getResources().getString(R.string.web_dir_toast), TextUtils.isEmpty(deviceName) ? "Android Device" : TextUtils.htmlEncode(deviceName));
        buffer.append("<p class=\"title\">" + theme + "</p>\n");

        for (File files : DirectoryCache.getInstance().getDirectories()) {
            appendFileCard(buffer, files);
        }
        StringBuffer result = buffer.append("</body>\n</html>\n");
        return new StringEntity(result.toString(), "UTF-8");
    }

    /**
     * Compares raw string prefixes of the decoded URI, not canonical paths. Volumes with an empty
     * path are skipped, so an empty list rejects every file request.
     */
    private boolean isUnderConfiguredRoot(String filePath) {
        for (StorageVolume2 storage : LoadStateCache.getInstance().getAllLists()) {
            if (TextUtils.isEmpty(storage.path)) {
                continue;
            }
            if (filePath.startsWith(storage.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止当前工作线程,关闭当前HttpConnect
     */
    public void stopServing() {
        synchronized (stateLock) {
            stopped = true;
        }

        if (connection != null && connection.isOpen()) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (confirmLatch != null) {
            confirmLatch.countDown();
        }
    }

    /**
     * ASYNC mode runs this on an EventBus background thread while the worker sits in
     * confirmLatch.await. Unregistering first makes each worker answer a single event. Counting
     * down in finally resumes the worker even if sending fails.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ConnectionState event) {
        EventBus.getDefault().unregister(this);
        try {
            sendEntity(buildConfirmPage(event.connected));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (confirmLatch != null) {
                confirmLatch.countDown();
            }
        }
    }

    @Override
    public void run() {
        synchronized (stateLock) {
            stopped = false;
        }
        currentConnection = null;
        //waiting for get socket
        if (pool.isSocketQueueEmpty()) {
            try {/*阻塞工作线程，等待socket连接请求*/
                synchronized (pool) {
                    if (pool.isSocketQueueEmpty()) {
                        pool.wait();
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }

        //get socket
        Socket clientSocketConnect = pool.takeSocket();
        Logger.logDebugIfEnabled(TAG, toString() + "run start -> clientSocketConnect = " + clientSocketConnect);
        synchronized (stateLock) {
            // A worker stopped while waiting closes the socket it took instead of serving it.
            if (stopped) {
                if (clientSocketConnect != null) {
                    try {
                        clientSocketConnect.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                return;
            }
        }

        if (clientSocketConnect != null) {
            handleHttpRequest(clientSocketConnect);
            // Balances the markWorkerBusy done in enqueueSocket. run has no loop, so each worker
            // serves at most one socket and then ends.
            pool.releaseWorker();

            if (connection.isOpen()) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        currentConnection = null;
        Logger.logDebugIfEnabled(TAG, toString() + "run end -> clientSocketConnect = " + clientSocketConnect);
    }
}
