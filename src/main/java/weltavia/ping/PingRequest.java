/*
 * Describes one outgoing ping: the target address and host, TTL, payload size, timeout, protocol
 * type, port and a numeric id, plus the listener that is told about the reply. The constructor
 * stores these values and then builds the payload text, which clamps the size. Header and buffer
 * byte arrays are sized from those values for whoever sends the packet. notifyListener passes a
 * reply back to the listener with this request's id. Static helpers map protocol names to codes
 * and back.
 */
package weltavia.ping;

import java.util.Date;

import myspeedserver.rta.IP;

public
class
  PingRequest
{

  private String m_ip       = null;
  private String m_host     = null;
  private int    m_ttl;
  private int    m_size;
  private int    m_timeout;
  /**
   * m_code and m_flag are written into the header by buildHeader and change only through
   * setPayload.
   */
  private int    m_code     = 0;
  private String m_data     = "";
  private boolean m_flag      = false;
  private int    m_type;
  private int    m_port;
  private long   m_id       = 0;
  private IPingReply m_listener = null;
  private String m_source   = null;
  /**
   * Public so the sender can stamp the send time directly; toString shows qtime only when
   * m_sentTime is non-zero.
   */
  public  long         m_timestamp  = 0;
  public  long         m_sentTime   = 0;

  /**
   * A protocol's code is its index plus one: UDP 1, ICMP 2, TCP 3.
   */
  public static String[] PROTOCOL_NAMES = { "UDP", "ICMP", "TCP" };

  public static
  void
    log(
    String strMsg
  )
  {
    System.out.println( (new Date()).toGMTString() + ":RTA:(" + Thread.currentThread().getName() + ") " + strMsg );
  }

  public
  PingRequest(
    IPingReply parent,
    String ip,
    String host,
    int ttl,
    int size,
    int timeout,
    long    reqId,
    int     type,
    int     port
    )
  {
    m_listener  = parent;
    m_ip      = ip;
    m_host    = host;
    m_ttl     = ttl;
    m_size    = size;
    m_timeout = timeout;

    m_id = reqId;
    m_type = type;
    m_port = port;

    // Runs last because buildData clamps m_size, so getSize returns the clamped value rather than
    // the size that was passed in.
    m_data = buildData();
  }

  public
  String getData() { return m_data; }

  public
  long getId() {
    return m_id;
  }

  public
  String getIp() {
    return m_ip;
  }

  public
  String getHost() {
    return m_host;
  }

  public
  IPingReply getListener() {
    return m_listener;
  }

  public int getPort()
  {
    return m_port;
  }

  public
  int getType() {
    return m_type;
  }

  public
  int getSize() {
    return m_size;
  }

  public
  int getTimeout() {
    return m_timeout;
  }

  public
  int getTtl() {
    return m_ttl;
  }

  public int getReorderedIp()
  {
    return IP.reorder( (int)IP.toNum( m_ip ) );
  }

  public
  String buildData()
  {
    StringBuffer sbBuff = new StringBuffer();
    char[] chDataSrc = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ")).toCharArray();

    // Clamps the size to 4..512 and stores it back; 1000 becomes 512 and 0 becomes 4.
    m_size = Math.max( 4, Math.min( m_size, 512 ) );

    // Repeats the alphabet cyclically; a size of 105 gives four full A-Z runs followed by "A".
    for( int i = 0; i < m_size; i++ )
    {
      sbBuff.append( chDataSrc[i % chDataSrc.length] );
    }

    return sbBuff.toString();
  }

  public
  byte[] buildHeader()
  {
    // 48 bytes in all; only the first four are set, and the rest stay zero.
    byte[] header = new byte[ 12 * 4 ];

    // The TTL is cast to a byte, so only its low 8 bits are kept; the default of 64 fits.
    header[0] = (byte)m_ttl;
    header[1] = (byte)m_code;
    // The flag is encoded as the value 2 when true and 0 when false.
    header[2] = (byte)( m_flag ? 2 : 0 );
    header[3] = 0;

    return header;
  }

  public
  byte[] buildBuffer()
  {
    // payload size plus 256 spare bytes
    return new byte[m_size + 16 * 16];
  }

  public
  void
    notifyListener(
    PingReply reply
    )
  {
    if( m_listener != null )
    {
      try
      {
        // The listener is called only when no security manager is installed; otherwise the reply
        // is dropped without any log.
        if( System.getSecurityManager() == null )
        {
          m_listener.onPingReply( reply, m_id );
        }
      }
      catch( Exception e )
      {
        // Exceptions thrown by the listener are caught and logged here, so they never reach the
        // caller.
        log( "PingRequest.notifyParent() "
             + (m_ip != null ? ( "for " + m_ip ) : "")
             + (reply == null ? " reply=null" : (" reply =>" + reply.toString()))
             + "<= exception: " + e.getMessage() );
      }
    }
  }

  public static
  int
    protocolFromName(
    String name
  )
  {
    // Unknown names fall back to 2 (ICMP); a null name would throw from equalsIgnoreCase.
    int res = 2;

    for( int i = 0; i < PROTOCOL_NAMES.length; i++ )
    {
      if( name.equalsIgnoreCase( PROTOCOL_NAMES[i] ) )
      {
        // Matching ignores case, so "tcp" gives 3.
        res = i + 1;
        break;
      }
    }

    return res;
  }

  public static
  String
    protocolName(
    int code
  )
  {
    String res = "";

    // Only codes 1 and 3 are mapped explicitly; every other code, including 0, is shown as ICMP.
    switch( code )
    {
      case 1:
        res = PROTOCOL_NAMES[0];
        break;
      case 3:
        res = PROTOCOL_NAMES[2];
        break;
      default:
        res = PROTOCOL_NAMES[1];
    }

    return res;
  }

  public
  void
    setData(
    String data
    )
  {
    m_data = data;
  }

  /**
   * Replaces the payload text without changing m_size, so the payload length and the buffer size
   * can differ afterwards.
   */
  public
  void
    setPayload(
    String data,
    int code,
    boolean flag
    )
  {
    m_data = data;
    m_code = code;
    m_flag = flag;
  }

  public
  void
    setPort(
    int port
    )
  {
    m_port = port;
  }

  public
  void
    setType(
    int type
    )
  {
    m_type = type;
  }

  @Override
  public
  String
    toString()
  {
    String resString = "ttype=0"
                        + ",id=" + getId()
                        + ",ip=" + getIp()
                        + ",host=" + getHost()
                        + ",ttl=" + getTtl()
                        + ",type=" + protocolName( getType() ).toLowerCase()
                        + ",size=" + getSize()
                        + ",to=" + getTimeout()
                        + (m_source != null ? ( ",src=" + m_source ) : "" )
                        + (m_sentTime != 0 ? ( ",qtime=" + (new Date( m_sentTime )).toGMTString() ) : "" )
                        ;

    return resString;
  }
}
