/*
 * Delivers a reply to its query on a new thread the constructor starts, so the creator never waits
 * for delivery.
 */
package weltavia.conference;

public
class DnsNotify implements Runnable
{
    private DnsQuery query;
    private DnsReply reply;

    public DnsNotify(DnsQuery query, DnsReply reply)
    {
        this.query = query;
        this.reply = reply;
        (new Thread(this, "DnsNotify")).start();
    }// ctor.

    public void
    run()
    {
        query.deliver(reply);
    }// run()

}// class DnsNotify
