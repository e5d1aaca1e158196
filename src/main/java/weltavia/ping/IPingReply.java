/*
 * Callback a ping request uses to deliver a reply together with that request's id.
 */
package weltavia.ping;

public
interface
  IPingReply
{
  public
  void
    onPingReply(
    PingReply reply,
    long a_id
    );
}
