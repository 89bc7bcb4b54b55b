/*
 * A small HTTP server on the TV's LAN for local multiplayer: it serves the phone's controller page
 * from the assets (lan/index.html) and upgrades /ws to a WebSocket (RFC 6455 text frames). Each
 * connection gets a number, and its open, messages and close are reported to the Listener.
 */
package tv.fenvebex.store;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a small HTTP and WebSocket server over raw sockets. start binds a free port and starts an
 * accept thread, which gives each connection its own thread running serve. serve reads the request
 * line and headers. Without a Sec-WebSocket-Key it answers one file from the lan asset folder and
 * closes. With one it completes the handshake, stores the socket in peers under a new id and stays
 * in frames until the peer goes away. send and stop run on other threads over the shared peers
 * map, and frame locks each socket so writes from different threads do not interleave.
 */
final class LanServer {
    interface Listener {
        void onOpen(int id);
        void onMessage(int id, String text);
        void onClose(int id);
    }

    /**
     * Fixed value that RFC 6455 appends to the client's key; the Base64 of the SHA-1 of key plus
     * this value is the Sec-WebSocket-Accept answer.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final AssetManager assets;
    private final Listener listener;
    /**
     * Open WebSocket peers by id; serve threads add to it while send, stop and close read and
     * remove, hence a concurrent map.
     */
    private final Map<Integer, Socket> peers = new ConcurrentHashMap<>();
    /**
     * incrementAndGet runs before first use, so the first WebSocket peer gets id 1.
     */
    private final AtomicInteger ids = new AtomicInteger();
    private ServerSocket server;

    LanServer(AssetManager assets, Listener listener) {
        this.assets = assets;
        this.listener = listener;
    }

    /** Starts once; later calls return the same port. */
    synchronized int start() throws IOException {
        // After stop the old socket is closed, so this falls through and binds a new one, possibly
        // on another port.
        if (server != null && !server.isClosed()) return server.getLocalPort();
        // Port 0 makes the system pick a free port, which is what callers get back.
        final ServerSocket s = new ServerSocket(0);
        server = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    new Thread(() -> serve(c), "FenvebexLanPeer").start();
                } catch (IOException e) {
                    // accept throws once stop closes the server socket, and that ends this thread.
                    return;
                }
            }
        }, "FenvebexLan");
        // Daemon, so the accept loop alone does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return s.getLocalPort();
    }

    /** The first site-local IPv4 address of an interface that is up, or null. */
    static String lanIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no address matches or when listing the interfaces throws.
        return null;
    }

    void send(int id, String text) {
        Socket s = peers.get(id);
        if (s == null) return;
        try {
            frame(s, 1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write drops the peer, which reports onClose if the reader has not already
            // done so.
            close(id, s);
        }
    }

    synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        // close removes each entry while this loop iterates, which ConcurrentHashMap permits.
        for (Map.Entry<Integer, Socket> e : peers.entrySet()) close(e.getKey(), e.getValue());
    }

    private void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            String request = line(in), key = null;
            // Reads headers up to the blank line; only Sec-WebSocket-Key is kept, with its name
            // matched case-insensitively.
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = h.substring(colon + 1).trim();
                }
            }
            String[] parts = request.split(" ");
            // "GET /pad.html?x=1 HTTP/1.1" gives "/pad.html"; a request line without a space gives
            // "/".
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "/";
            OutputStream out = c.getOutputStream();
            if (key == null) {
                page(out, path);
                c.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The peer is registered before onOpen, so the listener can already send to this id
            // from inside the callback.
            int id = ids.incrementAndGet();
            peers.put(id, c);
            listener.onOpen(id);
            frames(id, c, in);
        } catch (Exception e) {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    private void page(OutputStream out, String path) throws IOException {
        byte[] body;
        String status = "200 OK";
        try {
            // A path containing ".." is refused; "/" reads lan/index.html and "/missing.html"
            // tries lan/missing.html, whose IOException ends as a 404.
            body = path.contains("..") ? null : WebHost.read(assets.open("lan" + (path.endsWith("/") ? path + "index.html" : path)));
        } catch (IOException e) {
            body = null;
        }
        // Every answer, 404 included, is labelled text/html with an exact Content-Length and
        // closes the connection.
        if (body == null) { status = "404 Not Found"; body = new byte[0]; }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads client frames until close; fragments are joined before they are reported. */
    private void frames(int id, Socket c, DataInputStream in) throws IOException {
        java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
        try {
            while (true) {
                int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                int op = b0 & 0x0f;
                // Low seven bits are the length; 126 means a 16-bit length follows and 127 a
                // 64-bit one.
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                // Frames over 1 MiB end the connection through the finally block.
                if (len > 1 << 20) break;
                byte[] mask = new byte[4];
                // Client frames carry a mask; an unmasked frame keeps the zero mask, so the XOR
                // below leaves its bytes unchanged.
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] data = new byte[(int) len];
                in.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                // A close frame is answered with a close frame carrying the same payload, then the
                // loop ends.
                if (op == 8) { frame(c, 8, data); break; }
                // A ping is answered with a pong carrying the same payload.
                if (op == 9) { frame(c, 10, data); continue; }
                // Text and continuation frames are collected until one has the FIN bit, then the
                // whole message is reported as UTF-8; other opcodes are dropped.
                if (op == 1 || op == 0) {
                    message.write(data);
                    if ((b0 & 0x80) != 0) {
                        listener.onMessage(id, new String(message.toByteArray(), StandardCharsets.UTF_8));
                        message.reset();
                    }
                }
            }
        } finally {
            // Runs on every exit, including the EOFException when the peer disconnects.
            close(id, c);
        }
    }

    private static void frame(Socket s, int op, byte[] data) throws IOException {
        // The socket is the lock, so a send from another thread and a pong from the reader never
        // mix their bytes.
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(0x80 | op);
            // Length forms: 100 bytes take one byte; 300 take 126, 0x01, 0x2C; larger take 127 and
            // eight bytes.
            if (data.length < 126) out.write(data.length);
            else if (data.length < 65536) { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xff); }
            else { out.write(127); for (int i = 7; i >= 0; i--) out.write(i >= 4 ? 0 : data.length >>> (8 * i)); }
            out.write(data);
            out.flush();
        }
    }

    private void close(int id, Socket s) {
        try { s.close(); } catch (IOException ignored) {}
        // Only the caller whose remove succeeds reports onClose, so a failing send and the
        // reader's finally report a peer once.
        if (peers.remove(id) != null) listener.onClose(id);
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        // Bytes are taken as Latin-1 characters up to LF with CR dropped; end of stream returns
        // what was read, so an empty line also ends the header loop.
        for (int ch; (ch = in.read()) != -1 && ch != '\n'; ) if (ch != '\r') b.append((char) ch);
        return b.toString();
    }
}
