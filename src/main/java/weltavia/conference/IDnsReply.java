/*
 * Callback that DnsQuery.deliver uses to hand a query its reply.
 */
package weltavia.conference;

public interface IDnsReply {
	public void onReply(DnsQuery query, DnsReply reply);
}
