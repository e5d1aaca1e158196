/*
 * Holds the outcome of one ping: address, host, round-trip milliseconds, TTL, and the result, id,
 * sequence, hop and packet-type codes. A reply is built either from a request plus measured
 * values, or by parsing a comma-separated key=value line in which each pair goes through
 * processKeyValue. Integer fields start at -1 to mark them unset. Static helpers turn result codes
 * into text, and toResultString turns the result code and latency into a query-string fragment
 * that PingTest forwards.
 */
package weltavia.ping;

import java.util.Date;
import java.util.StringTokenizer;

public
class
  PingReply
{
  /**
   * Result codes carried in m_res; 0 means success, and only the five codes handled in
   * describeError have descriptions.
   */
  public static final int RES_NO_ERROR            = 0;
  public static final int RES_NET_UNREACHABLE     = 11002;
  public static final int RES_HOST_UNREACHABLE    = 11003;
  public static final int RES_PROTO_UNREACHABLE   = 11004;
  public static final int RES_PORT_UNREACHABLE    = 11005;
  public static final int RES_CODE_11010          = 11010;
  public static final int RES_LOOSE_SOURCE_ROUTE  = 11012;
  public static final int RES_CODE_11013          = 11013;
  public static final int RES_CODE_11030          = 11030;

  /**
   * Every int field defaults to -1, so any value a constructor or parsed line does not set reads
   * back as -1.
   */
  private PingRequest m_request         = null;
  private int         m_index           = -1;
  private String      m_ip              = null;
  String m_host     = null;
  private int         m_ms              = -1;
  private int         m_ttl             = -1;
  private int         m_id              = -1;
  private int         m_hop             = -1;
  private int         m_res             = -1;
  private int         m_seq             = -1;
  private int         m_ptype           = -1;
  long                m_sentTime        = 0;

  /**
   * Only request, index, ip, host, ms and ttl are set here; res stays -1, so toResultString
   * reports loss=100 for a reply built this way.
   */
  public
  PingReply(
    PingRequest reqOrig ,
    int inx              ,
    String ip                     ,
    String host                   ,
    int ms                        ,
    int ttl
    )
  {
    m_request = reqOrig;
    m_index = inx;
    m_ip = ip;
    m_host = host;
    m_ms = ms;
    m_ttl  = ttl;
  }

  public static
  void
    log(
    String strMsg
  )
  {
    // Prefixes the message with the GMT time, the tag "RTA" and the current thread name, then
    // prints it to standard output.
    System.out.println( (new Date()).toGMTString() + ":RTA:(" + Thread.currentThread().getName() + ") " + strMsg );
  }

  /**
    *   parses a comma separated list of key=value pairs
  */
  public
  PingReply(
    String strData
    )
  {
    // Splits on commas, then on "=": for example "id=5,seq=2,ms=12.7" sets m_id 5, m_seq 2 and
    // m_ms 12.
    StringTokenizer ColToks = new StringTokenizer( strData, "," );
    int nColPos       = 0;
    String strKey    = null;
    String strValue  = null;

    while( ColToks.hasMoreTokens() )
    {
      String strCol = ColToks.nextToken();

      StringTokenizer NowToks = new StringTokenizer( strCol, "=" );

      // A piece that does not split into exactly two tokens, such as "ms" or "a=b=c", is skipped
      // without logging; StringTokenizer drops empty tokens, so "ms=" is skipped as well.
      if( NowToks.countTokens() == 2 )
      {
        strKey   = NowToks.nextToken();
        strValue = NowToks.nextToken();

        // processKeyValue returns true on failure; the whole input line is then logged so the bad
        // pair can be traced.
        if( processKeyValue( strKey, strValue ) )
        {
          log( "PingReply.processKeyValue() line=" + strData );
        }
      }
    }
  }

  public int getIndex() { return m_index; }
  public int getHop() { return m_hop; }
  public int getId() { return m_id; }
  public int getPtype() { return m_ptype; }
  public int getSeq() { return m_seq; }
  public void setId(int id) { m_id = id; }
  public String getIp() { return m_ip; }
  public int getMs() { return m_ms; }
  public long getSentTime() { return m_sentTime; }
  public PingRequest getRequest() { return m_request;  }
  public void setRequest( PingRequest req) { m_request = req; }
  public int getRes() { return m_res;  }
  public int getTtl() { return m_ttl;  }

  public static
  boolean
    isKnownError(
    int res
    )
  {
    // Known means describeError has text for the code: 11003 gives true, while 11010, 11013 and
    // 11030 give false.
    if( describeError( res ) != null ) { return true; }

    return false;
  }

  /**
    *   description of pingres response
  */
  public static
  String
    describeError(
    int res
    )
  {
    // Returns null for RES_NO_ERROR and for any code not listed here.
    if( res == RES_NET_UNREACHABLE     ) return "The destination network is unreachable";
    if( res == RES_HOST_UNREACHABLE    ) return "The destination host is unreachable";
    if( res == RES_PROTO_UNREACHABLE   ) return "The destination protocol is unreachable";
    if( res == RES_PORT_UNREACHABLE    ) return "The destination port is unreachable";
    if( res == RES_LOOSE_SOURCE_ROUTE  ) return "The 'Loose Source Route' option is not supported";

    return null;
  }

  private
  boolean
    processKeyValue(
    String key,
    String value
    )
  {
    // Set to true for an unknown key or a value that fails to parse; when parsing fails, the
    // target field keeps its previous value.
    boolean failed = false;

    try
    {
      if( key.equals( "id") )
      {
        m_id = Integer.parseInt( value );
      }
      else if( key.equals( "seq") )
      {
        m_seq = Integer.parseInt( value );
      }
      else if( key.equals( "P id") )
      {
        // "P id" is accepted as a second spelling of "id" and writes the same field.
        m_id = Integer.parseInt( value );
      }
      else if( key.equals( "hop") )
      {
        m_hop = Integer.parseInt( value );
      }
      else if( key.equals( "res") )
      {
        m_res = Integer.parseInt( value );
      }
      else if( key.equals( "ip") )
      {
        m_ip = value;
      }
      else if( key.equals( "host" ) )
      {
        m_host = value;
      }
      else if( key.equals( "ms" ) )
      {
        // The value is parsed as a float and truncated toward zero, so "12.9" becomes 12.
        m_ms = (int)Float.parseFloat( value );
      }
      else if( key.equals( "ttl" ) )
      {
        m_ttl = Integer.parseInt( value );
      }
      else if( key.equals( "ptyp" ) )
      {
        m_ptype = Integer.parseInt( value );
      }
      else
      {
        log( "PingReply.processKeyValue() unknown key '" + key + "' value '" + value + "'" );
        failed = true;
      }
    }
    catch( Exception ex )
    {
      log( "PingReply.processKeyValue() exception:" + ex.getMessage() );
      failed = true;
    }
    return failed;
  }

  public String toResultString()
  {
    // Any non-zero result, including the unset -1, counts as full loss: res 0 with 12 ms gives
    // "&ttype=0&loss=0&ms=12".
    final String valToQos = m_res == RES_NO_ERROR ? "0" : "100";

    return "&ttype=0"
         + "&loss=" + valToQos
         + "&ms=" + m_ms;
  }
}
