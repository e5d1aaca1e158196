/*
 * Runs one UDP capacity test against a server, either a download (the server streams packets to
 * us) or an upstream (we stream packets to the server). connect must succeed first: it stores the
 * server address and a 20-byte token that every later request carries, and isConnected reports
 * whether that happened. start then launches run on its own thread, which opens a fresh socket and
 * calls runDownload or runUpstream. Those steps fill the timestamps, sizes, index, percent and
 * result fields that the getters read, and they push deadline forward at each stage. stop ends the
 * thread by clearing running and closing the socket.
 */
package weltavia.capacity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * UDP client for the capacity test.
 */

public class UDPSpeedClient implements Runnable {
    private long startTime;
    /**
     * Read by the test thread in its send and receive loops and cleared by stop from another
     * thread, so it is volatile so that the loops see the change.
     */
    private volatile boolean running;
    public static final int MODE_DOWNLOAD = 1;
    public static final int MODE_UPLOAD = 2;

    private Thread thread;
    private DatagramSocket socket;
    private String host;
    private InetAddress address;
    private int port;
    private URL baseUrl;
    private long clientId;
    /**
     * Equals 3, so it is neither MODE_DOWNLOAD nor MODE_UPLOAD, and run treats it as an upstream
     * test that asks the server for mode byte 1.
     */
    public static final int MODE_BOTH = MODE_DOWNLOAD | MODE_UPLOAD;
    private static final int RESPONSE_TIMEOUT_MS = 4000;

    /**
     * Set once the HTTP result fetch fails, so later calls to downloadUpstreamResults go straight
     * to the UDP page protocol.
     */
    private boolean useFallback;

    /**
     * The 20-byte token from the connect reply; it stays null until a connect succeeds, and run
     * refuses to test without it.
     */
    private byte[] token;
    private long upstreamKey;
    private long serverStart;
    private long serverEnd;
    private int serverCount;

    private int packetSize;
    private int packetRate;
    private int packetCount;
    private int mode;
    private long timeoutMs = 0;
    private long receivedCount;

    /**
     * timestamps holds milliseconds since the first packet and sizes holds the bytes counted for
     * that slot; index is the last filled slot, so the valid entries are 0..index.
     */
    private long[] timestamps;
    private int[] sizes;
    private float percent;
    private long firstTime;
    private long resultValue1;
    private long resultValue2;

    // these are for the upstream use
    private DatagramPacket replyPacket;

    // these are for multipage download use
    private int index;

    private int serverErrorCode = -1; // no error yet
    private CapacityTest capacityTest;
    /**
     * Start time of the current stage plus timeoutMs; it is recomputed by start, each upstream
     * stage and each result page.
     */
    private long deadline = 0;

    /**
     * Each client instance gets its own random id, and every packet it sends or accepts carries
     * that id.
     */
    public UDPSpeedClient(String host, int port, CapacityTest test) {
        this.host = host;
        this.port = port;
        this.clientId = generateClientId();
        this.capacityTest = test;
        this.baseUrl = test.getBaseUrl();
    }

    public UDPSpeedClient(String host, int port, int packetSize,
            int packetRate, int packetCount, int mode, long timeoutMs,
            CapacityTest test) {
        this(host, port, test);

        setParams(packetSize, packetRate, packetCount, mode, timeoutMs);
    }

    /**
     * Set all the parameters for this client.
     */
    public void setParams(int packetSize, int packetRateHz, int packetCount,
            int mode, long timeoutMs) {
        this.packetSize = packetSize;
        this.packetRate = packetRateHz;
        this.packetCount = packetCount;
        this.mode = mode;
        this.timeoutMs = timeoutMs;
    }

    public long getServerEnd() {
        return serverEnd;
    }

    public long getServerStart() {
        return serverStart;
    }

    public int getServerCount() {
        return serverCount;
    }

    public long getDeadline() {
        // Adds a fixed 20 000 ms grace to the current stage deadline, so a deadline of 50 000 is
        // reported as 70 000.
        return deadline + 20 * 1000;
    }

    /**
     * Generate a random 64bit clientid
     * 
     * @return long
     */
    private static long generateClientId() {
        // milliseconds within the current hour
        int time12 = (int) (System.currentTimeMillis() % (1000 * 60 * 60));
        // Builds 8 octets, most significant first. Each octet is a random byte XORed with the low
        // 8 bits of the time value, and the time value then shifts right by only 4 bits, so
        // neighbouring octets share 4 time bits.
        long clientId = 0;
        // create 8 octets
        for (int i = 0; i < 8; i++) {
            // new random 8 bits
            int rand8 = (int) (Math.random() * 255);
            // take 8 bits from time, applied against random 8 bits
            int time8 = rand8 ^ (time12 & 0xFF);
            // shift 4 bits
            time12 >>= 4;
            // append to the id
            clientId = (clientId << 8) | time8;
        }
        return clientId;
    }

    /**
     * Send (via unicast UDP) a connect request to the server and receive back
     * the token and the server details.
     */
    public boolean connect() {
        // Uses a short-lived socket of its own for the handshake; the test socket is created later
        // in run.
        DatagramSocket req = null;
        // send the request to the server
        DataOutputStream out = null;
        DataInputStream sin = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            out = new DataOutputStream(bout);
            // The request is 10 bytes: type 0x204 followed by the client id.
            out.writeShort(0x204);
            out.writeLong(clientId);

            // The resolved address is kept for every later request of this client.
            address = InetAddress.getByName(host);
            DatagramPacket packet = new DatagramPacket(bout.toByteArray(),
                    bout.size(), address, port);
            req = new DatagramSocket();
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            // try 3 times
            for (int i = 0; i < 3; i++) {
                try {
                    // Up to three attempts, each waiting at most 4000 ms, so a silent server makes
                    // connect fail after about 12 seconds.
                    req.setSoTimeout(RESPONSE_TIMEOUT_MS);
                    req.send(packet);
                    req.receive(reply);
                    // 50 bytes is the smallest full reply: 2 type + 8 id + 20 token + 8 + 8 + 4
                    // server fields. Only a reply of type 0x205 that echoes our client id ends the
                    // loop; anything else leads to another attempt.
                    sin = (reply.getLength() >= 50) ? new DataInputStream(
                            new ByteArrayInputStream(reply.getData()))
                            : null;
                    if (sin != null && sin.readShort() == 0x205
                            && sin.readLong() == clientId) {
                        break;
                    }
                    try {
                        sin.close();
                    } catch (Exception e) {
                    }
                    sin = null;
                } catch (Exception e) {
                    log("connect " + i + " exception:" + e.getMessage());
                    // try again
                }
            }
            if (sin != null) {
                // The fields after the type and id are read in this order: the 20-byte token,
                // serverStart, serverEnd, then serverCount.
                byte[] t = new byte[20];
                sin.read(t, 0, 20);
                this.serverStart = sin.readLong();
                this.serverEnd = sin.readLong();
                this.serverCount = sin.readInt();
                // The token is stored last, so isConnected becomes true only after the server
                // fields have been read.
                this.token = t;
                log("connect token=" + token);
                return true;
            }
            // No valid reply received - leave unconnected and handle
            // appropriately
            return false;
        } catch (Exception e) {
            log("connect exception:" + e.getMessage());
            return false;
        } finally {
            try {
                req.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception ignore) {
            }
            try {
                sin.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean isConnected() {
        return token != null;
    }

    /**
     * call when the UDPClient has been connected. Starts the test on its own
     * thread; call getSizes and getTimestamps once the test has finished.
     */
    public void start() {
        // Any earlier run thread is stopped and joined first, so the two runs never share the
        // socket or the result fields.
        stop(false);
        // by default, the download sizes and timestamps are null
        this.timestamps = null;
        this.sizes = null;
        this.percent = 0;
        this.firstTime = 0; // milliseconds time
        this.index = 0;
        serverErrorCode = -1; // no error yet
        // The deadline is measured from start; runUpstream moves it forward again at each of its
        // stages.
        this.deadline = System.currentTimeMillis() + timeoutMs;
        running = true;
        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        // this will try to deliver the request to the server and collect the
        // results
        thread.start();
    }

    /**
     * stops the application if it was running
     */
    public void stop(boolean print) {
        // Closing the socket makes a blocked receive on the test thread throw, and join then waits
        // until run has finished.
        running = false;
        if (print) {
            log("watchdog stop called, closing socket, time since start="
                    + (System.currentTimeMillis() - startTime) + " ms");
        }
        if (socket != null)
            try {
                socket.close();
            } catch (Exception e) {
            }
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e) {
            }
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return long[]
     */
    public long[] getTimestamps() {
        // index is the last used slot, so index + 1 entries are valid. For example, a 100-slot
        // array with index 41 returns a 42-entry copy.
        if (timestamps == null || timestamps.length == index + 1)
            return timestamps;

        long[] trimmed = new long[Math.min(timestamps.length, index + 1)];
        System.arraycopy(timestamps, 0, trimmed, 0, trimmed.length);
        // Once the thread has finished, the trimmed copy replaces the field, so later calls return
        // it directly.
        if (!isRunning())
            timestamps = trimmed;
        return trimmed;
    }

    /**
     * @return int[]
     */
    public int[] getSizes() {
        if (sizes == null || sizes.length == index + 1)
            return sizes;

        // The copy length is taken from timestamps.length, which works because both arrays are
        // always created with the same length.
        int[] trimmed = new int[Math.min(timestamps.length, index + 1)];
        System.arraycopy(sizes, 0, trimmed, 0, trimmed.length);
        if (!isRunning())
            sizes = trimmed;
        return trimmed;
    }

    /**
     * @return float
     */
    public float getPercent() {
        return percent;
    }

    public long getResultValue1() {
        return resultValue1;
    }

    public long getResultValue2() {
        return resultValue2;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    /**
     * Returns true if this is running
     */
    public boolean isRunning() {
        // run sets thread back to null when it ends, so this becomes false once the test thread
        // has finished.
        return thread != null;
    }

    /**
     * Runs the download or upstream test on the client thread
     */
    public void run() {
        // if failed, don't start the thread
        if (token == null) {
            // Without a token from connect nothing is sent, and clearing thread makes isRunning
            // report false.
            thread = null;
            return;
        }
        startTime = System.currentTimeMillis();
        try {
            socket = new DatagramSocket();
            // Buffers of 128 KiB absorb bursts. The 1000 ms timeout means a download receive
            // waiting longer than one second throws, which ends the test through the catch below.
            socket.setReceiveBufferSize(128 * 1024);
            socket.setSendBufferSize(128 * 1024);
            socket.setSoTimeout(1000);
            if (mode == MODE_DOWNLOAD) {
                runDownload();
            } else {
                runUpstream();
            }
        } catch (Exception e) {
            log("udpspeedclient socket" + socket + " recvd=" + receivedCount
                    + " time since start="
                    + (System.currentTimeMillis() - startTime) + " ms"
                    + " exception:" + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
            // Always cleared, even after an exception, so isRunning turns false on every exit
            // path.
            thread = null;
        }
    }

    /**
     * Run the upstream test.
     */
    private void runUpstream() throws IOException {
        // fake completion
        this.percent = 100;
        // Each stage gets a fresh timeoutMs window. The result fetch runs only if the server
        // accepted the begin request.
        deadline = System.currentTimeMillis() + timeoutMs;
        if (sendBeginUpstream()) {
            deadline = System.currentTimeMillis() + timeoutMs;
            sendUpstreamData();
            deadline = System.currentTimeMillis() + timeoutMs;
            downloadUpstreamResults();
        }
    }

    /**
     * Send the begin upstream packet and wait for the server's response
     * 
     * @return boolean
     */
    private boolean sendBeginUpstream() throws IOException {
        DataOutputStream out = null;
        byte[] packetData = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            out = new DataOutputStream(bout);
            // The request is 41 bytes: 2 type + 8 id + 20 token + 4 size + 2 rate + 4 count + 1
            // mode. writeShort keeps only the low 16 bits of packetRate.
            out.writeShort(0x206); // REQ_BEGIN_UPSTREAM
            out.writeLong(clientId);
            out.write(token);
            out.writeInt(packetSize);
            out.writeShort(packetRate);
            out.writeInt(packetCount);
            // mode
            int mode = 1;
            // MODE_UPLOAD asks for mode 0, and any other mode (in practice MODE_BOTH) asks for
            // mode 1.
            if (this.mode == MODE_UPLOAD) {
                mode = 0;
            }
            out.writeByte(mode);
            packetData = bout.toByteArray();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        // Up to three sends of the same request. Within one send, replies of any other type are
        // read and dropped until one arrives or the 4000 ms timeout throws, which moves on to the
        // next send.
        for (int i = 0; packetData != null && i < 3; i++) {
            DatagramPacket sendPacket = new DatagramPacket(packetData,
                    packetData.length, address, port);
            socket.setSoTimeout(RESPONSE_TIMEOUT_MS);
            socket.send(sendPacket);
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            DataInputStream din = null;
            try {
                while (true) {
                    socket.receive(reply);
                    // Kept so that sendUpstreamPacket sends the data to the address and port that
                    // answered, which may differ from the address used for the request.
                    replyPacket = reply;
                    din = new DataInputStream(new ByteArrayInputStream(reply
                            .getData()));
                    short type = din.readShort();
                    long ckey = din.readLong();
                    switch (type) {
                    // An error reply stores the server's code for getServerErrorCode and stops
                    // without retrying.
                    case 0x203: // REQ_UDP_ERROR
                        // return false
                        serverErrorCode = din.readInt();
                        log("server error: " + serverErrorCode);
                        return false;
                    case 0x207: // RSP_BEGIN_UPSTREAM
                        upstreamKey = din.readLong();
                        return true; // successfully sent packet
                    }
                }
            } catch (Exception e) {
                log("ERROR Sending 'begin upstream' packet:" + e.getMessage());

                // try again...
            } finally {
                try {
                    din.close();
                } catch (Exception e) {
                }
            }

        }
        return false;
    }

    /**
     * Send upstream data to the server
     */
    private void sendUpstreamData() throws IOException {
        DataOutputStream out = null;
        // A zero-filled buffer that supplies the payload bytes. One packet image is built and then
        // sent packetCount times.
        byte[] randData = new byte[128 * 1024];
        int currentRandDataOffset = 0;
        long start = System.currentTimeMillis();
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            out = new DataOutputStream(bout);
            out.writeShort(0x208); // UPSTREAM_DATA
            out.writeLong(clientId);
            out.write(token);
            out.writeLong(upstreamKey);

            // write enough to make the total packetSize
            int rcount = packetSize - 38;
            if (rcount > 0 && (randData.length - currentRandDataOffset - 1) < rcount) {
                // need to 'wrap around' the buffer
                int bytes = randData.length - currentRandDataOffset - 1;
                out.write(randData, currentRandDataOffset, bytes);
                int remaining = rcount - bytes;
                out.write(randData, 0, remaining);
            } else {
                if (rcount >= 0) {
                    out.write(randData, currentRandDataOffset, rcount);
                }
            }
            currentRandDataOffset = (currentRandDataOffset + rcount)
                    % randData.length;

            byte[] packetData = bout.toByteArray();

            long packetOffsetSum = 0;
            int i = 0;
            // now send the data
            long startUpstreamNanos = System.nanoTime();
            // Packet i is due i * (10^9 / packetRate) ns after the start. At 500 packets per
            // second that is 2 000 000 ns apart. The wait is measured against the real elapsed
            // time, so a late packet is sent at once and the delay does not pile up. A packetRate
            // of 0 throws ArithmeticException here, which run catches and logs.
            long nanosDelayBetweenPackets = 1000000000 / packetRate;
            // Clearing running through stop ends the loop early, and the log line then reports how
            // many packets actually went out.
            for (i = 0; i < packetCount && running; i++) {
                // wait only for the time left until this packet is due
                long delay = (i * nanosDelayBetweenPackets)
                        - (System.nanoTime() - startUpstreamNanos);
                if (delay > 0) {
                    try {
                        sleepNanos(delay);
                    } catch (Exception e) {
                        // just use no pause
                    }
                }
                sendUpstreamPacket(packetData);
            }
            log("finished sending " + i + " of " + packetCount
                    + " upstream packets in "
                    + (System.currentTimeMillis() - start) + " ms"
                    + (running ? "" : " thread terminate"));
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private static void sleepNanos(long nanoDuration) {
        // The loop repeats until System.nanoTime reaches the end time, and any exception from
        // Thread.sleep is ignored, so the wait still lasts the whole duration.
        final long end = System.nanoTime() + nanoDuration;
        // wait until the end time has been reached
        do {
            try {
                Thread.sleep(0, (int) (end / 10));
            } catch (Exception e) {
            }
        } while (System.nanoTime() < end);
    }

    /**
     * Downloads the upstream results and returns true if successful
     * 
     * @return boolean
     */
    private boolean downloadUpstreamResults() throws IOException {
        // The fields are reset before fetching, which also drops the percent of 100 that
        // runUpstream set at its start.
        resultValue1 = 0;
        resultValue2 = 0;
        timestamps = null;
        sizes = null;
        percent = 0;
        index = 0;

        if (useFallback) {
            return downloadUpstreamPages();
        }
        // code used to poll the server.
        long[] timestamps = null;
        int[] sizes = null;
        int pages = 0;
        DataInputStream in = null;
        try {
            // The HTTP reply starts with two longs, a short percent in hundredths, a gzip byte, a
            // page byte, maxPackets and the start index. Rows of 8 bytes follow, each an int
            // timestamp and an int size.
            URL url = new URL(baseUrl, "/myspeed/plugin/capacity/"
                    + "getupstreamresult?key=" + upstreamKey);
            URLConnection urlConn = url.openConnection();
            in = new DataInputStream(url.openStream());
            long total1 = in.readLong(); // value 1
            long total2 = in.readLong(); // value 2

            short percentHundredths = in.readShort(); // percent
            @SuppressWarnings("unused")
            byte gz = in.readByte(); // 1=gzip
            byte page = in.readByte(); // incremental page num
            int maxPackets = in.readInt(); // max packets
            int index = in.readInt(); // next index
            int remaining = urlConn.getContentLength() - 34;
            if (timestamps == null && maxPackets > 0) {
                // Arrays are limited to packetCount entries even if the server reports more
                // packets. A maxPackets of 0 leaves them null.
                int length = Math.min(maxPackets, packetCount);
                timestamps = new long[length];
                sizes = new int[length];
            }
            // Rows are written from the start index the server gives. The loop stops when the body
            // length runs out or the index leaves the array.
            while (timestamps != null
                    && index >= 0
                    && index < timestamps.length
                    && remaining > 0) {
                timestamps[index] = in.readInt();
                sizes[index] = in.readInt();
                remaining -= 8;
                index++;
                receivedCount++;
            }
            this.resultValue1 = total1;
            this.resultValue2 = total2;
            this.timestamps = timestamps;
            this.sizes = sizes;
            // index is set to the last slot, so getTimestamps and getSizes return the whole
            // arrays, including slots never filled, which stay 0.
            this.index = (this.timestamps == null) ? 0 : this.timestamps.length - 1;
            // Hundredths become a percent, so 250 gives 2.5.
            this.percent = (percentHundredths / 100f);
        } catch (Exception e) {
            if (!(e instanceof InterruptedException)) { // suppress the byteloss on
                // kill
                log("downloadUpStreamResults recvd=" + receivedCount
                        + " time since start="
                        + (System.currentTimeMillis() - startTime) + " ms"
                        + " error:" + e.getMessage());
            }
            // Any failure, whether network, HTTP or parsing, switches this client to the UDP page
            // protocol for good and retries at once that way.
            useFallback = true;
            return downloadUpstreamPages();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    private boolean downloadUpstreamPages() throws IOException {
        // download the results page by page over UDP.
        long[] timestamps = null;
        int[] sizes = null;
        long total1 = 0, total2 = 0;
        short percentHundredths = 0;

        // Starts at 1 and is replaced by each page reply, so the loop keeps going until it reaches
        // the page count the server reports. A reply of 3 gives pages 0, 1 and 2.
        int maxPages = 1;
        receivedCount = 0; // reset counters

        for (int i = 0; i < maxPages; i++) {
            deadline = System.currentTimeMillis() + timeoutMs;
            // request the page
            DataOutputStream out = null;
            byte[] packetData = null;
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                out = new DataOutputStream(bout);
                // The page request carries the upstream key and a single byte page number, so page
                // numbers above 127 do not fit in it.
                out.writeShort(0x209); // REQ_UPSTREAM_RESULTS
                out.writeLong(clientId);
                out.write(token);
                out.writeLong(this.upstreamKey);
                out.writeByte(i);
                packetData = bout.toByteArray();
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            // Each page is sent up to three times. A successful page breaks out of this labelled
            // loop, while a page whose tries all fail is skipped and the next page is requested.
            requests:
            for (int j = 0; j < 3 && packetData != null; j++) { // 3 tries
                DatagramPacket sp = new DatagramPacket(packetData,
                        packetData.length, address, port);
                socket.send(sp);
                socket.setSoTimeout(RESPONSE_TIMEOUT_MS);
                DatagramPacket reply = new DatagramPacket(new byte[16384],
                        16384);
                DataInputStream din = null;
                try {
                    while (true) {
                        socket.receive(reply);
                        din = new DataInputStream(new ByteArrayInputStream(
                                reply.getData()));
                        short type = din.readShort();
                        long ckey = din.readLong();
                        switch (type) {
                        case 0x203:
                            log("requested page #" + i + " request #" + j
                                    + " server error: " + type);
                            serverErrorCode = din.readInt();
                            return false;
                        case 0x20A: // RSP_UPSTREAM_RESULTS
                            total1 = din.readLong(); // value 1
                            total2 = din.readLong(); // value 2
                            percentHundredths = din.readShort(); // percent
                            @SuppressWarnings("unused")
                            byte gz = din.readByte(); // 1=gzip
                            maxPages = din.readByte(); // max pages
                            int maxPackets = din.readInt(); // max packets
                            int index = din.readInt(); // first index
                            // The reply header is 38 bytes (2 type + 8 id + 8 + 8 + 2 + 1 + 1 + 4
                            // + 4), and the rest of the datagram holds 8-byte rows.
                            int remaining = reply.getLength() - 38;
                            if (timestamps == null && maxPackets > 0) {
                                int length = Math.min(maxPackets, packetCount);
                                timestamps = new long[length];
                                sizes = new int[length];
                            }
                            // Rows go to the index the server names, so pages can fill any part of
                            // the shared arrays in any order.
                            while (timestamps != null
                                    && index >= 0
                                    && index < timestamps.length
                                    && remaining > 0) {
                                timestamps[index] = din.readInt();
                                sizes[index] = din.readInt();
                                remaining -= 8;
                                index++;
                                receivedCount++;
                            }
                            // this page is done, go on with the next one
                            break requests;
                        // Unknown reply types are logged and ignored, and the loop keeps waiting
                        // on the same try until the 4000 ms timeout.
                        default:
                            log("requested page #" + i + " request #" + j
                                    + " unknown: " + type);
                            break;
                        }
                    }
                } catch (Exception e) {
                    log("udpDownloadUpstreamResults page #" + i + " request#"
                            + j + " recvd=" + receivedCount
                            + " time since start="
                            + (System.currentTimeMillis() - startTime) + " ms"
                            + " error:" + e.getMessage());
                } finally {
                    try {
                        din.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Returns true even if some pages were never received; their slots stay 0.
        this.resultValue1 = total1;
        this.resultValue2 = total2;
        this.timestamps = timestamps;
        this.sizes = sizes;
        this.index = (this.timestamps == null) ? 0 : this.timestamps.length - 1;
        this.percent = (percentHundredths / 100f);
        return true;
    }

    /**
     * Send one upstream data packet to the address the server replied from
     */
    private void sendUpstreamPacket(byte[] packetData) {
        // Before the server's begin reply is seen there is no destination, so the packet is
        // silently skipped. Send errors are ignored, so one lost packet does not stop the paced
        // loop.
        if (replyPacket != null) {
            DatagramPacket sp = new DatagramPacket(packetData,
                    packetData.length, replyPacket.getAddress(), replyPacket
                            .getPort());
            try {
                socket.send(sp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Run the download test
     */
    private void runDownload() throws IOException {
        // The request is sent once with no retry. Afterwards every datagram is handed to
        // handleDownloadPacket, and only those it accepts count toward packetCount.
        receivedCount = 0;
        try {
            if (!sendRequestPacket()) {
                return;
            }
            if (!running) {
                return;
            }

            byte[] data = new byte[65535];
            DatagramPacket p = new DatagramPacket(data, data.length);

            // One slot per expected packet. Slots are shared by packets that arrive in the same
            // millisecond, so usually fewer slots are used.
            this.timestamps = new long[packetCount];
            this.sizes = new int[packetCount];

            while (running && receivedCount < packetCount) {
                socket.receive(p);
                long last = System.currentTimeMillis();
                if (handleDownloadPacket(last, p)) {
                    receivedCount++;
                }
            }
        } finally {
            // Runs even when a receive timeout ends the loop, and gives the share of packets not
            // received: 95 of 100 received gives 5.
            percent = ((packetCount - receivedCount) * 100f / packetCount);
        }
    }

    /**
     * Process download packet, returns true if successful
     * 
     * @return boolean
     */
    private boolean handleDownloadPacket(long last, DatagramPacket p)
            throws IOException {
        DataInputStream din = null;
        try {
            din = new DataInputStream(new ByteArrayInputStream(p.getData()));
            short type = din.readShort();
            long mine = din.readLong();
            // Packets for another client id, or of other types, are ignored and not counted.
            if (mine == clientId && type == 0x203) {
                this.serverErrorCode = din.readInt();
                // The stored error code stays readable after the thrown exception ends the
                // download.
                throw new IOException();
            } else if (mine == clientId && type == 0x202) {
                if (firstTime == 0)
                    firstTime = last;
                // for compressing timestamps
                int diff = (int) (last - firstTime);
                if (timestamps[index] != diff) {
                    index++; // increase the index number only on different
                }
                if (index < timestamps.length) { // never exceeds the array size
                    timestamps[index] = diff;
                    sizes[index] += p.getLength();
                }
                return true;
            }
        } finally {
            try {
                din.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /* end of download */

    /**
     * Send the request packet, returning true if successful
     * 
     * @return boolean
     */
    private boolean sendRequestPacket() {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            // The request is 40 bytes: 2 type + 8 id + 20 token + 4 size + 2 rate + 4 count. The
            // server gets no reply step, so success here only means the datagram was handed to the
            // socket.
            dout.writeShort(0x201);
            dout.writeLong(clientId);
            dout.write(token);
            // setup 'test' parameters
            dout.writeInt(packetSize);
            dout.writeShort(packetRate);
            dout.writeInt(packetCount);
            byte[] data = out.toByteArray();
            DatagramPacket sp = new DatagramPacket(data, data.length, address,
                    port);
            socket.send(sp);
        } catch (Exception e) {
            log("sendRequestPacket exception:" + e.getMessage());
            return false;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    private void log(String s) {
        // All log lines go through the owning CapacityTest.
        this.capacityTest.OUT(s);
    }
}
