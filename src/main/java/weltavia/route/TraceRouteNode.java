/*
 * Tracks the replies seen for one traceroute hop (reply count, minimum, maximum and
 * running-average RTT, time of the last reply) and turns them into one semicolon-separated report
 * line. Unless the host is the ellipsis placeholder, the constructor starts a background thread
 * that resolves the host's name through IPToName and stores it in hostName.
 */
package weltavia.route;

public class TraceRouteNode implements Runnable {

  private final static boolean debug = false;

  /**
   * Cap in milliseconds on how long waitForResults keeps polling.
   */
  private final static int timeoutMillis = 30*1000;

  private int replyCount = 0;
  /**
   * Fields set to -1 mean "no value yet"; the update helpers treat -1 as unset.
   */
  private int hop = -1;
  private int maxRtt = -1;
  private int minRtt = -1;
  private float avgRtt = -1;

  private long lastReplyTime = -1;

  private String host = null;
  private String hostName = null;

  public TraceRouteNode(String host, int hop) {
    this.host = host;
    this.hop = hop;
    // The ellipsis placeholder gets no lookup thread, so its hostName stays null and is reported
    // as "-".
    if (TraceRouteHop.ELLIPSIS_HOST.equals(host)==false) {
      new Thread(this, "route-traceroutenode-lookup"+hashCode()).start();
    }
  }

  public void run() {
    try {
      waitForResults();
    } catch (Exception e) {
    }
  }

  /** Records that a reply has been received, and updates the statistics.
   * @return always <code>true</code>. */
  public boolean recordReply(PingReply reply) {
    lastReplyTime = System.currentTimeMillis();
    ++replyCount;
    // replyCount must already be incremented here, because updateAverage divides by it.
    updateAverage(reply.getRtt());
    updateMax(reply.getRtt());
    updateMin(reply.getRtt());

    return true;
  }

  /**
   * With no reply yet, lastReplyTime is -1, so only the count test can pass; for example, minimum
   * 3 with 2 replies waits until maxTimeSinceLast ms have passed since the last reply.
   */
  public boolean hasEnough(int minimum, long maxTimeSinceLast) {
    if ((getReplyCount() >= minimum)
      ||
      ((lastReplyTime != -1)
        && ((System.currentTimeMillis() - getLastReplyTime())) > maxTimeSinceLast)) {
      return true;
    } else {
      return false;
    }
  }

  public float getAvgRtt() {
    return avgRtt;
  }

  public int getMaxRtt() {
    return maxRtt;
  }

  public int getMinRtt() {
    return minRtt;
  }

  public int getReplyCount() {
    return replyCount;
  }

  public long getLastReplyTime() {
    return lastReplyTime;
  }

  public int getHop() {
    return hop;
  }

  public String getHost() {
    return host;
  }

  public String getHostName() {
    return hostName;
  }

  public String getComment() {
    return null;
  }


  private void updateAverage(int rtt) {
    if (avgRtt == -1) {
      avgRtt = rtt;
    }
    // Running mean, for example RTTs 10 then 20: the first reply gives (10*0+10)/1=10, and the
    // second gives (10*1+20)/2=15.
    avgRtt = ((avgRtt*(replyCount-1)) + rtt) / replyCount;
  }

  private void updateMin(int rtt) {
    if (minRtt == -1) {
      minRtt = rtt;
    }
    if (rtt < minRtt) {
      minRtt = rtt;
    }
  }
  private void updateMax(int rtt) {
    if (maxRtt == -1) {
      maxRtt = rtt;
    }
    if (rtt > maxRtt) {
      maxRtt = rtt;
    }
  }

  private void waitForResults() {
    resolveName();
    isFinished();
    long start = System.currentTimeMillis();
    // Polls every 100 ms until both checks return true or the timeout has passed.
    while (!(resolveName() && isFinished())
           &&
           ((System.currentTimeMillis()-start) < timeoutMillis)) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
  }

  private boolean resolveName() {
    hostName = IPToName.lookupName(getHost());
    return true;
  }

  private boolean isFinished() {
    return true;
  }

  public String toReportLine(int nodePercent, int lossPercent) {
    String locationStr = null;
    String hostStr = sanitizeField(getHost());
    String hostNameStr = sanitizeField(getHostName());
    String commentStr = sanitizeField(getComment());

    // Ten fields in order: hop, host, avg, min, max, node percent, loss percent, host name,
    // comment, location.
    StringBuffer line = new StringBuffer(""+getHop());
    line.append(";").append(hostStr)
        .append(";").append((int)getAvgRtt())
        .append(";").append(getMinRtt())
        .append(";").append(getMaxRtt())
        .append(";").append(nodePercent)
        .append(";").append(lossPercent)
        .append(";").append(hostNameStr)
        .append(";").append(commentStr)
        .append(";").append((locationStr==null)?"-":locationStr);

    return line.toString();
  }

  private static String sanitizeField(String field) {
    // Null and the literal "null" both become "-"; commas and semicolons become spaces so the line
    // keeps its ten fields.
    if ("null".equals(field)) {
      return "-";
    } else {
      return (field == null) ?
                "-"
                :
                field.replace(',', ' ').replace(';', ' ');
    }
  }
}
