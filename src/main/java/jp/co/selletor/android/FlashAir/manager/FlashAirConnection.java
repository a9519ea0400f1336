package jp.co.selletor.android.FlashAir.manager;

import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.selletor.android.FlashAir.access.FlashAirAccess;
import jp.co.selletor.android.FlashAir.manager.FlashAirCommandType.CommandGroup;
import jp.co.selletor.android.FlashAir.manager.FlashAirRequestManager.RequestManagerListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Manage all requests to FlashAir card. This class uses {@link HttpURLConnection} to connect.
 */
class FlashAirConnection {

    private static final String TAG = FlashAirConnection.class.getSimpleName();

    private static final int CONNECTION_TIME_OUT = 60 * 1000; // 60s

    private static final int DEFAULT_READ_TIME_OUT = 60 * 1000; // 60s

    /**
     * Read timeout for thumbnail requests.
     */
    private static final int READ_TIME_OUT_GET_THUMBNAIL = 60 * 1000;

    /**
     * Read timeout for file list requests.
     */
    private static final int READ_TIME_OUT_GET_FILE_LIST = 60 * 1000;

    private static final int READ_BUFFER_SIZE = 5 * 1024; // 5KB byte

    public static final int RETRYING_TIMES = 2;

    /**
     * 2621440 bytes for cards 4.x and above.
     */
    private static final int RANGER_SIZE_CARD4 = 1048576 * 5 / 2; // 2.5MB

    private static final int RANGER_SIZE_DEFAULT = 1048576; // 1MB

    /**
     * Host name of FlashAir Card
     */
    private static final String mHostName = "http://flashair/";

    /**
     * 1572864 bytes, used as the inclusive end of a video thumbnail range.
     */
    private static final int MOVE_RANGE_BYTE_SIZE = 1048576 * 3 / 2; // 1.5MB

    /**
     * This is a set, so adding the same listener twice keeps one entry, and iterating it is
     * unaffected by concurrent adds.
     */
    private static final Set<RequestManagerListener> mListenerSet = new CopyOnWriteArraySet<>();

    private static List<CommandGroup> mCancelTypeList = new ArrayList<>();
    private static boolean mCancelFlag = false;
    private static List<MediaItem> mCancelKeyList = new ArrayList<>();
    private static FlashAirCommandType mPauseCurrentRequest = null;
    private static long mNextRange = 0;

    /**
     * Get file response from FlashAir card after sending request
     * to FlashAir Card (get thumbnail, download picture).
     *
     * @param connection {@link HttpURLConnection} to over communication and get parameter
     * @param data       {@link RequestData} wrapper for parameter
     * @param filePath   downloaded file path
     * @throws IOException if I/O operation is failed
     */
    private static void getFileResponse(final HttpURLConnection connection, final RequestData data
            , final String filePath) throws IOException {
        // Long.parseLong throws NumberFormatException if the item size is not a decimal number.
        boolean isSupportDownloadPartial = FlashAirInfoManager.INSTANCE.isSupportDownloadPartial();
        long mediaSize = Long.parseLong(data.mCurrentMediaItem.getSize());
        long contentLength = connection.getContentLength();
        String contentLengthHeader = connection.getHeaderField("Content-Length");
        if (contentLength < 0 && contentLengthHeader != null) {
            try {
                contentLength = Long.parseLong(contentLengthHeader.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        boolean isInvalidResponse = false;
        int readBytes;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            long startPosition = file.length();
            // The file is opened in append mode, so each request adds one range to what earlier
            // requests wrote. startPosition begins at the existing length so progress reports the
            // total bytes, not just this chunk.
            fileOutputStream = new FileOutputStream(file, true);
            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream, READ_BUFFER_SIZE);
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            while (FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                readBytes = bufferedInputStream.read(buffer);
                if (readBytes == -1) {
                    progress(data, startPosition);
                    // The streams are closed again in finally; closing them a second time here is
                    // harmless.
                    closeStreams(fileOutputStream, inputStream, bufferedInputStream);
                    connection.disconnect();
                    return;
                } else {
                    checkCancel(data, filePath);
                    if (data.mCommandType.getGroup() == CommandGroup.GET_THUMBNAIL) {
                        fileOutputStream.write(buffer, 0, readBytes);
                    } else {
                        // Write only when the content length matches the requested range
                        if ((!isSupportDownloadPartial && contentLength == mediaSize) || contentLength == mNextRange) {
                            fileOutputStream.write(buffer, 0, readBytes);
                        } else if (isSupportDownloadPartial && (contentLength == (getRangeSize() + 1) || contentLength == mNextRange)) {
                            fileOutputStream.write(buffer, 0, readBytes);
                        } else {
                            isInvalidResponse = true;
                            throw new IOException();
                        }
                    }
                    startPosition += readBytes;
                    progress(data, startPosition);
                }
            }
            // Connection to the card was lost before the whole file was read
            isInvalidResponse = true;
            throw new IOException();
        } finally {
            if (isInvalidResponse) {
                // Incomplete download is discarded
                new File(filePath).delete();
            }
            closeStreams(fileOutputStream, inputStream, bufferedInputStream);
        }
    }

    private static void progress(final RequestData data, final long size) {
        for (RequestManagerListener listener : mListenerSet) {
            listener.onProgress(data, size);
        }
    }

    private static int getRangeSize() {
        if (FlashAirInfoManager.INSTANCE.isCard4xAndAbove()) {
            return RANGER_SIZE_CARD4;
        }
        return RANGER_SIZE_DEFAULT;
    }

    /**
     * Create {@link HttpURLConnection} object for processing request
     * to FlashAir Card later.
     *
     * @param data {@link RequestData} wrapper for parameter
     * @return ready to use {@link HttpURLConnection}
     * @throws IOException if I/O operation is failed
     */
    private static HttpURLConnection getHttpURLConnection(final RequestData data) throws IOException {
        URL url = new URL(makeUrl(data));
        HttpURLConnection urlConnection = FlashAirAccess.getURLConnection(url);
        urlConnection.addRequestProperty("Cache-Control", "no-cache");
        setRequestProperty(urlConnection, data);
        return urlConnection;
    }

    private static void setRequestProperty(final HttpURLConnection urlConnection, final RequestData data) {
        switch (data.mCommandType.getGroup()) {
            case GET_FILE_LIST:
            // GET_FILE_LIST falls through into the thumbnail branch, so a Range header is set from
            // the current item's name and size here as well.
            case GET_THUMBNAIL://Make range header
                if (FileUtils.isVideo(data.mCurrentMediaItem.getFileName())) {
                    //Only download MOVE_RANGE_BYTE_SIZE Byte of video file.
                    String range = (Long.valueOf(data.mCurrentMediaItem.getSize()) > MOVE_RANGE_BYTE_SIZE) ?
                            "bytes=0-" + MOVE_RANGE_BYTE_SIZE : "bytes=0-";
                    urlConnection.setRequestProperty("Range", range);
                } else if (FileUtils.isRawImage(data.mCurrentMediaItem.getFullFilePath())) {
                    // RAW files over 5MB fetch their first 5242881 bytes; smaller ones send no
                    // Range header and get the whole file.
                    if (Long.valueOf(data.mCurrentMediaItem.getSize()) > (5 * 1024 * 1024)) {
                        String range = "bytes=0-" + (5 * 1024 * 1024);
                        urlConnection.setRequestProperty("Range", range);
                    }
                }
                break;

            case GET_SHARE_FILE:
            case GET_EDIT_FILE:
            case GET_PREVIEW_FILE:
            case GET_SAVE_FILE:
            case GET_AUTO_SAVE_FILE:
            case GET_OPEN_IN_FILE:
                String range;
                MediaItem mediaItem = data.mCurrentMediaItem;
                long startPosition = new File(DiskUtility.getTempFullFilePathForDownload(mediaItem)).length();
                if (FlashAirInfoManager.INSTANCE.isSupportDownloadPartial()) {
                    // Example with a 3000000-byte file and 1MB ranges. At start 0 the request is
                    // "bytes=0-1048576" (1048577 bytes). At start 2097154, 2097154+1048576 >=
                    // 3000000, so the request is "bytes=2097154-" and mNextRange is 902846.
                    if (startPosition + getRangeSize() >= Long.parseLong(mediaItem.getSize())) {
                        range = "bytes=" + startPosition + "-";
                        mNextRange = Long.parseLong(mediaItem.getSize()) - startPosition;
                    } else {
                        range = "bytes=" + startPosition + "-" + (startPosition + getRangeSize());
                    }
                } else {
                    range = "bytes=" + startPosition + "-";
                    mNextRange = Long.parseLong(mediaItem.getSize()) - startPosition;
                }
                urlConnection.setRequestProperty("Range", range);
                break;

            default:
                break;
        }
    }

    private static int getReadTimeOut(final long currentFileSize) {
        int timeOut = DEFAULT_READ_TIME_OUT;
        if (currentFileSize > 0) {
            // Only whole megabytes count. For example, 10.5MB gives 60s + 10 × 15s = 210000ms, and
            // anything under 1MB keeps 60s.
            int currentFileSizeMB = (int) (currentFileSize / (1024 * 1024));
            timeOut += 15 * 1000 * currentFileSizeMB; // 15s / 1MB
        }
        return timeOut;
    }

    /**
     * Get FlashAir data from FlashAir card after sending request
     * to FlashAir Card (get file list).
     *
     * @param connection {@link HttpURLConnection} to over communication and get parameter
     * @param data       {@link RequestData} wrapper for parameter
     * @return put data as {@link String}
     * @throws IOException if I/O operation is failed
     */
    private static String getInfoResponse(final HttpURLConnection connection, final RequestData data)
            throws IOException {

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, READ_BUFFER_SIZE);

        int readBytes;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        while ((readBytes = bufferedInputStream.read(buffer)) != -1) {
            checkCancel(data, null);
            byteOutput.write(buffer, 0, readBytes);
        }
        closeStreams(byteOutput, inputStream, bufferedInputStream);
        connection.disconnect();

        // The body is decoded with the card's character set, the same one used to encode the
        // command.
        return byteOutput.toString(FlashAirInfoManager.INSTANCE.getSupportCharacter());
    }

    public static String getThumbnail(final RequestData data) throws IOException {
        // Thumbnails get no retries, only a single attempt.
        return sendRequest(data, 0,
                READ_TIME_OUT_GET_THUMBNAIL);
    }

    public static String getVideoThumbnail(final RequestData data) throws IOException {
        return sendRequest(data, 0,
                READ_TIME_OUT_GET_THUMBNAIL);
    }

    public static String getRAWThumbnail(final RequestData data) throws IOException {
        return sendRequest(data, 0,
                READ_TIME_OUT_GET_THUMBNAIL);
    }

    /**
     * Call function to send request to Flash Air card.
     * The command type will distinguish function to process.
     * Depend on type of request, returned data will be difference.
     *
     * @param connection {@link HttpURLConnection} to over communication and get parameter
     * @param data       {@link RequestData} wrapper for parameter
     * @return result object, it can be: {@link String}(get file list),
     * {@link String}(get thumbnail, download picture)
     * @throws IOException if I/O operation is failed
     */
    private static String judgeSendRequest(final HttpURLConnection connection, final RequestData data)
            throws IOException {
        String result;
        switch (data.mCommandType.getGroup()) {
            case GET_FILE_LIST:
                Logger.d(TAG, "judgeSendRequest() get file list from path: " + data.mCurrentMediaItem.getFullFilePath());
                result = getInfoResponse(connection, data);
                Logger.d(TAG, "judgeSendRequest() response: " + result);
                break;

            case GET_PREVIEW_FILE:
            case GET_SHARE_FILE:
            case GET_EDIT_FILE:
            case GET_SAVE_FILE:
            case GET_OPEN_IN_FILE:
            case GET_AUTO_SAVE_FILE:
                result = DiskUtility.getTempFullFilePathForDownload(data.mCurrentMediaItem);
                getFileResponse(connection, data, result);
                break;

            case GET_THUMBNAIL:
                // A RAW thumbnail is the partial RAW file itself, so it is written to the download
                // temp path rather than the thumbnail path.
                if (FileUtils.isRawImage(data.mCurrentMediaItem.getFullFilePath())) {
                    result = DiskUtility.getTempFullFilePathForDownload(data.mCurrentMediaItem);
                } else {
                    result = DiskUtility.getTempOtherThumbnailFullFilePath(data.mCurrentMediaItem, true);
                }
                getFileResponse(connection, data, result);
                // Exif headers are read after the body, from the same response.
                setExifInfo(connection, data);
                break;

            default:
                throw new RequestException(data.mCommandType.getGroup().toString());
        }
        return result;
    }

    /**
     * Make command depending on command url.
     *
     * @param data {@link RequestData} wrapper for parameter
     * @return url command need to connected to
     */
    private static String makeCommand(final RequestData data) {
        // MessageFormat fills the command pattern's placeholders with mRequestParams. The result
        // is then form-encoded, where spaces become "+", and "%2F" is turned back into "/" so the
        // path segments stay intact.
        String command = MessageFormat.format(data.mCommandType.getCommand(), (Object[]) data.mRequestParams);

        // Encode the command, keeping path separators
        try {
            command = URLEncoder.encode(command, FlashAirInfoManager.INSTANCE.getSupportCharacter())
                    .replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new RequestException(data.mCommandType.getCommand());
        }
        return command;
    }

    /**
     * Make url includes command request to FlashAir Card.
     *
     * @param data {@link RequestData} wrapper for parameter
     * @return full connection url
     */
    private static String makeUrl(final RequestData data) {
        String command = makeCommand(data);

        String result;
        // An empty command requests the card's root URL.
        if (command == null || command.isEmpty()) {
            result = mHostName;
        } else {
            switch (data.mCommandType.getGroup()) {
                case GET_FILE_LIST:
                    result = "http://flashair/command.cgi?" + command;
                    break;

                case GET_THUMBNAIL:
                    // Only JPEG thumbnails come from thumbnail.cgi. Other media are fetched as the
                    // file itself, limited by the Range header set in setRequestProperty().
                    if (FileUtils.isJpegImage(data.mCurrentMediaItem)) {
                        result = "http://flashair/thumbnail.cgi?" + command;
                    } else {
                        result = "http://flashair/" + command.substring(1);
                    }
                    break;

                case GET_PREVIEW_FILE:
                case GET_SHARE_FILE:
                case GET_EDIT_FILE:
                case GET_SAVE_FILE:
                case GET_OPEN_IN_FILE:
                case GET_AUTO_SAVE_FILE:
                    // The first character of the command is dropped so that a leading "/" is not
                    // doubled after the host's trailing slash.
                    result = "http://flashair/" + command.substring(1);
                    break;

                default:
                    result = "http://flashair/" + command;
                    break;
            }
        }
        return result;
    }

    private static void closeStreams(final OutputStream outputStream, final InputStream returnBodyInputStream,
                                  final BufferedInputStream bufferedInputStream) {
        // The buffered wrapper is closed before the stream it wraps. Close failures are ignored so
        // that the remaining streams still get closed.
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException ignored) {
            }
        }

        if (returnBodyInputStream != null) {
            try {
                returnBodyInputStream.close();
            } catch (IOException ignored) {
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Send request to FlashAir card.
     * After received response data, cancel flag will be checked immediately to make sure the connection is finished.
     *
     * @param data {@link RequestData} wrapper for parameter
     * @return result object, it can be: {@link String}(get file list),
     * {@link String}(get thumbnail, download picture)
     * @throws IOException If I/O operation is failed
     */
    private static String sendRequest(final RequestData data, final int readTimeOut) throws IOException {
        String result = null;
        HttpURLConnection httpURLConnection;
        httpURLConnection = null;
        // This must run before getHttpURLConnection(), because setRequestProperty() overwrites
        // mNextRange with the remaining size when the last chunk is requested. Resetting it
        // afterwards would make the final chunk fail the length check in getFileResponse().
        mNextRange = getRangeSize();
        try {
            httpURLConnection = getHttpURLConnection(data);
            httpURLConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            httpURLConnection.setReadTimeout(readTimeOut);

            int status = httpURLConnection.getResponseCode();
            // Both 200 and 206 are accepted, because ranged requests answer 206. Any other status
            // becomes an IOException carrying the code and is retried by the caller.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException(String.valueOf(status));
            }

            result = judgeSendRequest(httpURLConnection, data);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            UICommon.threadSleep(50);
            // This runs even after a successful download, so a cancel raised during the final 50ms
            // still deletes the finished file. A CancellationException thrown here replaces any
            // IOException already propagating from the try block.
            checkCancel(data, result);
        }
        return result;
    }

    /**
     * Send request to FlashAir card from {@link HttpURLConnection}, retrying in case error.
     * {@link RequestException} and {@link PauseException} are not retry
     *
     * @param data {@link RequestData} wrapper for parameter
     * @return result object, it can be: {@link String}(get file list),
     * {@link String}(get thumbnail, download picture)
     * @throws IOException If I/O operation is failed
     */
    private static String sendRequest(final RequestData data, final int retryingTimes, final int readTimeOut) throws IOException {
        // There are retryingTimes+1 attempts in total; for example, 2 gives 3 attempts and 0 gives
        // a single attempt. CancellationException is unchecked and is not caught here, so a cancel
        // is never retried.
        for (int i = 0; i < retryingTimes + 1; i++) {
            try {
                Logger.d(TAG, String.format("sendRequest() request type: %s - retry: %d - item: %s",
                        data.mCommandType.toString(), i, data.mCurrentMediaItem.getFullFilePath()));

                if (FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                    String result = sendRequest(data, readTimeOut);

                    // Cards below version 20000 get an extra 50ms pause after each successful
                    // request.
                    if (FlashAirInfoManager.INSTANCE.getCardVersion() < 20000) {
                        UICommon.threadSleep(50);
                    }
                    return result;
                }
                // If the card is not connected, remaining attempts are skipped and the caller gets
                // "Send request failed".
                break;
            } catch (IOException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (e.getCause() != null && e.getCause() instanceof ErrnoException) {
                        ErrnoException error = (ErrnoException) e.getCause();
                        // no space left on device
                        if (error.errno == OsConstants.ENOSPC) {
                            throw new DeviceException("Device storage error!");
                        }
                    }
                }
                // Pause between attempts so the card is not hit again immediately after a failure.
                UICommon.threadSleep(500);
            }
        }

        throw new IOException("Send request failed");
    }

    /**
     * Get Exif information from Flash Air card to set into {@link RequestData} object.
     * Only for get thumbnail, FlashAir card version 3.00 and above.
     * exifInfo = {Image width, Image height, Image Orientation}
     *
     * @param httpURLConnection {@link HttpURLConnection} used to over communication and get data
     * @param data              {@link RequestData} to set exif information
     */
    private static void setExifInfo(final HttpURLConnection httpURLConnection, final RequestData data) {
        // This compares the command type, not its group, so only plain GET_THUMBNAIL requests get
        // exif info. Missing headers keep the defaults 160, 120 and 0.
        if (FlashAirCommandType.GET_THUMBNAIL == data.mCommandType
                && FlashAirInfoManager.INSTANCE.getCardVersion() >= 30000) {
            String[] exifInfo = new String[3];
            // Use default exifInfo in case return empty data
            exifInfo[0] = "160";
            exifInfo[1] = "120";
            exifInfo[2] = "0";

            String width = httpURLConnection.getHeaderField("X-exif-WIDTH");
            if (width != null) {
                exifInfo[0] = width;
            }
            String height = httpURLConnection.getHeaderField("X-exif-HEIGHT");
            if (height != null) {
                exifInfo[1] = height;
            }
            String orientation = httpURLConnection.getHeaderField("X-exif-ORIENTATION");
            if (orientation != null) {
                exifInfo[2] = orientation;
            }
            data.mExifInfo = exifInfo;
        }
    }

    /**
     * Register request listener method to {@link FlashAirConnection}
     *
     * @param requestListener {@link RequestManagerListener} instance
     */
    public static void addListener(final RequestManagerListener requestListener) {
        mListenerSet.add(requestListener);
    }

    public static void resetCancel() {
        mCancelFlag = false;
        // The lists are replaced rather than cleared.
        mCancelTypeList = new ArrayList<>();
        mCancelKeyList = new ArrayList<>();
    }

    public static void resetPause() {
        mPauseCurrentRequest = null;
    }

    /**
     * A null group cancels every request until resetCancel().
     */
    public static void cancelType(final CommandGroup mCancelType) {
        if (mCancelType != null) {
            mCancelTypeList.add(mCancelType);
        } else {
            mCancelFlag = true;
        }
    }

    public static void cancelItemKey(final RequestData data) {
        if (data != null) {
            mCancelTypeList.add(data.mCommandType.getGroup());
            mCancelKeyList.add(data.mCurrentMediaItem);
        } else {
            // A null request cancels every request until resetCancel().
            mCancelFlag = true;
        }
    }

    private static void checkCancel(final RequestData data, final String filePath) {
        // When item keys are registered, a group cancel applies only to those items. Group-only
        // cancels match every item only while the key list is empty. Once set, mCancelFlag stays
        // true until resetCancel().
        if (mCancelKeyList.contains(data.mCurrentMediaItem)) {
            if (mCancelTypeList.contains(data.mCommandType.getGroup())) {
                mCancelFlag = true;
            }
        } else if (mCancelKeyList.size() == 0 && mCancelTypeList.contains(data.mCommandType.getGroup())) {
            mCancelFlag = true;
        }

        // Nothing is thrown when filePath is null, so getInfoResponse() only sets the flag and
        // keeps reading. The cancel surfaces later in sendRequest() if a result was produced.
        if (mCancelFlag && filePath != null) {
            // Delete the cancelled file, except for AutoSave, file list and 5MB preview requests
            if (data.mCommandType != FlashAirCommandType.GET_AUTO_SAVE_FILE
                    && data.mCommandType != FlashAirCommandType.GET_FILE_LIST
                    && data.mCommandType != FlashAirCommandType.GET_PREVIEW_5MB_FILE) {
                new File(filePath).delete();
            }

            // A cancelled 5MB preview is moved into the preview cache instead of being deleted.
            if (data.mCommandType == FlashAirCommandType.GET_PREVIEW_5MB_FILE) {
                boolean isSuccess = CacheManager.moveFileToCachePreview(data.mCurrentMediaItem, new File(filePath), false);
                Logger.d(TAG, "checkCancel: move 5MB file " + isSuccess);
            }

            Log.d(TAG, "checkCancel() Request cancelled"
                    + " - Command type: " + data.mCommandType.getGroup().toString()
                    + "| Item: " + data.mCurrentMediaItem.getFullFilePath());
            throw new CancellationException();
        }
    }

    private static void checkPause(RequestData data, String filepath) {
        if (mPauseCurrentRequest != null && mPauseCurrentRequest == data.mCommandType) {
            throw new PauseException();
        }
    }

    /**
     * Get data from Flash Air card
     * Retrying 2 times if connection has been lost
     * Note: This function doesn't download picture, only for get file list.
     *
     * @param command Flash Air card command for requesting
     * @return Data will be send back as {@link String}
     * @throws IOException If I/O operation is failed
     */
    public static String getFileList(RequestData command) throws IOException {
        return sendRequest(command, 2, READ_TIME_OUT_GET_FILE_LIST);
    }


    /**
     * Get picture path from FlashAir Card
     * Default retrying for 2 times if connection has been lost
     * Note: This function doesn't get thumbnail data, only for download picture.
     *
     * @param command {@link RequestData} contains command for FlashAir card communication
     * @return {@link String}
     * @throws IOException If I/O operation is failed
     */
    public static synchronized String getFile(RequestData command) throws IOException {
        // Larger files get a longer read timeout. The method is synchronized, so file downloads
        // run one at a time with each other, while file list and thumbnail requests do not take
        // this lock.
        long fileSizeValue = Long.parseLong(command.mCurrentMediaItem.getSize());
        return sendRequest(command, 2, getReadTimeOut(fileSizeValue));
    }

    public static void pauseCurrentRequest(FlashAirCommandType request) {
        mPauseCurrentRequest = request;
    }

}
