// Stand-in for the test server that the capacity and conference plug-ins talk to, which can't be
// had. Worked out from the plug-ins' own clients (UDPSpeedClient, IptvClient,
// ConferenceFirewallTestItem), it does the real work:
// - the UDP capacity service: connect, download, upload and the upload's results in pages;
// - HTTP: the upload's results as one body, and opening and closing firewall test ports;
// - the video streams on UDP 1554, 1555 and 1556.
// java -cp target/classes standin.TestServer [httpPort] [capacityUdpPort]   (defaults 8080 8081)
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TestServer {
    /** The capacity service's limits, sent in the connect reply. */
    static final long MAX_BANDWIDTH = 2500000; // bytes per second
    static final long MAX_TRANSFER = 20000000; // bytes per test
    static final int MAX_PACKETS_PER_SECOND = 5000;
    static final int ERROR_UNKNOWN_CLIENT = 1;
    static final int ERROR_OVER_LIMIT = 2;
    /** Arrivals per page of upload results over UDP. */
    static final int PAGE_ENTRIES = 1000;

    private final Random random = new Random();
    private final Map<Long, byte[]> tokens = new HashMap<>();
    private final Map<Long, Upload> uploads = new HashMap<>();
    private final Map<String, Closeable> openPorts = new HashMap<>();
    private final Timer timer = new Timer("TestServer-ports", true);
    private DatagramSocket capacity;

    /** One upload: the packets expected and each arrival (ms since the first, size). */
    static class Upload {
        final long clientId;
        final int count;
        long first = -1, last;
        final List<int[]> arrivals = new ArrayList<>();

        Upload(long clientId, int count) {
            this.clientId = clientId;
            this.count = count;
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        new TestServer().start(httpPort, udpPort);
        System.out.println("TestServer: http " + httpPort + ", capacity udp " + udpPort + ", video udp 1554-1556");
    }

    public void start(int httpPort, int udpPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        capacity = new DatagramSocket(udpPort);
        capacity.setReceiveBufferSize(4 << 20);
        daemon(this::serveCapacity, "TestServer-capacity");
        for (int port = 1554; port <= 1556; port++) {
            DatagramSocket video = new DatagramSocket(port);
            daemon(() -> serveVideo(video), "TestServer-video-" + port);
        }
    }

    // ---- capacity service over UDP ----

    private void serveCapacity() {
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                capacity.receive(p);
                long now = System.currentTimeMillis();
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p.getData(), 0, p.getLength()));
                int type = in.readUnsignedShort();
                long clientId = in.readLong();
                if (type == 0x204) {
                    connect(clientId, p.getSocketAddress());
                } else if (type == 0x208) {
                    in.skipBytes(20);
                    Upload upload = upload(in.readLong(), clientId);
                    if (upload != null) record(upload, now, p.getLength());
                } else if (!validToken(clientId, in)) {
                    reply(p.getSocketAddress(), 0x203, clientId, out -> out.writeInt(ERROR_UNKNOWN_CLIENT));
                } else if (type == 0x201) {
                    download(clientId, in.readInt(), in.readUnsignedShort(), in.readInt(), p.getSocketAddress());
                } else if (type == 0x206) {
                    beginUpload(clientId, in.readInt(), in.readUnsignedShort(), in.readInt(), p.getSocketAddress());
                } else if (type == 0x209) {
                    Upload upload = upload(in.readLong(), clientId);
                    int page = in.readUnsignedByte();
                    SocketAddress to = p.getSocketAddress();
                    // the page waits for the upload's last packets, which this loop records
                    daemon(() -> sendResultPage(clientId, upload, page, to), "TestServer-results");
                }
            } catch (IOException e) {
                System.out.println("TestServer capacity: " + e);
            }
        }
    }

    private synchronized void connect(long clientId, SocketAddress to) throws IOException {
        byte[] token = new byte[20];
        random.nextBytes(token);
        tokens.put(clientId, token);
        reply(to, 0x205, clientId, out -> {
            out.write(token);
            out.writeLong(MAX_BANDWIDTH);
            out.writeLong(MAX_TRANSFER);
            out.writeInt(MAX_PACKETS_PER_SECOND);
        });
    }

    private synchronized boolean validToken(long clientId, DataInputStream in) throws IOException {
        byte[] token = new byte[20];
        in.readFully(token);
        return Arrays.equals(token, tokens.get(clientId));
    }

    private static boolean overLimit(int size, int rate, int count) {
        return rate > MAX_PACKETS_PER_SECOND || (long) size * rate > MAX_BANDWIDTH || (long) size * count > MAX_TRANSFER;
    }

    /** Sends count packets of size bytes at rate packets a second, each 0x202 and the client id. */
    private void download(long clientId, int size, int rate, int count, SocketAddress to) throws IOException {
        if (overLimit(size, rate, count) || rate <= 0) {
            reply(to, 0x203, clientId, out -> out.writeInt(ERROR_OVER_LIMIT));
            return;
        }
        System.out.println("TestServer download " + count + " x " + size + " bytes at " + rate + "/s");
        daemon(() -> {
            try {
                byte[] data = message(0x202, clientId, out -> out.write(new byte[Math.max(0, size - 10)]));
                long start = System.nanoTime();
                for (int i = 0; i < count; i++) {
                    waitUntil(start + i * 1000000000L / rate);
                    capacity.send(new DatagramPacket(data, data.length, to));
                }
            } catch (IOException e) {
                System.out.println("TestServer download: " + e);
            }
        }, "TestServer-download");
    }

    private void beginUpload(long clientId, int size, int rate, int count, SocketAddress to) throws IOException {
        if (overLimit(size, rate, count)) {
            reply(to, 0x203, clientId, out -> out.writeInt(ERROR_OVER_LIMIT));
            return;
        }
        long key = random.nextLong() & Long.MAX_VALUE;
        synchronized (this) {
            uploads.put(key, new Upload(clientId, count));
        }
        System.out.println("TestServer upload " + count + " x " + size + " bytes at " + rate + "/s, key " + key);
        reply(to, 0x207, clientId, out -> out.writeLong(key));
    }

    private synchronized Upload upload(long key, long clientId) {
        Upload upload = uploads.get(key);
        return upload != null && upload.clientId == clientId ? upload : null;
    }

    private static void record(Upload upload, long now, int size) {
        synchronized (upload) {
            if (upload.first < 0) upload.first = now;
            upload.last = now;
            if (upload.arrivals.size() < upload.count) upload.arrivals.add(new int[] {(int) (now - upload.first), size});
        }
    }

    /**
     * The upload's results once all packets came or none came for half a second: value 1 = ms from
     * the first to the last arrival, value 2 = bytes received, percent = loss in hundredths.
     */
    private static int[][] results(Upload upload, long[] values) {
        while (true) {
            synchronized (upload) {
                if (upload.arrivals.size() >= upload.count || System.currentTimeMillis() - upload.last > 500) {
                    long bytes = 0;
                    for (int[] a : upload.arrivals) bytes += a[1];
                    values[0] = upload.first < 0 ? 0 : upload.last - upload.first;
                    values[1] = bytes;
                    values[2] = upload.count > 0 ? (upload.count - upload.arrivals.size()) * 10000L / upload.count : 0;
                    return upload.arrivals.toArray(new int[0][]);
                }
            }
            LockSupport.parkNanos(20000000L);
        }
    }

    /** The results' header and the arrivals from index first on, at most max of them. */
    private static void writeResults(DataOutputStream out, long[] values, int pageOrPages, int[][] arrivals, int first, int max)
            throws IOException {
        out.writeLong(values[0]);
        out.writeLong(values[1]);
        out.writeShort((int) values[2]);
        out.writeByte(0); // not gzipped
        out.writeByte(pageOrPages);
        out.writeInt(arrivals.length);
        out.writeInt(first);
        for (int i = first; i < arrivals.length && i < first + max; i++) {
            out.writeInt(arrivals[i][0]);
            out.writeInt(arrivals[i][1]);
        }
    }

    private void sendResultPage(long clientId, Upload upload, int page, SocketAddress to) {
        try {
            if (upload == null) {
                reply(to, 0x203, clientId, out -> out.writeInt(ERROR_UNKNOWN_CLIENT));
                return;
            }
            long[] values = new long[3];
            int[][] arrivals = results(upload, values);
            int pages = Math.max(1, (arrivals.length + PAGE_ENTRIES - 1) / PAGE_ENTRIES);
            reply(to, 0x20A, clientId, out -> writeResults(out, values, pages, arrivals, page * PAGE_ENTRIES, PAGE_ENTRIES));
        } catch (IOException e) {
            System.out.println("TestServer results: " + e);
        }
    }

    // ---- video streams ----

    /**
     * A request (space, frames, frame size, packet size, fps) is answered by frames frames, each cut
     * into max(1, frameSize / bytes) packets of bytes bytes and sent at its time; every packet
     * carries space, its index and its send time.
     */
    private void serveVideo(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p.getData(), 0, p.getLength()));
                long space = in.readLong();
                int frames = in.readInt(), frameSize = in.readInt(), bytes = Math.max(20, in.readInt()), fps = in.readInt();
                SocketAddress to = p.getSocketAddress();
                daemon(() -> {
                    try {
                        int perFrame = Math.max(1, frameSize / bytes);
                        long start = System.nanoTime();
                        for (int f = 0; f < frames && fps > 0; f++) {
                            waitUntil(start + f * 1000000000L / fps);
                            for (int k = 0; k < perFrame; k++) {
                                ByteArrayOutputStream bout = new ByteArrayOutputStream(bytes);
                                DataOutputStream out = new DataOutputStream(bout);
                                out.writeLong(space);
                                out.writeInt(f * perFrame + k);
                                out.writeLong(System.currentTimeMillis());
                                out.write(new byte[bytes - 20]);
                                socket.send(new DatagramPacket(bout.toByteArray(), bytes, to));
                            }
                        }
                    } catch (IOException e) {
                        System.out.println("TestServer video: " + e);
                    }
                }, "TestServer-stream");
            } catch (IOException e) {
                System.out.println("TestServer video: " + e);
            }
        }
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] body;
        int status = 200;
        try {
            if (path.equals("/myspeed/plugin/capacity/getupstreamresult")) {
                Upload upload;
                synchronized (this) {
                    upload = uploads.get(Long.parseLong(query.get("key")));
                }
                if (upload == null) {
                    status = 404;
                    body = "no such upload\n".getBytes("UTF-8");
                } else {
                    long[] values = new long[3];
                    int[][] arrivals = results(upload, values);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    writeResults(new DataOutputStream(bout), values, 0, arrivals, 0, arrivals.length);
                    body = bout.toByteArray();
                }
            } else if (path.equals("/myspeed/plugin/conference/openport")) {
                body = openPort(query.get("prot"), Integer.parseInt(query.get("port")), Long.parseLong(query.get("threadtimeout")));
            } else if (path.equals("/myspeed/plugin/conference/killport")) {
                body = killPort(query.get("prot"), Integer.parseInt(query.get("port")));
            } else {
                body = "<html><body>TestServer</body></html>\n".getBytes("UTF-8");
            }
        } catch (RuntimeException e) {
            status = 400;
            body = ("status=fail\nerror=" + e + "\n").getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Opens a TCP listener that accepts, or a UDP socket that echoes each datagram, kept until
     * killport or for timeout ms.
     */
    private byte[] openPort(String prot, int port, long timeout) throws IOException {
        String name = prot + "/" + port;
        Closeable opened;
        try {
            if ("tcp".equals(prot)) {
                ServerSocket server = new ServerSocket(port);
                daemon(() -> {
                    try {
                        while (true) server.accept().close();
                    } catch (IOException closed) {
                    }
                }, "TestServer-" + name);
                opened = server;
            } else {
                DatagramSocket echo = new DatagramSocket(port);
                daemon(() -> {
                    try {
                        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                        while (true) {
                            echo.receive(p);
                            echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                        }
                    } catch (IOException closed) {
                    }
                }, "TestServer-" + name);
                opened = echo;
            }
        } catch (IOException e) {
            return ("status=fail\nerror=" + e.getMessage() + "\n").getBytes("UTF-8");
        }
        synchronized (openPorts) {
            openPorts.put(name, opened);
        }
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    killPort(prot, port);
                } catch (IOException e) {
                }
            }
        }, Math.max(1, timeout));
        return "status=ok\n".getBytes("UTF-8");
    }

    private byte[] killPort(String prot, int port) throws IOException {
        Closeable opened;
        synchronized (openPorts) {
            opened = openPorts.remove(prot + "/" + port);
        }
        if (opened == null) return "status=fail\nerror=port not open\n".getBytes("UTF-8");
        opened.close();
        return "status=ok\n".getBytes("UTF-8");
    }

    // ---- helpers ----

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] message(int type, long clientId, Body body) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeShort(type);
        out.writeLong(clientId);
        body.write(out);
        return bout.toByteArray();
    }

    private void reply(SocketAddress to, int type, long clientId, Body body) throws IOException {
        byte[] data = message(type, clientId, body);
        capacity.send(new DatagramPacket(data, data.length, to));
    }

    private static void waitUntil(long nanoTime) {
        for (long left; (left = nanoTime - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
