package weltavia.snmp;

/** Data holder class for MSS SNMP test results */
public class SNMPReply {
	/**
	 * Fields start at -1 or an empty string, but the only constructor overwrites all of them.
	 */
	private int status = -1;
	private int resultCode = -1;
	private String host = "";
	private String label = "";
	private int responseTime = -1;
	
	/** SNMP operation result codes returned to the caller  for query builing */
	public final static int RESULT_OK = 9000;
	/**
	 * These values match the codes in SNMPRequest, so codes from either class compare equal.
	 */
	public final static int RESULT_FAILED = 9001;
	public final static int RESULT_REFUSED = 9002;
	public final static int RESULT_TIMEOUT = 9003;
	
	/** SNMP operation timestamp in [ms] */
	public long timestamp = 0;
	
	
	/**
	 * _value is the response time in ms; SNMPRequest passes the task index as _status.
	 */
	public SNMPReply(int _status, String _host, String _label, int _value, int _code) {
		status = _status;
		host = _host;
		label = _label;
		responseTime = _value;
		resultCode = _code;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int _status) {
		status = _status;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int getResponseTime() {
		return responseTime;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String toQueryString() {
		// Any result other than RESULT_OK is reported as 100% loss, e.g. RESULT_TIMEOUT with 1500
		// ms gives "&ttype=4&loss=100&ms=1500".
		return "&ttype=4&loss=" + (resultCode == RESULT_OK ? "0" : "100") + "&ms=" + responseTime; 
	}
}
