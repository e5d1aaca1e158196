/*
 * Keeps the hop table for one trace, indexed by ttl below MAX_HOPS, plus a separate hop that
 * gathers replies from the target itself. recordSend and recordReply update the table as probes
 * leave and replies return. They also track the nearest ttl that reached the target, a limit set
 * by terminal replies, and the highest ttl that got code 11013. getMaxProbeTtl combines these with
 * loop and trailing-failure detection into the ttl the prober should not pass. isHopSettled,
 * allSettled and countHopsMatching tell the prober which hops still need probes.
 */
package weltavia.route;

import java.util.Enumeration;

public class TraceRouteHops {

	private TraceRouteHop[] hops = new TraceRouteHop[TraceRoute.MAX_HOPS];

	/**
	 * The lowest ttl or hop distance that reached the target; MAX_HOPS until the target answers.
	 */
	private int targetTtl = TraceRoute.MAX_HOPS;

	private int maxTtlSent = 0;

	/**
	 * The lowest ttl that drew a terminal reply; it goes back to MAX_HOPS when a non-terminal
	 * reply arrives at or above it.
	 */
	private int limitTtl = TraceRoute.MAX_HOPS;

	/**
	 * The highest ttl that got code 11013; 0 if none has.
	 */
	private int lastDestTtl = 0;

	private String targetHost;

	private boolean anyReply = false;

	private boolean reachedTarget = false;

	private boolean lastNoRoute = false;

	private TraceRouteHop targetHop = null;

	private String skipList = null; // List of address that is not loop
									// detection.

	private int loopThreshold = -1;

	public TraceRouteHops(String targetHost, int loopThreshold, String skipList) {
		super();
		this.targetHost = targetHost;
		this.targetHop = new TraceRouteHop(targetHost);
		this.loopThreshold = loopThreshold;
		this.skipList = skipList;
		// Hop 0 exists from the start, so the walks from ttl 0 in allSettled and countHopsMatching
		// see at least one hop.
		getHop(0);
	}
	/**
	 * A ttl of MAX_HOPS or above still raises maxTtlSent but has no hop to count the send.
	 */
	public void recordSend(int ttl) {
		TraceRouteHop hop = getHop(ttl);
		if (ttl > maxTtlSent) {
			maxTtlSent = ttl;
		}
		if (hop != null) {
			hop.recordSend();
		}
	}

	/**
	 * A reply to a request beyond MAX_HOPS only updates the target hop or lastNoRoute. Otherwise,
	 * a terminal reply at ttl 9 lowers limitTtl to 9, and a later non-terminal reply at ttl 9 or
	 * higher lifts it back to MAX_HOPS. A reply from the target feeds both the target hop and the
	 * hop for its own ttl.
	 */
	public synchronized boolean recordReply(PingReply reply) {
		if (reply == null) {
			return false;
		}
		int sourceTtl = reply.getRequest().getTtl();
		if (reply.getRequest().getTtl() > TraceRoute.MAX_HOPS) {
			handleUnmatched(reply);
			return true;
		}
		if (reply.isTerminal()) {
			if (sourceTtl < limitTtl) {
				limitTtl = sourceTtl;
			}
		} else if (sourceTtl >= limitTtl) {
			limitTtl = TraceRoute.MAX_HOPS;
		}
		TraceRouteHop hop = getHop(reply.getRequest().getTtl());
		if (matchesTarget(reply)) {
			recordTargetReply(reply);
		}
		if (reply.getCode() == 11013 && sourceTtl >= lastDestTtl) {
			lastDestTtl = sourceTtl;
		}
		if (hop != null) {
			hop.recordReply(reply);
		}
		return true;
	}

	private void handleUnmatched(PingReply reply) {
		if (matchesTarget(reply)) {
			recordTargetReply(reply);
		} else {
			lastNoRoute = reply.getCode() == 11010;
		}
	}

	private TraceRouteHop getHop(int ttl) {
		return findHop(ttl, true);
	}

	/**
	 * ttl must not be negative. A ttl of MAX_HOPS or above yields null; with create set, a missing
	 * hop is added.
	 */
	private TraceRouteHop findHop(int ttl, boolean create) {
		if (ttl < hops.length) {
			TraceRouteHop hop = hops[ttl];
			if (hop == null && create) {
				hop = new TraceRouteHop(ttl);
				hops[ttl] = hop;
				return hop;
			}
			return hop;
		}
		return null;
	}

	/**
	 * Two hops count as a loop only when both have the same non-empty set of hosts. A host in
	 * skipList matches only when written in it as a whole entry with a trailing comma.
	 */
	private boolean isLoop(TraceRouteHop hop1, TraceRouteHop hop2) {
		if (hop1 == null || hop2 == null) {
			return false;
		}
		if (hop1.getNodeCount() == 0 || hop2.getNodeCount() == 0) {
			return false;
		}
		if (hop1.getNodeCount() != hop2.getNodeCount()) {
			return false;
		}
		Enumeration enu = hop1.getNodes();
		while (enu.hasMoreElements()) {
			String nodeHost = ((TraceRouteNode) enu.nextElement()).getHost();
			if (skipList != null
					&& ("," + skipList).indexOf("," + nodeHost + ",") != -1) {
				return false;
			}
			if (!hop2.containsHost(nodeHost)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares each pair of hops below the highest hop with a real reply. Returns the later ttl of
	 * the first matching pair found after loopThreshold earlier matches; e.g. with loopThreshold
	 * 1, the second matching pair decides, and at the default -1, the first match does. Returns -1
	 * when no loop is found.
	 */
	public int findLoopTtl() {
		int lastUnfinishedTtl = getLastUnfinishedTtl();
		int loopCount = 0;
		for (int i = 1; i < lastUnfinishedTtl; i++) {
			TraceRouteHop prevHop = this.hops[i];
			if (prevHop == null) {
				continue;
			}
			for (int j = i + 1; j < lastUnfinishedTtl; j++) {
				TraceRouteHop currHop = this.hops[j];
				if (currHop != null && isLoop(prevHop, currHop)) {
					if (loopCount >= loopThreshold) {
						return j;
					} else {
						loopCount++;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Searches only while the target has not been seen. Starting one ttl above the last code 11013
	 * reply, it walks upward and needs every hop to exist and to have been probed. A hop with only
	 * failed replies extends the run, a hop with no replies resets it, and any real reply ends the
	 * search with -1. Returns the ttl at which the run reaches minContiguousRuns.
	 */
	public int findTrailingTtl(int minContiguousRuns) {
		if (targetTtl < TraceRoute.MAX_HOPS) {
			return -1;
		}
		int ttl = lastDestTtl + 1;
		int runs = 0;
		TraceRouteHop hop = null;
		while (ttl < TraceRoute.MAX_HOPS) {
			hop = findHop(ttl, false);
			if (hop == null || hop.getSendCount() <= 0) {
				return -1;
			}
			if (hop.noneSent()) {
				if (runs != 0) {
					runs = 0;
				}
				ttl++;
				continue;
			}
			if (hop.hasEnoughFailures(1)) {
				runs++;
				if (runs >= minContiguousRuns) {
					return ttl;
				}
				ttl++;
				continue;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * A detected loop wins, then a run of 4 failed hops. Otherwise the limit is the least of
	 * MAX_HOPS, targetTtl, limitTtl + 2 and max(32, 2 * lastDestTtl + 5), where a lastDestTtl of 0
	 * counts as MAX_HOPS. Example: lastDestTtl 10 and targetTtl 12 give min(64, 12, 66, 32) = 12.
	 */
	public int getMaxProbeTtl() {
		int maxProbeTtl = TraceRoute.MAX_HOPS;
		int loopTtl = findLoopTtl();
		if (loopTtl != -1) {
			maxProbeTtl = loopTtl;
			return maxProbeTtl;
		}
		int trailTtl = findTrailingTtl(4);
		if (trailTtl != -1) {
			maxProbeTtl = trailTtl;
			return maxProbeTtl;
		}
		int destTtl = lastDestTtl == 0 ? TraceRoute.MAX_HOPS
				: lastDestTtl;
		maxProbeTtl = Math.min(maxProbeTtl, targetTtl);
		maxProbeTtl = Math.min(maxProbeTtl, limitTtl + 2);
		maxProbeTtl = Math.min(maxProbeTtl, Math.max(32, destTtl * 2 + 5));
		return maxProbeTtl;
	}

	/**
	 * Walks down from the highest ttl sent, creating any missing hop on the way. It counts hops
	 * with at least failuresAllowed replies, all failed, and returns true once count of them are
	 * met. A hop with no replies is skipped before the run starts but returns false after it; any
	 * hop with a real reply returns false.
	 */
	public boolean hasConsecutiveReplies(int count, int failuresAllowed) {
		int ttl = getMaxTtlSent();
		int contiguousRuns = 0;
		TraceRouteHop hop = null;
		while (ttl > 0) {
			hop = getHop(ttl);
			if (hop == null) {
				ttl--;
				continue;
			}
			if (hop.noneSent()) {
				if (contiguousRuns != 0) {
					return false;
				}
				ttl--;
				continue;
			}
			if (hop.hasEnoughFailures(failuresAllowed)) {
				contiguousRuns++;
				if (contiguousRuns >= count) {
					return true;
				}
				ttl--;
				continue;
			}
			return false;
		}
		return false;
	}

	private boolean matchesTarget(PingReply reply) {
		if (targetHost == null) {
			return false;
		}
		return targetHost.equals(reply.getAddress());
	}

	/**
	 * reachedTarget marks only replies to probes within MAX_HOPS. targetTtl falls to the smaller
	 * of a non-negative hop distance and the request ttl.
	 */
	private boolean recordTargetReply(PingReply reply) {
		if (matchesTarget(reply)) {
			anyReply = true;
			targetHop.recordReply(reply);
			if (reply.getRequest().getTtl() <= TraceRoute.MAX_HOPS) {
				reachedTarget = true;
			}
			if (reply.getHopDistance() >= 0 && reply.getHopDistance() < targetTtl) {
				targetTtl = reply.getHopDistance();
			}
			if (reply.getRequest().getTtl() < targetTtl) {
				targetTtl = reply.getRequest().getTtl();
			}
			return true;
		}
		return false;
	}

	/**
	 * Walks contiguous hops from ttl 0 up to the first missing one, so hops after a gap are
	 * neither counted nor walked. The walked count is at least 1 so it can serve as a divisor.
	 */
	public int[] countHopsMatching(int cQuotaPerHop, int cFailuresAllowed,
			long cSmallestSample, int cMinRepliesPerHost, long cMinTimePerReply,
			boolean considerReplies) {
		int count = 0;
		int hopCount = 0;
		TraceRouteHop thisHop = null;
		int ttl = 0;
		while ((thisHop = findHop(ttl, false)) != null) {
			if (thisHop.isSettled(cQuotaPerHop, cFailuresAllowed,
					cSmallestSample, cMinRepliesPerHost, cMinTimePerReply,
					considerReplies)) {
				count++;
			}
			ttl++;
		}
		int limit = ttl;
		if (limit == 0) {
			limit = 1;
		}
		return new int[] { count, limit };
	}

	/**
	 * Uses the same contiguous walk, so a hop after a gap is not checked.
	 */
	public boolean allSettled(int cQuotaPerHop, int cFailuresAllowed,
			long cSmallestSample, int cMinRepliesPerHost, long cMinTimePerReply,
			boolean considerReplies) {
		TraceRouteHop thisHop = null;
		int ttl = 0;
		while ((thisHop = findHop(ttl, false)) != null) {
			if (!thisHop.isSettled(cQuotaPerHop, cFailuresAllowed,
					cSmallestSample, cMinRepliesPerHost, cMinTimePerReply,
					considerReplies)) {
				return false;
			}
			ttl++;
		}
		return true;
	}

	/**
	 * The highest ttl with at least one non-failed reply; -1 if there is none.
	 */
	public int getLastUnfinishedTtl() {
		for (int i = hops.length - 1; i >= 0; i--) {
			if (hops[i] != null && !hops[i].allFailed()) {
				return i;
			}
		}
		return -1;
	}

	public int getMaxTtlSent() {
		return maxTtlSent;
	}

	/**
	 * A missing hop counts as unsettled, which lets findNextHopFrom return ttls not yet probed.
	 */
	public boolean isHopSettled(int ttl, int cQuotaPerHop, int cFailuresAllowed,
			long cSmallestSample, int cMinRepliesPerHost, long cMinTimePerReply,
			boolean considerReplies) {
		TraceRouteHop hop = findHop(ttl, false);
		if (hop == null) {
			return false;
		}
		return hop.isSettled(cQuotaPerHop, cFailuresAllowed,
				cSmallestSample, cMinRepliesPerHost, cMinTimePerReply,
				considerReplies);
	}

	public boolean isLastNoRoute() {
		return lastNoRoute;
	}

	public boolean isAnyReply() {
		return anyReply;
	}

	public boolean isReachedTarget() {
		return reachedTarget;
	}

	public int getTargetTtl() {
		return targetTtl;
	}

	public TraceRouteHop getTargetHop() {
		return targetHop;
	}

	public TraceRouteHop[] getHops() {
		return hops;
	}
}
