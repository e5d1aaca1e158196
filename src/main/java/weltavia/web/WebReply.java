/*
 * Holds the timings, size, address and result code of one web request, and writes the timing
 * figures out as a query-string fragment. The constructor fills every field except message, which
 * nothing in the class sets, so getMessage returns null; setId is the only setter. toQueryString
 * reads the result code only to work out the loss value.
 */
package weltavia.web;

/**
 * Web Reply
 *
 */
public class WebReply {

    /**
     * Fields start at -1 or empty text, but the constructor overwrites all of them except message.
     */
    private int id = -1;                // id number for task
    private int resultCode = -1;
    private float bytes = -1;
    private String ip = "";
    private String hostname = "";
    private String message = null;
    private float totalMs = -1;
    private float findMs = -1;
    private float connectMs = -1;
    private float readMs = -1;
    private float kbPerSec = -1;
    
    /**
     * Result codes in the 9000 range; none is read in this class.
     */
    public final static int CODE_OK = 9000;
    public final static int CODE_9001 = 9001;
    public final static int CODE_9002 = 9002;
    public final static int CODE_9003 = 9003;
    public final static int CODE_9004 = 9004;
    public final static int CODE_9005 = 9005;
    public final static int CODE_9006 = 9006;
    public final static int CODE_9007 = 9007;

    /**
     * Constructor.
     */
    public WebReply (int id,String ip,String hostname,float bytes,float totalMs,float connectMs, 
        float findMs,float readMs,float kbPerSec,int resultCode) {
        // Arguments are stored by name; note that connectMs comes before findMs in the parameter
        // list.
        this.id = id;
        this.ip = ip;
        this.hostname = hostname;
        this.totalMs = totalMs;
        this.findMs = findMs;
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.resultCode = resultCode;
        this.bytes = bytes;
        this.kbPerSec = kbPerSec;
    }

    public float getBytes() {
        return bytes;
    }
    public String getHostname() {
        return hostname;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getIp() {
        return ip;
    }
    public float getTotalMs() {
        return totalMs;
    }
    public float getConnectMs() {
        return connectMs;
    }
    public float getFindMs() {
        return findMs;
    }
    public float getReadMs() {
        return readMs;
    }
    public int getResultCode() {
        return resultCode;
    }
    public String getMessage() {
        return message;
    }
    
    /**
     * The fragment begins with '&' so it can be appended to an existing query; floats print in
     * Java's form, so a totalMs of 12.5f gives '&ms=12.5' and a passed -1 gives '-1.0'.
     */
    public String toQueryString() {
        StringBuffer sb = new StringBuffer();
        // units must be ms for web data
        sb.append("&ttype=2");
        sb.append("&loss=");
        // Loss is all or nothing: 0 only for WebRequest.RESULT_OK, otherwise 100.
        sb.append((resultCode == WebRequest.RESULT_OK) ? "0" : "100");
        sb.append("&ms=");
        sb.append(totalMs);
        sb.append("&connect=");
        sb.append(connectMs);
        sb.append("&find=");
        sb.append(findMs);
        sb.append("&read=");
        sb.append(readMs);
        sb.append("&byt=");
        // bytes is a float, so 2048 bytes is written as '2048.0'.
        sb.append(bytes);
        sb.append("&kbsec=");
        sb.append(kbPerSec);
        return sb.toString();        
    }
}
