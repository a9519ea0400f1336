/*
 * Stand-in for the app's Wi-Fi SD card, a device that can't be had here. A small HTTP server (JDK
 * only) that serves a folder as the card's storage and answers the requests the app sends to the
 * card: command.cgi (file list, card information, photo share), config.cgi (settings, kept and
 * read back), thumbnail.cgi (a JPEG thumbnail with X-exif-* headers) and whole or ranged file
 * downloads. Replies are computed from the folder and from the settings it keeps in memory.
 *
 * Start: java stubs/standin/CardStandIn.java <folder> [port]   (port 80 by default)
 * The app reaches it as http://flashair/: it listens where that host name resolves on this machine
 * (the test and start runs map it into the loopback range), else on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves a folder over one HTTP server whose cached thread pool runs handle for every request;
 * handle picks the reply by path, always closes the exchange, and turns any RuntimeException into
 * a 400 reply carrying its text. command.cgi and config.cgi both reach the settings and
 * photo-share fields through synchronized methods, so those fields change one request at a time.
 * config.cgi changes nothing unless the master code matches; when none is set, it takes the first
 * one given. Every card path passes through file, which rejects any path that normalizes outside
 * the served folder. The constructor binds the socket, but nothing is served until start is
 * called.
 */
public class CardStandIn {

    private static final String FIRMWARE = "CARDSTANDIN 4.00.03";
    private static final String MAC = "020000c0ffee";
    private static final String CID = "0000000000000000" + MAC + "0000"; // 32 hex digits
    private static final String EYEFI_MARK = "4559454649";
    private static final int BLOCK_SIZE = 512;
    private static final int THUMBNAIL_SIZE = 160;
    private static final String CONTROL_IMAGE_PATH = "/CONTROL.JPG";

    private final File mRoot;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    // Settings, as config.cgi leaves them
    private String mSsid = "card-standin";
    private String mNetworkKey = "12345678";
    private String mMasterCode = MAC; // the card's MAC, which the app takes as the default code
    private int mAppMode = 4;
    private String mAutoTime = "300000";
    private int mWebDav = 0;
    private int mFileIo = 0;
    private String mBridgeSsid = "";
    private String mBridgeKey = "";
    // Photo share: on while mShareDir is set, for the photos of mShareDate (FAT date) in it;
    // mShareSsid/mShareKey are the network it shows then
    private String mShareDir = null;
    private String mShareDate = null;
    private String mShareSsid = null;
    private String mShareKey = null;
    private long mLastSeenStamp = -1;

    public CardStandIn(File folder, int port) throws IOException {
        mRoot = folder.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(address(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    private static InetAddress address() {
        try {
            return InetAddress.getByName("flashair");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/standin/CardStandIn.java <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new CardStandIn(new File(args[0]), port).start();
        System.out.println("Card stand-in serving " + args[0] + " on " + address().getHostAddress() + ":" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/command.cgi")) {
                command(exchange, query == null ? "" : query);
            } else if (path.equals("/config.cgi")) {
                text(exchange, HttpURLConnection.HTTP_OK, config(params(query)));
            } else if (path.equals("/thumbnail.cgi")) {
                thumbnail(exchange, decode(query == null ? "" : query));
            } else if (path.equals("/")) {
                text(exchange, HttpURLConnection.HTTP_OK,
                        "<html><head><title>Card stand-in</title></head><body></body></html>");
            } else {
                download(exchange, decode(path));
            }
        } catch (RuntimeException e) {
            text(exchange, HttpURLConnection.HTTP_BAD_REQUEST, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void command(HttpExchange exchange, String rawQuery) throws IOException {
        // The file list request has its whole query encoded ("op%3D100%26DIR%3D/x"), others not
        if (!rawQuery.contains("=")) {
            rawQuery = decode(rawQuery);
            if (rawQuery.startsWith("op=100&DIR=")) {
                fileList(exchange, rawQuery.substring("op=100&DIR=".length()));
                return;
            }
        }
        Map<String, String> q = params(rawQuery);
        String op = q.getOrDefault("op", "");
        if (op.equals("100")) {
            fileList(exchange, q.getOrDefault("DIR", "/"));
            return;
        }
        String reply = info(op, q);
        if (reply == null) {
            text(exchange, HttpURLConnection.HTTP_NOT_FOUND, "unknown op " + op);
        } else {
            text(exchange, HttpURLConnection.HTTP_OK, reply);
        }
    }

    private synchronized String info(String op, Map<String, String> q) {
        switch (op) {
            case "102": { // changed since last asked: "1", else "0"
                long stamp = folderStamp(mRoot);
                boolean changed = mLastSeenStamp != -1 && stamp != mLastSeenStamp;
                mLastSeenStamp = stamp;
                return changed ? "1" : "0";
            }
            case "104":
                return mShareDir != null ? mShareSsid : mSsid;
            case "105":
                return mShareDir != null ? mShareKey : mNetworkKey;
            case "106":
                return MAC;
            case "108":
                return FIRMWARE;
            case "109":
                return CONTROL_IMAGE_PATH;
            case "110":
                return String.valueOf(mAppMode);
            case "111":
                return mAutoTime;
            case "120":
                return mFileIo != 0 ? CID.substring(0, 10) + EYEFI_MARK + CID.substring(20) : CID;
            case "121":
                return String.valueOf(folderStamp(mRoot));
            case "140": {
                long free = mRoot.getUsableSpace() / BLOCK_SIZE;
                long total = mRoot.getTotalSpace() / BLOCK_SIZE;
                return free + "/" + total + "," + BLOCK_SIZE;
            }
            case "170": {
                String key = mMasterCode != null && mMasterCode.equals(q.get("MASTERCODE")) ? mBridgeKey : "";
                // This card joins no other network, so the bridge never reports a connection
                return "{\"Bridge\":\"NG\",\"BRGSSID\":\"" + json(mBridgeSsid)
                        + "\",\"BRGNETWORKKEY\":\"" + json(key) + "\"}";
            }
            case "200": {
                String dir = q.get("DIR");
                if (dir == null || !file(dir).isDirectory()) {
                    return "NG";
                }
                mShareDir = dir;
                mShareDate = q.get("DATE");
                mShareSsid = mSsid;
                mShareKey = mNetworkKey;
                return "OK";
            }
            case "201":
                mShareDir = null;
                return "OK";
            case "202":
                return mShareDir != null ? "SHAREMODE" : "NORMALMODE";
            case "203":
                return mShareDir != null ? mShareSsid : mSsid;
            case "220":
                return String.valueOf(mWebDav);
            default:
                return null;
        }
    }

    private synchronized String config(Map<String, String> q) {
        String code = q.get("MASTERCODE");
        if (code == null || code.isEmpty()) {
            return "NG";
        }
        // A card without a master code takes the first one given
        if (mMasterCode == null) {
            mMasterCode = code;
        } else if (!mMasterCode.equals(code)) {
            return "NG";
        }
        if ("1".equals(q.get("CLEARCODE"))) {
            mMasterCode = null;
        }
        if (q.containsKey("APPSSID") || q.containsKey("APPNETWORKKEY")) {
            if ("1".equals(q.get("NOMODIFY"))) {
                mShareSsid = q.getOrDefault("APPSSID", mShareSsid);
                mShareKey = q.getOrDefault("APPNETWORKKEY", mShareKey);
            } else {
                mSsid = q.getOrDefault("APPSSID", mSsid);
                mNetworkKey = q.getOrDefault("APPNETWORKKEY", mNetworkKey);
            }
        }
        if (q.containsKey("BRGSSID")) {
            mBridgeSsid = q.get("BRGSSID");
            mBridgeKey = q.getOrDefault("BRGNETWORKKEY", "");
        }
        if (q.containsKey("APPAUTOTIME")) {
            mAutoTime = q.get("APPAUTOTIME");
        }
        if (q.containsKey("APPMODE")) {
            mAppMode = Integer.parseInt(q.get("APPMODE"));
        }
        if (q.containsKey("WEBDAV")) {
            mWebDav = Integer.parseInt(q.get("WEBDAV"));
        }
        if (q.containsKey("FILEIO")) {
            mFileIo = Integer.parseInt(q.get("FILEIO"));
        }
        return "SUCCESS";
    }

    /**
     * One header line, then "dir,name,size,attribute,FAT date,FAT time" per entry, CRLF between
     * lines. dir is echoed as requested.
     */
    private void fileList(HttpExchange exchange, String dir) throws IOException {
        File folder = file(dir);
        File[] entries = folder.listFiles();
        if (entries == null) {
            text(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no such folder " + dir);
            return;
        }
        Arrays.sort(entries);
        StringBuilder reply = new StringBuilder("CARD STAND-IN FILE LIST");
        for (File entry : entries) {
            int attribute = entry.isDirectory() ? 0x10 : 0x20;
            if (entry.isHidden()) {
                attribute |= 0x02;
            }
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.lastModified()), ZoneId.systemDefault());
            int date = ((t.getYear() - 1980) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
            int time = (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
            reply.append("\r\n").append(dir).append(',').append(entry.getName())
                    .append(',').append(entry.isDirectory() ? 0 : entry.length())
                    .append(',').append(attribute).append(',').append(date).append(',').append(time);
        }
        text(exchange, HttpURLConnection.HTTP_OK, reply.toString());
    }

    private void thumbnail(HttpExchange exchange, String path) throws IOException {
        File source = file(path);
        BufferedImage image = source.isFile() ? ImageIO.read(source) : null;
        if (image == null) {
            text(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no thumbnail for " + path);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(width, height));
        BufferedImage thumb = new BufferedImage(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", jpeg);

        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.getResponseHeaders().set("X-exif-WIDTH", String.valueOf(width));
        exchange.getResponseHeaders().set("X-exif-HEIGHT", String.valueOf(height));
        exchange.getResponseHeaders().set("X-exif-ORIENTATION", String.valueOf(orientation(source)));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, jpeg.size());
        exchange.getResponseBody().write(jpeg.toByteArray());
    }

    /** The EXIF orientation tag (0x0112) of a JPEG file, 0 when it has none. */
    private static int orientation(File jpeg) throws IOException {
        byte[] head = new byte[65536];
        int n;
        try (InputStream in = Files.newInputStream(jpeg.toPath())) {
            n = in.readNBytes(head, 0, head.length);
        }
        ByteBuffer b = ByteBuffer.wrap(head, 0, n);
        int pos = 2; // after SOI
        while (pos + 4 <= n && (head[pos] & 0xFF) == 0xFF) {
            int marker = head[pos + 1] & 0xFF;
            int length = b.order(ByteOrder.BIG_ENDIAN).getShort(pos + 2) & 0xFFFF;
            if (marker == 0xE1 && pos + 10 <= n
                    && new String(head, pos + 4, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                int tiff = pos + 10;
                b.order(head[tiff] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int ifd = tiff + b.getInt(tiff + 4);
                int count = b.getShort(ifd) & 0xFFFF;
                for (int i = 0; i < count; i++) {
                    int entry = ifd + 2 + 12 * i;
                    if ((b.getShort(entry) & 0xFFFF) == 0x0112) {
                        return b.getShort(entry + 8) & 0xFFFF;
                    }
                }
                return 0;
            }
            if (marker == 0xDA) {
                break; // image data starts; no EXIF before it
            }
            pos += 2 + length;
        }
        return 0;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private void download(HttpExchange exchange, String path) throws IOException {
        File source = file(path);
        if (!source.isFile()) {
            text(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no such file " + path);
            return;
        }
        long length = source.length();
        long start = 0;
        long end = length - 1;
        int status = HttpURLConnection.HTTP_OK;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                text(exchange, 416, "bad range " + range);
                return;
            }
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            status = HttpURLConnection.HTTP_PARTIAL;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    /** Changes whenever a file or folder below root is added, removed or written. */
    private static long folderStamp(File dir) {
        long stamp = dir.lastModified();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                stamp = Math.max(stamp, entry.isDirectory() ? folderStamp(entry) : entry.lastModified());
            }
        }
        return stamp;
    }

    /** A card path ("/DCIM/x.jpg") as a file in the served folder; never outside it. */
    private File file(String cardPath) {
        Path p = mRoot.toPath().resolve(cardPath.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(mRoot.toPath())) {
            throw new IllegalArgumentException("outside the card: " + cardPath);
        }
        return p.toFile();
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
