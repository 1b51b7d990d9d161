/*
 * Binds one socket. One daemon accept thread then hands each connection to its own daemon thread,
 * where handle reads the request line and headers and picks a reply by path. The live streams and
 * statusPage share the listener counts under the server's lock. Mp3Info supplies the titles and
 * bit rates used by the live headers, the status page and the feed. A second start from another
 * class loader sees the system property, binds nothing and returns a handle with fresh counters
 * and no accept thread.
 */
package com.mivorio.dev531164.app555919;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the network servers the audio screens talk to: one small HTTP/1.1 server on this
 * machine (127.0.0.1 only), not part of the app. It serves
 * <ul>
 * <li>{@code /audio/<name>}: the audio files of {@code local.server.root} (default
 * {@code src/main/assets/audio}), with Range and HEAD;</li>
 * <li>{@code /feed.xml}: an RSS 2.0 podcast feed, one item per audio file;</li>
 * <li>{@code /live}: a live stream (one file's bytes, looping, at its bit rate) and
 * {@code /live/7.html}: its Shoutcast v1 status page.</li>
 * </ul>
 * Port: system property {@code local.server.port} (default 8089). Run by hand with
 * {@code main}, or from tests with {@link #start()}.
 */
public class LocalAudioServer {

    private static final String STARTED = "local.server.started";
    private static LocalAudioServer instance;

    private final int port;
    private final File root;
    private final int maxListeners = Integer.getInteger("local.server.maxlisteners", 32);
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private Thread acceptThread;

    private LocalAudioServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    /**
     * Starts the server once per JVM; later calls (also from another class loader, as
     * Robolectric's sandboxes are) return a handle to the running one.
     */
    public static synchronized LocalAudioServer start() throws IOException {
        if (instance != null) return instance;
        int port = Integer.getInteger("local.server.port", 8089);
        File root = new File(System.getProperty("local.server.root", "src/main/assets/audio"));
        LocalAudioServer server = new LocalAudioServer(port, root);
        if (!String.valueOf(port).equals(System.getProperty(STARTED))) {
            final ServerSocket socket;
            try {
                socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                throw new IOException("port " + port + " is in use (set local.server.port)", e);
            }
            server.acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket client = socket.accept();
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    server.handle(client);
                                }
                            }, "LocalAudioServer client");
                            t.setDaemon(true);
                            t.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "LocalAudioServer");
            server.acceptThread.setDaemon(true);
            server.acceptThread.start();
            System.setProperty(STARTED, String.valueOf(port));
        }
        instance = server;
        return server;
    }

    public static void main(String[] args) throws Exception {
        LocalAudioServer server = start();
        String base = "http://localhost:" + server.port;
        System.out.println("Serving " + server.root.getAbsolutePath());
        for (File f : server.files()) System.out.println("  " + base + "/audio/" + f.getName());
        System.out.println("  " + base + "/feed.xml");
        System.out.println("  " + base + "/live  (status: " + base + "/live/7.html)");
        server.acceptThread.join();
    }

    public int getPort() {
        return port;
    }

    /** The served audio files, by name. */
    List<File> files() {
        File[] all = root.listFiles();
        List<File> files = new ArrayList<File>();
        if (all == null) return files;
        Arrays.sort(all);
        for (File f : all) {
            if (f.isFile() && f.getName().endsWith(".mp3")) files.add(f);
        }
        return files;
    }

    private File file(String name) {
        for (File f : files()) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    void handle(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = client.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                send(out, "405 Method Not Allowed", "text/plain", null, "method not allowed\n".getBytes(StandardCharsets.UTF_8), false);
            } else if (path.startsWith("/audio/") && file(path.substring(7)) != null) {
                sendFile(out, file(path.substring(7)), headers.get("range"), head);
            } else if (path.equals("/feed.xml")) {
                send(out, "200 OK", "application/rss+xml; charset=utf-8", null, feed().getBytes(StandardCharsets.UTF_8), head);
            } else if (path.equals("/live/7.html")) {
                send(out, "200 OK", "text/html", null, statusPage().getBytes(StandardCharsets.ISO_8859_1), head);
            } else if (path.equals("/live") && liveFile() != null) {
                live(client, out, head);
            } else {
                send(out, "404 Not Found", "text/plain", null, "not found\n".getBytes(StandardCharsets.UTF_8), head);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(OutputStream out, String status, String type, String extraHeaders, byte[] body, boolean head) throws IOException {
        StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        header.append("Content-Type: ").append(type).append("\r\n");
        header.append("Content-Length: ").append(body.length).append("\r\n");
        if (extraHeaders != null) header.append(extraHeaders);
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    private static void sendFile(OutputStream out, File f, String range, boolean head) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        int length = data.length;
        if (range == null || !range.startsWith("bytes=")) {
            send(out, "200 OK", "audio/mpeg", "Accept-Ranges: bytes\r\n", data, head);
            return;
        }
        // one range: "bytes=a-b", "bytes=a-" or "bytes=-n"
        String spec = range.substring(6).trim();
        // A list of ranges such as bytes=0-1,5-6 fails to parse and gets 416 here, where an
        // HTTP/1.1 server may instead answer it with multipart/byteranges or ignore the header and
        // send the whole file.
        int dash = spec.indexOf('-');
        long first;
        long last;
        try {
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {
                first = Math.max(0, length - Long.parseLong(b));
                last = length - 1;
            } else {
                first = Long.parseLong(a);
                last = b.isEmpty() ? length - 1 : Math.min(Long.parseLong(b), length - 1);
            }
        } catch (RuntimeException e) {
            first = -1;
            last = -1;
        }
        if (first < 0 || first > last || first >= length) {
            send(out, "416 Range Not Satisfiable", "text/plain", "Content-Range: bytes */" + length + "\r\n",
                    new byte[0], head);
            return;
        }
        send(out, "206 Partial Content", "audio/mpeg",
                "Accept-Ranges: bytes\r\nContent-Range: bytes " + first + "-" + last + "/" + length + "\r\n",
                Arrays.copyOfRange(data, (int) first, (int) last + 1), head);
    }

    /** The file the live stream plays: the first served file. */
    private File liveFile() {
        List<File> files = files();
        return files.isEmpty() ? null : files.get(0);
    }

    private void live(Socket client, OutputStream out, boolean head) throws IOException {
        File f = liveFile();
        byte[] data = Files.readAllBytes(f.toPath());
        int audioStart = Mp3Info.tagLength(data);
        int bitrate = Mp3Info.bitrate(data);
        String title = Mp3Info.tags(data).get("TIT2");
        // The live reply starts with an HTTP/1.1 status line and ignores an Icy-MetaData request
        // header, so no icy-metaint is announced and no title blocks are mixed into the audio,
        // unlike a Shoutcast v1 server, which answers ICY 200 OK and interleaves StreamTitle
        // metadata when a client asks for it.
        String headers = "HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Local live stream\r\n"
                + "icy-br: " + bitrate + "\r\nicy-description: " + (title == null ? "" : title) + "\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) return;
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client.getInetAddress().getHostAddress());
        }
        try {
            // a quarter second of audio at a time, paced at the file's bit rate
            int chunk = Math.max(1, (bitrate > 0 ? bitrate : 128) * 1000 / 8 / 4);
            int pos = audioStart;
            while (true) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos += n;
                if (pos >= data.length) pos = audioStart;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Shoutcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    synchronized String statusPage() throws IOException {
        File f = liveFile();
        int status = f == null ? 0 : 1;
        int bitrate = 0;
        String title = "";
        if (f != null) {
            byte[] data = Files.readAllBytes(f.toPath());
            bitrate = Mp3Info.bitrate(data);
            String t = Mp3Info.tags(data).get("TIT2");
            if (t != null) title = t;
        }
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    String feed() throws IOException {
        String base = "http://localhost:" + port;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        rss.append("<title>Local podcast</title>\n<link>").append(base).append("/feed.xml</link>\n");
        rss.append("<description>The audio files served on this machine</description>\n");
        for (File f : files()) {
            byte[] data = Files.readAllBytes(f.toPath());
            Map<String, String> tags = Mp3Info.tags(data);
            String title = tags.containsKey("TIT2") ? tags.get("TIT2") : f.getName();
            StringBuilder description = new StringBuilder();
            for (String id : new String[] {"TPE1", "TALB", "TYER"}) {
                if (tags.containsKey(id)) description.append(description.length() > 0 ? ", " : "").append(tags.get(id));
            }
            String url = base + "/audio/" + f.getName();
            rss.append("<item>\n<title>").append(xml(title)).append("</title>\n");
            rss.append("<description>").append(xml(description.toString())).append("</description>\n");
            rss.append("<enclosure url=\"").append(xml(url)).append("\" type=\"audio/mpeg\" length=\"").append(data.length).append("\"/>\n");
            rss.append("<guid>").append(xml(url)).append("</guid>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads what the server tells about a file: its ID3v2 text tags and its MP3 bit rate. */
    static final class Mp3Info {

        private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

        /** Length of the leading ID3v2 tag, 0 if none. */
        static int tagLength(byte[] d) {
            if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') return 0;
            return 10 + syncsafe(d, 6);
        }

        private static int syncsafe(byte[] d, int at) {
            return (d[at] & 0x7f) << 21 | (d[at + 1] & 0x7f) << 14 | (d[at + 2] & 0x7f) << 7 | (d[at + 3] & 0x7f);
        }

        /** Text frames (TIT2, TPE1, TALB, TYER ...) of an ID3v2.3/2.4 tag. */
        static Map<String, String> tags(byte[] d) {
            Map<String, String> tags = new HashMap<String, String>();
            int end = Math.min(tagLength(d), d.length);
            int version = end > 0 ? d[3] : 0;
            int pos = 10;
            while (pos + 10 <= end && d[pos] != 0) {
                String id = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
                int size = version == 4 ? syncsafe(d, pos + 4)
                        : (d[pos + 4] & 0xff) << 24 | (d[pos + 5] & 0xff) << 16 | (d[pos + 6] & 0xff) << 8 | (d[pos + 7] & 0xff);
                int body = pos + 10;
                if (size < 1 || body + size > end) break;
                if (id.charAt(0) == 'T') tags.put(id, text(d, body, size));
                pos = body + size;
            }
            return tags;
        }

        private static String text(byte[] d, int at, int size) {
            int enc = d[at];
            String s = new String(d, at + 1, size - 1,
                    enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE
                            : enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
            int nul = s.indexOf('\0');
            return nul >= 0 ? s.substring(0, nul) : s;
        }

        /** Bit rate (kbit/s) of the first MPEG audio layer III frame after the tag, 0 if none. */
        static int bitrate(byte[] d) {
            for (int i = tagLength(d); i + 2 < d.length; i++) {
                if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xe0) == 0xe0) {
                    int version = (d[i + 1] >> 3) & 3;
                    int index = (d[i + 2] >> 4) & 0xf;
                    return version == 3 ? MPEG1_L3[index] : MPEG2_L3[index];
                }
            }
            return 0;
        }
    }
}
