package weltavia.snmp;

/**
 * Runs a single sysDescr GET on its own thread, with a MyTimer that closes the session when the
 * timeout elapses.
 */
public class SNMPRequest extends Object implements Runnable, IMyTimer {
	/** Task timer for invoking the task timeout callback */
	private MyTimer timer;
	
	/** SNMP test parent object to be notified on SNMP request execution 
	 * completition or failure */
	private SnmpTest test;
	
	/** 
	 * Task index passed back to the parent with the SNMP test result */
	private int index;

	/** SNMP Host to send the request to */  
	private String host;
	
	/** Label remote host reffers to */
	private String label;
	
	/** SNMP community */
	private String community;
	
	/** SNMP request result code */
	private int resultCode;
	
	/** SNMP service response time */
	private int responseTime;
	
	/** SNMP request timeout in [ms] */
	private int timeout;

	/** SNMP operation result codes returned to the caller  for query builing */
	public static final int RESULT_OK = 9000;
	public static final int RESULT_FAILED = 9001;
	public static final int RESULT_REFUSED = 9002;
	public static final int RESULT_TIMEOUT = 9003;	
	/**
	 * These two codes are never set by the code in this class.
	 */
	public static final int RESULT_EXTRA_1 = 9004;	
	public static final int RESULT_EXTRA_2 = 9005;	
	
	/** SNMP request start timestamp used for measuring the response time */ 
	private long startTime;
	
	private SnmpSession session =  null;

	public void log(String strmsg) {
		test.OUT(strmsg);
	}
	
	/**
	 * The constructor starts the request thread right away, so every field must be assigned before
	 * thread.start().
	 */
	public SNMPRequest(SnmpTest _snmpTest, String _host, String _label, String _community, int _index, int _timeout) {
		test = _snmpTest;
		host = _host;
		label = _label;
		community = _community;
		index = _index;
		timeout = _timeout;
	
		Thread thread = new Thread(this, "MSS-SNMPRequest(" + host + ")");
		thread.start();
	}

	private void closeSession() {
		try {
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			log("SnmpRequest.close exception:"+ e.getMessage());
		}
	}
	
	public void doSnmp() {
		try {

			SnmpPduRequest request;
			SnmpPduResponse response;
			SnmpMibOid oid;
			String requestPdu;
			int ret;

			// open SNMP session for the give host(ip or hostname), community, port 161
			session = new SnmpSession(host, community, 161, timeout, 0);

			ret = session.open();
			if (ret != 0) {
				log("SNMPRequest.doSnmp() unable to open session to " 
						+ host + "),"+ community + " - " + ret + " " + SnmpSession.getErrorText(ret));
				// Response time is measured from startTime, which run() sets before calling
				// doSnmp().
				responseTime = (int)(System.currentTimeMillis() - startTime);
				resultCode = RESULT_FAILED;
				return;
			}

			/*
			 * Query the system description (sysDescr)
			 */
			request = new SnmpPduRequest();
			// This OID is sysDescr.0 from the standard MIB-2 system group.
			oid = new SnmpMibOid(".1.3.6.1.2.1.1.1.0");
			requestPdu = request.encodeOid(oid);
			request.addVarBind(requestPdu);

			// create the response
			response = new SnmpPduResponse(200);

			// send pdu and wait for response
			ret = session.sendRequest(request, response, true);
			if (ret != 0) {
				log("SNMPRequest.doSnmp() for "+ host + " snmp failure, length=" 
						+ request.length + " result=" + ret + " " + SnmpSession.getErrorText(ret));
				responseTime = (int)(System.currentTimeMillis() - startTime);
				resultCode = RESULT_FAILED;
				return;
			}
			
			resultCode =  RESULT_OK;
			responseTime = (int)(System.currentTimeMillis() - startTime);

		} catch (Exception e) {
			log("SnmpRequest.doSnmp() host " + host + " exception:"+ e.getMessage());
			responseTime = (int)(System.currentTimeMillis() - startTime);
			// Exception messages are matched exactly, so any other wording maps to RESULT_FAILED.
			resultCode = mapErrorCode(e.getMessage());
		}
	}
	
	private int mapErrorCode(String errorString) {
		if (errorString == null)
			return RESULT_FAILED;
		// Matched against exact JDK socket error text.
		if (errorString.equals("Connection refused"))
			return RESULT_REFUSED;
		if (errorString.equals("Connection timed out")) 
			return RESULT_TIMEOUT;
		return RESULT_FAILED;
	}
	
	public int getIndex() {
		return index;
	}

	public SnmpTest getTest() {
		return test;
	}

	public void notifyParent(SNMPReply result) {
		// notify parent about completed transaction using the SNMPReply data holder
		if (test != null) {
			try {
				test.onReply(result, index);
			} catch (Exception e) {
				log("SNMPRequest.notifyParent() " 
						+ (label != null ? "for " + label : "") 
						+ " exception: "+ e.getMessage());
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// SNMP request local timer, in case the SNMP request fails to terminate 
		// within the defined timeout 
		timer = new MyTimer(this, timeout, "MSS-SNMPRequest(" + label + ")-Timer-"+timeout+"ms");

		// startTime is set after the timer is created, so the timer clock starts slightly earlier
		// than the measured response time.
		startTime = System.currentTimeMillis();
		doSnmp(); // execute sync SNMP request callback, blocking
		closeSession(); 

		// Cancel after the request finishes, so a late expiry cannot close an already finished
		// session.
		timer.cancel();

		// The index is stored as the reply's status.
		SNMPReply reply = new SNMPReply(index, host, label, responseTime, resultCode);
		reply.timestamp = startTime;
		
		notifyParent(reply);
	}

	/* (non-Javadoc)
	 * @see weltavia.snmp.IMyTimer#timerExpired(weltavia.snmp.MyTimer)
	 */
	public void timerExpired(MyTimer sender) {
		// interrupt SNMP request after timeout
		log("SnmpRequest.timerExpired() for host "+ label);
		// Closing the session from the timer thread is what unblocks a hung sendRequest in doSnmp.
		closeSession();
	}
}
