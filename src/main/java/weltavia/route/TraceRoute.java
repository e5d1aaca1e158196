/*
 * Runs one traceroute on its own thread. run resolves the target and stops with a status when the
 * target cannot be resolved, is on the secure list, falls outside the allowed ranges or is local;
 * otherwise it probes in two phases. Phase one sends queriesPerHop probes to each ttl that
 * findNextHop offers. Phase two sends single probes to whichever hop is still unsettled until
 * TraceRouteHops reports every hop settled. Replies arrive through onReply into the shared
 * TraceRouteHops table, which both phases query to pick the next ttl and the probe limit. progress
 * climbs from 10 toward 99 while probing and reads 100 once run ends; getRoute and formatResult
 * then read the collected hops.
 */
package weltavia.route;

import java.net.InetAddress;

public class TraceRoute implements Runnable, IPingReply {

	public static final boolean DEBUG = false;

	private static final String ERR_LOCAL_CODE = "ERRLOC";

	private static final String ERR_SECURE_CODE = "ERRSEC";

	private static final String ERR_DNS_CODE = "ERRDNS";

	private static final String ERR_RANGE_CODE = "ERRRAN";

	private static final short LOCAL_STATUS = 1;

	private static final short DNS_STATUS = 2;

	private static final short SECURE_STATUS = 3;

	private static final short RANGE_STATUS = 4;


	/**
	 * Size of the hop table and the upper bound on the ttl phase one may probe.
	 */
	public static final int MAX_HOPS = 64;

	public static final int[] DEFAULT_TIMEOUTS = { 250 };

	private int probeCount = 3;

	/**
	 * Passed to each hop's isSettled as the failure limit; reset caps it at queriesPerHop.
	 */
	private int probesPerHop = 2;

	private long replyTimeout = 2000;

	/**
	 * Passed as the minimum replies each responding host needs before its hop settles; -1 drops
	 * that check.
	 */
	private int retryLimit = 4;

	/**
	 * Passed as the minimum time per reply for that same per-host check.
	 */
	private long hopTimeout = 4000;

	/**
	 * Cast to int and given to every PingRequest.
	 */
	private long overallTimeout = 8000;

	/**
	 * Pause between the probes phase one fires at a single ttl.
	 */
	private int probeDelayMs = 50;

	private int packetLength = 32;

	private boolean lookupEnabled = true;

	private boolean allowLocal = false;

	private boolean checkRange = false;

	/**
	 * Probes per ttl in phase one, and the send quota a hop must reach before it can settle.
	 */
	private int queriesPerHop;

	/**
	 * Written by the worker thread and read by pollers through getProgress, so it is volatile to
	 * keep the value visible across threads.
	 */
	private volatile int progress;

	/**
	 * Stays -1 until a resolution succeeds; it then holds the milliseconds from run start to the
	 * resolved address.
	 */
	private int dnsTimeMs = -1;

	private int loopThreshold = -1;

	private long startTime;

	private long endTime;

	private String target;

	private String resolvedName;

	private String resolvedAddress;

	/**
	 * Stays -1 when the target passes every check and is probed; otherwise it holds one of the
	 * four status constants.
	 */
	private short status = -1;

	/**
	 * Its low 16 bits, times 1000, form the base of every probe's port.
	 */
	private int basePort;

	private String secureRanges[];

	private String skipList = null; // List of address that is not loop
									// detection.

	private TraceRouteHops hops;

	private Thread worker;


	public TraceRoute(String target, int queriesPerHop, long overallTimeout,
			int probeCount, int probesPerHop, int retryLimit,
			long hopTimeout, boolean lookupEnabled, boolean allowLocal,
			boolean checkRange, String[] secureRanges, int basePort,
			int loopThreshold, String skipList) {
		super();
		this.target = target;
		this.queriesPerHop = queriesPerHop;
		this.lookupEnabled = lookupEnabled;
		this.allowLocal = allowLocal;
		this.checkRange = checkRange;
		this.secureRanges = secureRanges;
		this.overallTimeout = overallTimeout;
		this.probeCount = probeCount;
		this.probesPerHop = probesPerHop;
		this.retryLimit = retryLimit;
		this.hopTimeout = hopTimeout;
		this.basePort = basePort;
		this.loopThreshold = loopThreshold;
		this.skipList = skipList;
		// reset must run after the fields above are assigned, because it reads probesPerHop and
		// queriesPerHop.
		reset();
	}

	private void reset() {
		// The failure limit may not exceed the probes sent per hop; e.g. queriesPerHop 2 with
		// probesPerHop 3 leaves probesPerHop at 2.
		if (probesPerHop > queriesPerHop) {
			probesPerHop = queriesPerHop;
		}
		progress = 0;
		resolvedAddress = null;
		resolvedName = null;
		status = -1;
	}

	/**
	 * Returns true once the worker thread is running. If the thread cannot start, progress is set
	 * to 100 so a caller polling getProgress still sees completion.
	 */
	public boolean start() {
		{
			try {
				worker = new Thread(this, "Route-Traceroute-" + hashCode());
				worker.start();
				return true;
			} catch (Exception t) {
				logError("9739");
			} catch (Throwable t) {
				logError("9740");
			}
		}
		progress = 100;
		return false;
	}

	public void cancel() {
		;
	}

	public int getProgress() {
		return progress;
	}

	public int getDnsTimeMs() {
		return dnsTimeMs;
	}

	/**
	 * Before run starts both times are 0. While run is active endTime is still 0, so the result
	 * stays negative until the finally block sets it.
	 */
	public long getElapsedTime() {
		return endTime - startTime;
	}

	public void run() {
		try {
			startTime = System.currentTimeMillis();
			// The checks run in this order and the first failing one sets status. The range check
			// runs only when checkRange is set, and the local check is skipped when allowLocal is
			// set.
			boolean resolved = resolveTarget();
			if (!resolved) {
				status = DNS_STATUS;
			} else if (IPSecure.isSecure(getResolvedAddress())) {
				status = SECURE_STATUS;
			} else if (checkRange && !matchesRange(getResolvedAddress())) {
				status = RANGE_STATUS;
			} else if (IP.isLocal(
					IP.toLong(getResolvedAddress()))
					&& !allowLocal) {
				status = LOCAL_STATUS;
			} else {
				// Probing starts from 10 percent. The hop table must exist before runProbes sends
				// anything, because onReply writes into it.
				progress = 10;
				hops = new TraceRouteHops(getResolvedAddress(), loopThreshold, skipList);
				runProbes();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Whether run completes or throws, endTime is recorded and progress ends at 100.
			endTime = System.currentTimeMillis();
			progress = 100;
		}
	}

	/**
	 * A literal address skips DNS. A failed lookup leaves addr null, sets the name to the raw
	 * target and returns false. On success, a reverse lookup through IPToName supplies the name,
	 * or "-" when that lookup yields null.
	 */
	private boolean resolveTarget() {
		String addr = null;
		if (!IP.isIpAddress(target)) {
			try {
				addr = InetAddress.getByName(target).getHostAddress();
			} catch (Exception e) {
			}
		} else {
			addr = target;
		}
		resolvedAddress = addr;
		if (addr != null) {
			// startTime is set just before this method is called, so the value covers only the
			// lookup and is near 0 for a literal address.
			dnsTimeMs = (int) (System.currentTimeMillis() - startTime);
		}
		if (addr == null) {
			resolvedName = target;
			return false;
		}
		String tmpName = IPToName.lookup(addr);
		resolvedName = (tmpName == null ? "-" : tmpName);
		return addr != null;
	}

	/**
	 * Returns null before probing begins. When the trimmed path is empty, or its last hop never
	 * saw the resolved address, two entries are appended: an ellipsis hop and the target hop. For
	 * example, a trimmed path of 6 hops becomes 8, with the ellipsis at index 6 and the target at
	 * index 7.
	 */
	public TraceRouteHop[] getRoute() {
		if (hops == null) {
			return null;
		}
		TraceRouteHop[] trimmedRoute = trimHops();
		boolean doAppendTarget = false;
		if (trimmedRoute == null || 0 == trimmedRoute.length) {
			doAppendTarget = true;
		} else {
			TraceRouteHop lastHop = trimmedRoute[trimmedRoute.length - 1];
			doAppendTarget = !lastHop.containsHost(resolvedAddress);
		}
		TraceRouteHop[] route = null;
		if (doAppendTarget) {
			route = new TraceRouteHop[(trimmedRoute == null ? 0
					: trimmedRoute.length) + 2];
			for (int i = 0; trimmedRoute != null && i < trimmedRoute.length; i++) {
				route[i] = trimmedRoute[i];
			}
			route[route.length - 2] = new TraceRouteHop(TraceRouteHop.ELLIPSIS_HOST);
			route[route.length - 1] = hops.getTargetHop();
		}
		if (doAppendTarget) {
			return route;
		} else {
			return trimmedRoute;
		}
	}

	/**
	 * Scans from the highest ttl down and stops at the first hop that fixes a cut; the result
	 * keeps hops 0 through the cut, or is null if nothing fixes one. A hop whose replies all
	 * failed, including one that got no reply, moves the cut down to the nearest lower hop with a
	 * real reply, stopping at 1. Once the target is reached, the cut is the highest hop holding
	 * the resolved address. Example: hops 1 to 5 answer and 6 to 8 stay silent, so the cut lands
	 * at 5 and 6 entries return.
	 */
	private TraceRouteHop[] trimHops() {
		if (hops == null) {
			return null;
		}
		boolean reachedTarget = hops.isReachedTarget();
		int cutLine = -1;
		TraceRouteHop[] sourceRoute = hops.getHops();
		if (sourceRoute == null) {
			return null;
		}
		for (int ttl = sourceRoute.length - 1; ttl >= 0 && cutLine == -1; ttl--) {
			TraceRouteHop pHopEntry = sourceRoute[ttl];
			if (pHopEntry == null) {
				continue;
			}
			if (pHopEntry.allFailed() && pHopEntry.getTtl() > 0) {
				cutLine = ttl;
				while (cutLine > 1) {
					cutLine--;
					if (sourceRoute[cutLine] != null
							&& !sourceRoute[cutLine].allFailed()) {
						break;
					}
				}
			} else if (pHopEntry.allFailed() && pHopEntry.getTtl() == 0) {
				cutLine = ttl;
			} else if (reachedTarget) {
				if (pHopEntry.containsHost(resolvedAddress)) {
					cutLine = ttl;
				}
			} else {
				cutLine = ttl;
			}
		}
		if (cutLine == -1) {
			return null;
		}
		TraceRouteHop[] result = new TraceRouteHop[cutLine + 1];
		for (int i = 0; i < result.length; i++) {
			result[i] = sourceRoute[i];
		}
		return result;
	}

	/**
	 * Phase one moves progress from 10 toward 50 in proportion to ttl out of MAX_HOPS; e.g. ttl 16
	 * gives 10 + 40 * 16 / 64 = 20. Phase two fills the next 50 points as settled hops over hops
	 * walked.
	 */
	private void runProbes() {
		int lastRun = -1;
		int ttl = 0;
		int probeId = 0;
		int initProgress = getProgress();
		int phase1WorkLeft = 40;
		{
			// findNextHop re-reads the probe limit on every pass, so replies that arrive in the
			// meantime can shorten the walk.
			while (-1 != (ttl = findNextHop(ttl)) && ttl <= MAX_HOPS) {
				for (int i = 0; i < queriesPerHop; i++) {
					sendProbe(ttl, probeId++);
					try {
						Thread.sleep(probeDelayMs);
					} catch (Exception e) {
					}
				}
				int pr = estimateProgress(initProgress, phase1WorkLeft, ttl,
						MAX_HOPS);
				if (pr != getProgress()) {
					if (DEBUG) {
					}
				}
				progress = pr;
				ttl++;
			}
		}
		// Phase one ends at initProgress plus 40, capped at 99; starting from 10, that is 50.
		progress = (initProgress + phase1WorkLeft >= 100 ? 99
				: (initProgress + phase1WorkLeft));
		initProgress = progress;
		phase1WorkLeft = 50;
		int MAX_PROBE_TTL = hops.getMaxProbeTtl();
		// getMaxProbeTtl is not expected to return -1; if it does, fall back to MAX_HOPS.
		if (MAX_PROBE_TTL == -1) {
			MAX_PROBE_TTL = MAX_HOPS;
			logError("7890");
		}
		// Each pass sends one probe to the next unsettled hop after the last one probed, then
		// waits 200 ms. Example: 3 settled hops out of 8 walked give 50 + 50 * 3 / 8 = 68.
		while (!isFinished()) {
			ttl = findNextHopFrom(ttl, MAX_PROBE_TTL);
			if (ttl == -1) {
				break;
			}
			sendProbe(ttl, probeId++);
			try {
				int pr[] = getProbeCounts();
				int p = estimateProgress(initProgress, phase1WorkLeft, pr[0],
						pr[1]);
				if (p != getProgress()) {
					if (DEBUG) {
					}
				}
				progress = p;
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries one lap of maxTtl slots starting at currentTtl and returns the first ttl whose hop is
	 * missing or has fewer than queriesPerHop sends. Slot 0 maps to 1, so hop 0 is never chosen
	 * here. Example with currentTtl 5 and maxTtl 32: ttls 5 through 31 are tried, then 1 through
	 * 4. Returns -1 when every hop tried has its quota.
	 */
	private int findNextHop(int currentTtl) {
		int maxTtl = hops.getMaxProbeTtl();
		TraceRouteHop hhops[] = hops.getHops();
		for (int i = 0; i < maxTtl; i++) {
			int ttl = Math.max(1, (currentTtl + i) % maxTtl);
			TraceRouteHop hop = hhops[ttl];
			if (hop == null) {
				return ttl;
			}
			if (hop.getSendCount() < queriesPerHop) {
				return ttl;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 only after a full lap finds every hop settled. A hop that is never created counts
	 * as unsettled. A currentTtl of -1, as phase one leaves it, starts the lap at 0.
	 */
	private int findNextHopFrom(int currentTtl, int MAX_TTL) {
		if (currentTtl < 0) {
			currentTtl = MAX_TTL;
		}
		// Walks forward, wrapping to 0 past MAX_TTL, until an unsettled hop is found
		int i = currentTtl + 1;
		while (true) {
			if (i > MAX_TTL) {
				i = 0;
			}
			// The arguments map onto isSettled in order: probesPerHop is the failure limit,
			// retryLimit is the per-host reply minimum, and hopTimeout is the time per reply.
			if (!hops.isHopSettled(i, queriesPerHop,
					probesPerHop, replyTimeout, retryLimit, hopTimeout,
					isLookupEnabled())) {
				return i;
			}
			if (i == currentTtl) {
				return -1;
			}
			i++;
		}
	}

	/**
	 * Returns settled hops and hops walked from ttl 0, the pair that phase two divides to compute
	 * progress.
	 */
	private int[] getProbeCounts() {
		return hops.countHopsMatching(queriesPerHop, probesPerHop,
				replyTimeout, retryLimit, hopTimeout, isLookupEnabled());
	}

	private boolean isFinished() {
		return hops.allSettled(queriesPerHop, probesPerHop,
				replyTimeout, retryLimit, hopTimeout, isLookupEnabled());
	}

	public void onReply(PingReply reply) {
		hops.recordReply(reply);
	}

	/**
	 * The send is counted before the request is queued, so isSettled sees the quota fill before
	 * any reply returns. Port example: basePort 7 and probeId 12 give 7012.
	 */
	private void sendProbe(int ttl, int probeId) {
		hops.recordSend(ttl);
		int port = (1000 * (basePort & 0xFFFF)) + probeId;
		PingRequest request = new PingRequest(this, resolvedAddress, ttl,
				packetLength, (int) overallTimeout, port);
		request.sendTime = System.currentTimeMillis();
		RouteTest.getThreadPool().addRequest(request);
	}

	public String getResolvedAddress() {
		return resolvedAddress;
	}

	public String getResolvedName() {
		return resolvedName;
	}

	public String getTarget() {
		return target;
	}

	public boolean isLookupEnabled() {
		return lookupEnabled;
	}

	public short getStatus() {
		return status;
	}

	private void logError(String code) {
		reportError(code);
	}

	private void reportError(String code) {
	}

	/**
	 * Builds address, name and count followed by one field per hop, all comma-separated, with "-"
	 * for a null hop. The count comes from countProbes with the same aggregated flag.
	 */
	public String formatResult(TraceRouteHop[] pradPath, boolean aggregated) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getResolvedAddress() + ",");
		buffer.append(getResolvedName() + ",");
		buffer.append(countProbes(pradPath, aggregated));
		for (int i = 0; pradPath != null && i < pradPath.length; i++) {
			buffer.append("," + (pradPath[i] == null ? "-" : pradPath[i].format(aggregated)));
		}
		return buffer.toString();
	}

	public static String formatEmptyResult(TraceRouteHop[] pradPath,
			boolean aggregated) {
		StringBuffer buffer = new StringBuffer();
		return buffer.toString();
	}

	/**
	 * An entry without a dash must equal the address as a string. An entry written start-end
	 * matches when the numeric value of the address lies between both ends, inclusive. A null or
	 * empty list matches nothing, so with checkRange set every target then gets RANGE_STATUS.
	 */
	private boolean matchesRange(String addr) {
		if (secureRanges == null || secureRanges.length == 0) {
			return false;
		}
		long addrValue = IP.toLong(addr);
		for (int i = 0; i < secureRanges.length; i++) {
			String range = secureRanges[i];
			int pos = range.indexOf("-");
			if (pos == -1) {
				if (range.equals(addr)) {
					return true;
				}
			} else {
				String start = range.substring(0, pos);
				String end = range.substring(pos + 1);
				long startValue = IP.toLong(start);
				long endValue = IP.toLong(end);
				if (addrValue >= startValue && addrValue <= endValue) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unaggregated, the result is the number of hops. Aggregated, each hop adds its node count,
	 * and a null or empty hop counts as 1; e.g. hops with 2, 0 and 1 nodes give 4.
	 */
	public static int countProbes(TraceRouteHop[] pradPath, boolean aggregated) {
		if (!aggregated) {
			return (pradPath == null ? 0 : pradPath.length);
		}
		int count = 0;
		for (int i = 0; pradPath != null && i < pradPath.length; i++) {
			int cPopulation = pradPath[i] == null ? 0 : pradPath[i].getNodeCount();
			count += cPopulation == 0 ? 1 : cPopulation;
		}
		return count;
	}

	private static int estimateProgress(int done, int todo, int cPartialWork,
			int cTotalWork) {
		if (cTotalWork == 0) {
			return done;
		}
		int proposedProgress = done + todo * (cPartialWork) / cTotalWork;
		if (proposedProgress < 0) {
			return proposedProgress;
		} else {
			return proposedProgress >= 100 ? 99 : proposedProgress;
		}
	}

	/**
	 * Maps a status to its short code; -1 and any unlisted value give an empty string.
	 */
	public static String getErrorCode(int status) {
		if (status == SECURE_STATUS) {
			return ERR_SECURE_CODE;
		} else if (status == RANGE_STATUS) {
			return ERR_RANGE_CODE;
		} else if (status == LOCAL_STATUS) {
			return ERR_LOCAL_CODE;
		} else if (status == DNS_STATUS) {
			return ERR_DNS_CODE;
		}
		return "";
	}

	/**
	 * Same mapping as getErrorCode, but as a message naming the resolved address, or the raw
	 * target when DNS failed.
	 */
	public static String describeStatus(TraceRoute route) {
		short status = route.getStatus();
		if (status == SECURE_STATUS) {
			return "Trace IP within secure IP list '"
					+ route.getResolvedAddress() + "'";
		} else if (status == RANGE_STATUS) {
			return "Trace IP outside allowed range '"
					+ route.getResolvedAddress() + "'";
		} else if (status == LOCAL_STATUS) {
			return "Trace IP was local '" + route.getResolvedAddress() + "'";
		} else if (status == DNS_STATUS) {
			return "DNS Lookup failed '" + route.target + "'";
		}
		return "";
	}
}
