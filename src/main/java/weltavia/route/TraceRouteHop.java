/*
 * Collects the probes and replies for one ttl. recordSend counts probes; recordReply counts
 * replies and files each reply that carries an address under a node for that host, kept in a
 * Hashtable keyed by host. isSettled combines these counts to tell the prober when a hop needs no
 * more probes, and format turns the best node, or every node, into report text. The string
 * constructor builds the target hop, or a placeholder with ttl 999 for the ellipsis host; either
 * way it already holds a node for its host.
 */
package weltavia.route;

import java.util.Enumeration;
import java.util.Hashtable;

public class TraceRouteHop {

	private static final boolean DEBUG = false;

	public static final String ELLIPSIS_HOST = "...";

	public static final int UNKNOWN_TTL = -3;

	/**
	 * Replies received, failed ones included.
	 */
	private int sent = 0;

	/**
	 * Replies with code 11010, or with no address.
	 */
	private int failed = 0;

	/**
	 * Probes sent to this ttl.
	 */
	private int sendCount = 0;

	private int ttl = -1;

	private boolean targetHop = false;

	private Hashtable nodes = new Hashtable();

	public TraceRouteHop(int ttl) {
		super();
		this.ttl = ttl;
	}

	public TraceRouteHop(String targetHost) {
		ttl = 1000;
		this.targetHop = true;
		if (ELLIPSIS_HOST.equals(targetHost)) {
			ttl = 999;
		}
		getOrCreateNode(targetHost);
	}

	public void recordSend() {
		sendCount++;
	}

	/**
	 * Only a reply with an address creates or updates a node, which takes this hop's ttl; other
	 * replies add to failed.
	 */
	public synchronized void recordReply(PingReply reply) {
		sent++;
		if (reply.getCode() == 11010) {
			failed++;
		} else if (!hasTarget(reply)) {
			failed++;
		} else {
			TraceRouteNode node = getOrCreateNode(reply.getAddress());
			node.recordReply(reply);
		}
	}

	private TraceRouteNode getOrCreateNode(String host) {
		return findNode(host, true);
	}

	private TraceRouteNode findNode(String host, boolean create) {
		TraceRouteNode node = null;
		node = (TraceRouteNode) nodes.get(host);
		if (node == null && create) {
			node = new TraceRouteNode(host, getTtl());
			nodes.put(host, node);
		}
		return node;
	}

	/**
	 * A hop is not settled until cQuotaPerHop probes have been sent. After that it is settled if
	 * its replies all failed and number at least failuresAllowed, or if considerReplies is false.
	 * Otherwise every node must pass hasEnough with minRepliesPerHost and minTimePerReply, unless
	 * minRepliesPerHost is -1; a hop with no nodes settles.
	 */
	public boolean isSettled(int cQuotaPerHop, int failuresAllowed,
			long smallestSample, int minRepliesPerHost, long minTimePerReply,
			boolean considerReplies) {
		if (cQuotaPerHop > getSendCount()) {
			return false;
		}
		if (hasEnoughFailures(failuresAllowed)) {
			return true;
		}
		if (!considerReplies) {
			return true;
		}
		if (minRepliesPerHost != -1) {
			Enumeration pEn = nodes.elements();
			while (pEn.hasMoreElements()) {
				TraceRouteNode node = (TraceRouteNode) pEn.nextElement();
				if (!node
						.hasEnough(minRepliesPerHost, minTimePerReply)) {
					return false;
				}
			}
		}
		return true;
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public Enumeration getNodes() {
		return nodes.elements();
	}

	private boolean hasTarget(PingReply reply) {
		if (reply.getAddress() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both conditions are needed: limit 2 with 3 replies, all failed, gives true, but 3 replies
	 * with 2 failed gives false. A limit of 0 makes a hop with no replies count.
	 */
	public boolean hasEnoughFailures(int limit) {
		if (failed >= limit) {
			if (failed == sent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also true when no reply has arrived, since both counts are then 0.
	 */
	public boolean allFailed() {
		if (sent == failed) {
			return true;
		}
		return false;
	}

	public boolean noneSent() {
		if (sent == 0) {
			return true;
		}
		return false;
	}

	public boolean containsHost(String host) {
		TraceRouteNode node = findNode(host, false);
		if (node != null) {
			return true;
		}
		return false;
	}

	/**
	 * The node with the highest reply count wins. On a tie, the first node in Hashtable order,
	 * which is unspecified, is kept. Returns null when there are no nodes.
	 */
	public TraceRouteNode getBestNode() {
		int highCount = -1;
		TraceRouteNode bestNode = null;
		Enumeration pEn = nodes.elements();
		while (pEn.hasMoreElements()) {
			TraceRouteNode node = (TraceRouteNode) pEn.nextElement();
			if (highCount == -1) {
				bestNode = node;
				highCount = node.getReplyCount();
				continue;
			}
			if (highCount < node.getReplyCount()) {
				bestNode = node;
				highCount = node.getReplyCount();
			}
		}
		return bestNode;
	}

	/**
	 * With deep set, takes the largest max RTT over all nodes; otherwise takes the best node's max
	 * RTT. Returns -1 when there are no nodes.
	 */
	public int getMaxNodeValue(boolean deep) {
		if (deep) {
			Enumeration rpEn = getNodes();
			int max = -1;
			while (rpEn.hasMoreElements()) {
				TraceRouteNode node = (TraceRouteNode) rpEn.nextElement();
				if (node.getMaxRtt() > max) {
					max = node.getMaxRtt();
				}
			}
			return max;
		} else {
			TraceRouteNode node = null;
			if ((node = getBestNode()) != null) {
				return node.getMaxRtt();
			}
			return -1;
		}
	}

	/**
	 * Mirrors getMaxNodeValue using the smallest min RTT; -1 when there are no nodes.
	 */
	public int getMinNodeValue(boolean deep) {
		if (deep) {
			Enumeration rpEn = getNodes();
			int min = -1;
			while (rpEn.hasMoreElements()) {
				TraceRouteNode node = (TraceRouteNode) rpEn.nextElement();
				if (min == -1 || node.getMinRtt() < min) {
					min = node.getMinRtt();
				}
			}
			return min;
		} else {
			TraceRouteNode node = null;
			if ((node = getBestNode()) != null) {
				return node.getMinRtt();
			}
			return -1;
		}
	}

	/**
	 * Returns this node's share of the non-failed replies; e.g. 5 replies with 1 failed and 3
	 * going to the node give 75. Returns -1 when the hop has one node or none, or no non-failed
	 * replies.
	 */
	public int getNodePercent(TraceRouteNode node) {
		if (getNodeCount() <= 1) {
			return -1;
		}
		int nodeReplyCount = node.getReplyCount();
		int probeCount = (getSent() - getFailed());
		if (probeCount == 0) {
			return -1;
		}
		return 100 * nodeReplyCount / probeCount;
	}

	public int getFailed() {
		return failed;
	}

	public int getSent() {
		return sent;
	}

	/**
	 * Divides failed replies by probes sent, so a probe that got no reply adds nothing to the
	 * loss; e.g. 4 probes with 1 failed reply give 25.
	 */
	public int getLossPercent() {
		if (sendCount == 0) {
			return 0;
		}
		return 100 * failed / sendCount;
	}

	public int getTtl() {
		return ttl;
	}

	public boolean isTargetHop() {
		return this.targetHop;
	}

	public int getSendCount() {
		return sendCount;
	}

	public String toString() {
		return format(false);
	}

	/**
	 * With no node, writes a placeholder of ten semicolon-separated fields starting with the ttl
	 * and showing 100 loss. With deep set, writes one report line per node, comma-separated, each
	 * with its share; otherwise writes only the best node's line. Hops built as target or ellipsis
	 * pass 100 as the loss value.
	 */
	public String format(boolean deep) {
		StringBuffer buffer = new StringBuffer();
		TraceRouteNode node = getBestNode();
		if (node == null) {
			buffer.append(getTtl());
			buffer.append(";");
			buffer.append("?a");
			buffer.append(";");
			buffer.append("-1");
			buffer.append(";");
			buffer.append("-1");
			buffer.append(";");
			buffer.append("-1");
			buffer.append(";");
			buffer.append("-1");
			buffer.append(";");
			buffer.append("100");
			buffer.append(";");
			buffer.append("-");
			buffer.append(";");
			buffer.append("-");
			buffer.append(";");
			buffer.append("-");
		} else if (deep) {
			Enumeration pEn = nodes.elements();
			while (pEn.hasMoreElements()) {
				node = (TraceRouteNode) pEn.nextElement();
				buffer.append(node.toReportLine(getNodePercent(node),
						isTargetHop() ? 100 : getLossPercent()));
				if (pEn.hasMoreElements()) {
					buffer.append(",");
				}
			}
		} else {
			buffer.append(getBestNode().toReportLine(-1,
					isTargetHop() ? 100 : getLossPercent()));
		}
		return buffer.toString();
	}
}
