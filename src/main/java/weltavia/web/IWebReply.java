package weltavia.web;

/**
 * Receives the finished result of a WebRequest, together with the caller's id.
 */
public interface IWebReply
{
    /**
     * Notify the object that a reply from the web has been received.
     *
     * @param reply reply
     * @param id id 
     */
    public void replyReceived(WebReply reply, int id);
}
