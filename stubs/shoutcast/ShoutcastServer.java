/*
 * Stand-in for a Shoutcast (v1) stream server, for tests and local runs only. It is not a real
 * Shoutcast server: it serves one folder DIR on 127.0.0.1 over HTTP/1.0 (Connection: close).
 *
 *   GET /7.html            the v1 status line, as <html><body>CURRENTLISTENERS,STREAMSTATUS,
 *                          PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *   GET / , /; , /stream   the live stream: the .wav/.mp3/.ogg files of DIR, sorted by name, in a
 *                          loop, paced at their byte rate (WAV header's, else 16000 bytes/s), on one
 *                          station clock shared by all listeners (joins at the current position)
 *   GET|HEAD /<name>       a regular file directly in DIR, else 404; any other method gets 405
 *
 * Start it as a program (JDK 11+ single-file launch), PORT 0 picks a free port:
 *   java stubs/shoutcast/ShoutcastServer.java PORT DIR
 * It prints "Listening on http://127.0.0.1:<port>/" and runs until killed.
 * In-process from tests:
 *   ShoutcastServer server = new ShoutcastServer(dir); int port = server.start(0); ... server.stop();
 * JDK only, Java 8-compatible source.
 */
package shoutcast;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;

public class ShoutcastServer {
    private static final int DEFAULT_RATE = 16000;

    private final File dir;
    private final String stationName;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final List<InetAddress> listeners = new ArrayList<InetAddress>(); // guarded by this
    private int peak; // guarded by this
    private volatile int maxListeners = 32;
    private volatile ServerSocket serverSocket;
    private volatile boolean running;
    private volatile long startNanos;

    public ShoutcastServer(File dir) {
        this.dir = dir;
        Path p = dir.getAbsoluteFile().toPath().normalize().getFileName();
        this.stationName = p == null ? "" : p.toString();
    }

    /** Binds 127.0.0.1:port (0 = a free port), starts the station clock and returns the port. */
    public int start(int port) throws IOException {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = ss;
        startNanos = System.nanoTime();
        running = true;
        daemon(() -> acceptLoop(ss), "shoutcast-accept");
        return ss.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        running = false;
        closeQuietly(serverSocket);
        List<Socket> copy;
        synchronized (open) { copy = new ArrayList<Socket>(open); }
        for (Socket s : copy) closeQuietly(s);
    }

    private void acceptLoop(ServerSocket ss) {
        while (running) {
            final Socket s;
            try { s = ss.accept(); } catch (IOException e) { return; }
            open.add(s);
            if (!running) closeQuietly(s);
            daemon(() -> handle(s), "shoutcast-conn");
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = readLine(in);
            if (line == null) return;
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) { /* headers: ignored */ }
            String[] parts = line.trim().split(" +");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/plain", "Method Not Allowed\n", false);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", statusPage(), head);
            } else if (path.equals("/") || path.equals("/;") || path.equals("/stream")) {
                stream(s, out, head);
            } else {
                serveFile(out, path.startsWith("/") ? path.substring(1) : "", head);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away or the server stopped
        } finally {
            open.remove(s);
            closeQuietly(s);
        }
    }

    /** The body of /7.html, computed from what is served now. */
    public String statusPage() {
        List<Track> tracks = tracks();
        int bitrate = 0;
        String title = "";
        if (!tracks.isEmpty()) {
            Track t = tracks.get((int) stationPosition(tracks)[0]);
            bitrate = t.bitrate();
            title = t.title;
        }
        int current, peakNow, unique;
        synchronized (this) {
            current = listeners.size();
            peakNow = peak;
            unique = new HashSet<InetAddress>(listeners).size();
        }
        return "<html><body>" + current + "," + (tracks.isEmpty() ? 0 : 1) + "," + peakNow + ","
                + maxListeners + "," + unique + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(Socket s, OutputStream out, boolean head) throws IOException {
        List<Track> tracks = tracks();
        if (tracks.isEmpty()) { respond(out, "503 Service Unavailable", "text/plain", "No stream\n", head); return; }
        double[] at = stationPosition(tracks);
        int i = (int) at[0];
        Track t = tracks.get(i);
        String lower = t.file.getName().toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".wav") ? "audio/wav" : lower.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        String headers = "Content-Type: " + type + "\r\nicy-name: " + stationName + "\r\nicy-br: " + t.bitrate() + "\r\n";
        if (head) {
            writeHead(out, "200 OK", headers);
            return;
        }
        boolean full;
        synchronized (this) {
            full = listeners.size() >= maxListeners;
            if (!full) {
                listeners.add(s.getInetAddress());
                peak = Math.max(peak, listeners.size());
            }
        }
        if (full) { respond(out, "503 Service Unavailable", "text/plain", "Server full\n", false); return; }
        try {
            writeHead(out, "200 OK", headers);
            out.flush();
            long skip = (long) (at[1] * t.byteRate);
            skip -= skip % t.blockAlign;
            while (running) {
                if (skip > 0) play(out, t.file, 0, t.dataOff, 0); // a WAV joined mid-way still gets its header
                play(out, t.file, skip > 0 ? t.dataOff + skip : 0, t.dataOff + t.dataLen, t.byteRate);
                skip = 0;
                tracks = tracks();
                if (tracks.isEmpty()) break;
                i = (i + 1) % tracks.size();
                t = tracks.get(i);
            }
        } finally {
            synchronized (this) { listeners.remove(s.getInetAddress()); }
        }
    }

    /** Sends bytes [from, to) of f at about rate bytes per second (rate <= 0: at once). */
    private void play(OutputStream out, File f, long from, long to, int rate) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(from);
            byte[] buf = new byte[4096];
            long t0 = System.nanoTime(), sent = 0, total = to - from;
            while (sent < total && running) {
                long allowed = rate <= 0 ? total : (long) ((System.nanoTime() - t0) / 1e9 * rate);
                if (allowed <= sent) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                    continue;
                }
                int n = r.read(buf, 0, (int) Math.min(buf.length, Math.min(allowed, total) - sent));
                if (n < 0) return;
                out.write(buf, 0, n);
                out.flush();
                sent += n;
            }
        }
    }

    private void serveFile(OutputStream out, String name, boolean head) throws IOException {
        File f = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..") || !f.isFile()) {
            respond(out, "404 Not Found", "text/plain", "Not Found\n", head); // only regular files directly in DIR
            return;
        }
        writeHead(out, "200 OK", "Content-Type: " + fileType(name) + "\r\nContent-Length: " + f.length() + "\r\n");
        if (head) return;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) out.write(buf, 0, n);
        }
    }

    private static final String[] TYPES = {".wav", "audio/wav", ".mp3", "audio/mpeg", ".ogg", "audio/ogg",
        ".html", "text/html", ".htm", "text/html", ".m3u", "audio/x-mpegurl", ".pls", "audio/x-scpls", ".txt", "text/plain"};

    private static String fileType(String name) {
        for (int i = 0; i < TYPES.length; i += 2) if (name.toLowerCase(Locale.ROOT).endsWith(TYPES[i])) return TYPES[i + 1];
        return "application/octet-stream";
    }

    /** Writes the status line, the given header lines, "Connection: close" and the blank line. */
    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void respond(OutputStream out, String status, String type, String body, boolean head) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        writeHead(out, status, "Content-Type: " + type + "\r\nContent-Length: " + b.length + "\r\n");
        if (!head) out.write(b);
    }

    /** One line of the request without its line end, or null at end of input. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') sb.append((char) c);
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    // ---- the station: audio files, their timing, and the one clock ----

    static final class Track {
        File file;
        boolean wav;
        int byteRate = DEFAULT_RATE, blockAlign = 1;
        long dataOff, dataLen;
        String title;

        double seconds() { return dataLen / (double) byteRate; }

        int bitrate() { return wav ? byteRate * 8 / 1000 : 128; }
    }

    /** The non-empty .wav/.mp3/.ogg files of DIR, sorted by name. */
    private List<Track> tracks() {
        List<Track> list = new ArrayList<Track>();
        File[] files = dir.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && (n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".ogg"))) {
                Track t = readTrack(f);
                if (t.dataLen > 0) list.add(t);
            }
        }
        return list;
    }

    /** {index of the track playing now, seconds into it}, from the time since start. */
    private double[] stationPosition(List<Track> tracks) {
        double total = 0;
        for (Track t : tracks) total += t.seconds();
        double pos = ((System.nanoTime() - startNanos) / 1e9) % total;
        for (int i = 0; i < tracks.size(); i++) {
            double d = tracks.get(i).seconds();
            if (pos < d) return new double[] {i, pos};
            pos -= d;
        }
        return new double[] {0, 0};
    }

    private static Track readTrack(File f) {
        Track t = new Track();
        t.file = f;
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        t.title = dot > 0 ? n.substring(0, dot) : n;
        t.dataLen = f.length();
        if (n.toLowerCase(Locale.ROOT).endsWith(".wav")) {
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) { readWav(r, t); }
            catch (IOException e) { /* not a readable WAV: played like any other file */ }
        }
        return t;
    }

    /** Walks the RIFF chunks: "fmt " (byte rate, block align), "data", and LIST/INFO/INAM (title). */
    private static void readWav(RandomAccessFile r, Track t) throws IOException {
        byte[] h = new byte[12];
        r.readFully(h);
        if (!ascii(h, 0).equals("RIFF") || !ascii(h, 8).equals("WAVE")) return;
        int rate = 0, align = 1;
        long off = -1, len = 0, pos = 12, end = r.length();
        String title = null;
        byte[] c = new byte[8];
        while (pos + 8 <= end) {
            r.seek(pos);
            r.readFully(c);
            String id = ascii(c, 0);
            long size = le(c, 4, 4), body = pos + 8;
            if (id.equals("fmt ") && size >= 16) {
                byte[] fmt = new byte[16];
                r.readFully(fmt);
                rate = (int) le(fmt, 8, 4);
                align = (int) le(fmt, 12, 2);
            } else if (id.equals("data")) {
                off = body;
                len = Math.min(size, end - body);
            } else if (id.equals("LIST") && size >= 4) {
                byte[] list = new byte[(int) Math.min(size, end - body)];
                r.readFully(list);
                if (ascii(list, 0).equals("INFO")) title = inam(list);
            }
            pos = body + size + (size & 1);
        }
        if (rate <= 0 || off < 0) return; // no usable "fmt "/"data": played like any other file
        t.wav = true;
        t.byteRate = rate;
        t.blockAlign = Math.max(1, align);
        t.dataOff = off;
        t.dataLen = len;
        if (title != null && !title.isEmpty()) t.title = title;
    }

    private static String inam(byte[] list) {
        int p = 4;
        while (p + 8 <= list.length) {
            long size = le(list, p + 4, 4);
            if (ascii(list, p).equals("INAM")) {
                int to = (int) Math.min(p + 8 + size, list.length);
                String s = new String(list, p + 8, to - p - 8, StandardCharsets.UTF_8);
                int z = s.indexOf('\0');
                return (z >= 0 ? s.substring(0, z) : s).trim();
            }
            if (size > list.length) break;
            p += 8 + (int) size + (int) (size & 1);
        }
        return null;
    }

    private static String ascii(byte[] b, int off) {
        return b.length < off + 4 ? "" : new String(b, off, 4, StandardCharsets.ISO_8859_1);
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* nothing to do */ }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !new File(args[1]).isDirectory()) throw new IllegalArgumentException("usage: java stubs/shoutcast/ShoutcastServer.java PORT DIR");
        ShoutcastServer server = new ShoutcastServer(new File(args[1]));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Listening on http://127.0.0.1:" + port + "/");
        System.out.flush();
        Thread.currentThread().join();
    }
}
