/*
 * Runs a conference-quality network test in up to four phases, each turned on by its own option: a
 * DNS SRV lookup that finds a SIP host, a timed SIP REGISTER against that host, up to three
 * concurrent UDP video streams measured for delay, jitter, loss and discards, and firewall port
 * probes run on their own threads. runTest measures RTT first and then runs the phases in order,
 * setting progress to 25, 50, 75 and 100. The DNS, SIP and stream phases each arm a MyTimer. When
 * it fires, its onTimer callback closes the DNS socket, stops the stream clients, clears valid and
 * marks every phase as timed out. Measurements stay in fields until getResults and
 * getDetailResults turn them into query-string fragments.
 */
package weltavia.conference;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.RTAPluginTest;
import weltavia.sip.SipTester;

/**
 * Implements IMyTimer so that each phase's MyTimer can call back into onTimer when the phase
 * overruns.
 */
public class ConferenceTest extends RTAPluginTest implements IMyTimer
{
  /**
   * Firewall items built from testPorts during the firewall phase; stays null until that phase has
   * run.
   */
  private ConferenceFirewallTestItem[] items;
  /**
   * Index of the firewall item whose thread was started most recently.
   */
  private int currentIndex;
  /**
   * Specs separated by '+', each in the form lowport/highport/protocol/percent/cookie.
   */
  private String testPorts;
  private int progress;
  /**
   * Per-probe firewall timeout as text; it is only parsed when it has at least two characters.
   */
  private String conferenceTimeout;
  /**
   * Cleared by stopTest; it is only checked before each firewall thread starts.
   */
  private boolean running;
  /**
   * The timeout flags are set together by onTimer; each phase resets only its own flag before it
   * starts.
   */
  private boolean dnsTimeout = false;
  private boolean sipTimeout = false;
  private boolean iptvTimeout = false;
  private boolean fwTimeout = false;
  /**
   * Round-trip time of the SRV query, never less than 1.
   */
  private long srvTimeMs;
  private String dnsHost;
  private String dnsService;
  private String dnsProto;
  private String dnsDomain;
  /**
   * Host and port from the best SRV answer; a null host means the SIP step is skipped.
   */
  private String sipHost = null;
  private String sipPort = null;
  private String sipUserId;
  private String sipPassId;
  private int videoPort1;
  private int videoPort2;
  private int videoPort3;
  private int bytes1;
  private int frameSize1;
  private int fps1;
  private int frames1;
  private int framesOmit1;
  private int lossWindow;
  private int discardThreshold;
  private int bytes2;
  private int frameSize2;
  private int fps2;
  private int frames2;
  private int framesOmit2;
  private int bytes3;
  private int frameSize3;
  private int fps3;
  private int frames3;
  private int framesOmit3;
  private boolean doDnsAndSip;
  private boolean doVid;
  private boolean doFw;
  /**
   * Kept as a field so that onTimer can close it, which ends a blocked receive.
   */
  private DatagramSocket dnsSocket = null;
  private DnsReply dnsReply = null;
  private MyTimer timer;
  /**
   * Set true before a timed phase and cleared by onTimer; queryDnsSrv checks it after its send and
   * after its receive.
   */
  private boolean valid;
  /**
   * Timer length and socket timeout used by the DNS and SIP steps.
   */
  private int timeoutMs = 4000;
  private int[] samples;
  private int rttCount;
  private int rttMin;
  private int rttMax;
  private int rttAvg;
  private float fps1Measured;
  private float fps2Measured;
  private float fps3Measured;
  private long baseLag1;
  private long baseLag2;
  private long baseLag3;
  /**
   * Stays -1 unless a REGISTER exchange completes.
   */
  private long registerTimeMs = -1;
  private double jitter1;
  private double avgDelay1;
  private double loss1;
  private double maxJitter1;
  private double discards1;
  private double jitter2;
  private double avgDelay2;
  private double loss2;
  private double maxJitter2;
  private double discards2;
  private double jitter3;
  private double avgDelay3;
  private double loss3;
  private double maxJitter3;
  private double discards3;
  private double distLoss1;
  private double distLoss2;
  private double distLoss3;
  /**
   * Per-packet arrays indexed by frame * packetsPerFrame + packet; a negative flag marks a lost
   * packet.
   */
  private long[] deltas1;
  private int[] recvFlags1;
  private long[] deltas2;
  private int[] recvFlags2;
  private long[] deltas3;
  private int[] recvFlags3;
  /**
   * Lag arrays; the first entry with a positive flag becomes a stream's base lag.
   */
  private long[] lags1;
  private long[] lags2;
  private long[] lags3;
  /**
   * Per-frame timestamps; -1 entries are skipped and the rest are divided by 1000 into one-second
   * buckets.
   */
  private long[] fpsSamples1;
  private long[] fpsSamples2;
  private long[] fpsSamples3;
  /**
   * frameSize / bytes with integer division, floored at 1; set in the stream phase before any
   * statistics are computed.
   */
  private int packetsPerFrame1;
  private int packetsPerFrame2;
  private int packetsPerFrame3;
  /**
   * Clients and threads for the three streams; onTimer stops and interrupts whichever of them
   * exist.
   */
  private IptvClient client1 = null;
  private IptvClient client2 = null;
  private IptvClient client3 = null;
  private Thread thread1 = null;
  private Thread thread2 = null;
  private Thread thread3 = null;
  /**
   * Elapsed time of each phase; sipElapsedMs becomes -1 when SIP fails.
   */
  private long dnsElapsedMs;
  private long sipElapsedMs;
  private long fwElapsedMs;
  private long iptvElapsedMs;
  
  /**
   * Reads every option once. Ports come from getMssOption and everything else comes from
   * getTestOption. A phase is enabled only when its option is exactly "yes". With the defaults,
   * stream 1 sends 41472 / 1400 = 29 packets per frame, and streams 2 and 3 send 5600 / 1400 = 4.
   */
  public ConferenceTest(Hashtable options, AgentTest agentTest)
  {
    super(options, agentTest);
    this.testPorts = getTestOption("testports", "");
    conferenceTimeout = getTestOption("conference_timeout", null);
    this.dnsHost = getTestOption("conference_dns", null);
    this.dnsService = getTestOption("conference_service", null);
    this.dnsProto = getTestOption("conference_proto", null);
    this.dnsDomain = getTestOption("conference_domain", null);
    this.sipUserId = getTestOption("conference_userid", null);
    this.sipPassId = getTestOption("conference_passid", null);
    this.rttCount = getTestOption("conference_rttnumtests", 4);
    this.videoPort1 = getMssOption("conferencevideoport1", 1554);
    this.videoPort2 = getMssOption("conferencevideoport2", 1555);
    this.videoPort3 = getMssOption("conferencevideoport3", 1556);
    this.bytes1 = getTestOption("conference_bytes1", 1400);
    this.frameSize1 = getTestOption("conference_framesize1", 41472);
    this.fps1 = getTestOption("conference_framespersecond1", 24);
    this.frames1 = getTestOption("conference_frames1", 240);
    this.framesOmit1 = getTestOption("conference_framesomit1", 0);
    this.lossWindow = getTestOption("conference_lossdistributionwindow", 20);
    this.discardThreshold = getTestOption("conference_discardthreshold", 100);
    this.bytes2 = getTestOption("conference_bytes2", 1400);
    this.frameSize2 = getTestOption("conference_framesize2", 5600);
    this.fps2 = getTestOption("conference_framespersecond2", 24);
    this.frames2 = getTestOption("conference_frames2", 240);
    this.framesOmit2 = getTestOption("conference_framesomit2", 0);
    this.bytes3 = getTestOption("conference_bytes3", 1400);
    this.frameSize3 = getTestOption("conference_framesize3", 5600);
    this.fps3 = getTestOption("conference_framespersecond3", 24);
    this.frames3 = getTestOption("conference_frames3", 240);
    this.framesOmit3 = getTestOption("conference_framesomit3", 0);
    this.doDnsAndSip = "yes".equals(getTestOption("conference_dodnsandsip", "no"));
    this.doVid = "yes".equals(getTestOption("conference_dovid", "no"));
    this.doFw = "yes".equals(getTestOption("conference_dofw", "no"));
  }
  
  public ConferenceFirewallTestItem getCurrentItem()
  {
    // Clamps the index to the last item, so after all items have started this keeps returning the
    // final one; returns null when no items exist.
    return (this.items == null) || (this.items.length == 0) ? null : this.items[Math.min(this.currentIndex, this.items.length - 1)];
  }
  
  public int doMore(int value)
  {
    return 0;
  }
  
  public ErrorCode getErrorCode()
  {
    // Unlike getCurrentItem this does not clamp: an index outside the array gives null.
    return (this.items == null) || (this.currentIndex >= this.items.length) || (this.currentIndex < 0) ? null : this.items[this.currentIndex].getError();
  }
  
  public ConferenceFirewallTestItem[] getItems()
  {
    return this.items;
  }
  
  public int getCurrentIndex()
  {
    return this.currentIndex;
  }
  
  /**
   * Returns the smallest non-negative sample as a percentage of the largest. While tempMin is
   * still negative it is overwritten by each sample, so the first non-negative sample starts the
   * minimum. For samples {20, 40, 30}: max 40, min 20, result 100 * 20 / 40 = 50. Returns -1 when
   * there are no samples or the maximum is not positive.
   */
  public int getRttConsistency()
  {
    int tempMin = -1;
    int tempMax = -1;
    if (this.samples != null) {
      for (int i = 0; i < this.samples.length; i++)
      {
    	tempMax = (this.samples[i] > tempMax ? this.samples[i] : tempMax);
    	tempMin = ((this.samples[i] >= 0) && (this.samples[i] < tempMin) ? this.samples[i] : tempMin);
        if (tempMin < 0) {
          tempMin = this.samples[i];
        }
      }
    }
    return tempMax <= 0 ? -1 : 100 * tempMin / tempMax;
  }
  
  public int getRttAvg()
  {
    return this.rttAvg;
  }
  
  public int getRttMax()
  {
    return this.rttMax;
  }
  
  private void measureRtt()
  {
    // Pauses 250 ms, then probes the HTTP host and port rttCount times. This must run before the
    // stream and firewall phases, because rttAvg sets the stream clients' rtt floor and rttMax
    // sets the firewall timeouts.
    U.sleep(250L);
    StringBuffer message = new StringBuffer();
    message.append("rtt (in milliseconds) performing " + this.rttCount);
    RTT rtt = new RTT();
    rtt.measure(getUrl().getHost(), getUrl().getPort(), this.rttCount);
    this.rttMin = rtt.getMin();
    this.rttMax = rtt.getMax();
    this.rttAvg = rtt.getAverage();
    message.append(" max=" + this.rttMax + ", avg=" + this.rttAvg + ", min=" + this.rttMin);
    this.samples = rtt.getSamples();
    for (int i = 0; (this.samples != null) && (i < this.samples.length); i++) {
      message.append(" #" + i + "=" + this.samples[i]);
    }
    OUT(message.toString());
  }
  
  /**
   * Sends one SRV query over UDP to port 53 of host and waits up to timeout for the reply. A
   * receive timeout throws out to runTest. If the timer fires, valid is false and the method
   * returns false. It returns true even when the reply holds no SRV entry; sipHost then keeps its
   * previous value.
   */
  private boolean queryDnsSrv(String host, String srvname, int timeout) throws Exception
  {
    DnsQuery srvQuery = new DnsQuery(null, srvname, DNSCode.TYPE_SRV, null);
    this.dnsSocket = new DatagramSocket();
    InetAddress dns = InetAddress.getByName(host);
    byte[] buffer = srvQuery.getData();
    DatagramPacket request = new DatagramPacket(buffer, buffer.length, dns, 53);
    DatagramPacket reply = new DatagramPacket(new byte[512], 512);
    long startMs = System.currentTimeMillis();
    this.dnsSocket.setSoTimeout(timeout);
    this.dnsSocket.send(request);
    if (!this.valid)
    {
      OUT("ConferenceTest executeTestSRV first timeout");
      return false;
    }
    this.dnsSocket.receive(reply);
    if (!this.valid)
    {
      OUT("ConferenceTest executeTestSRV second timeout");
      return false;
    }
    long endMs = System.currentTimeMillis();
    // Copies only the bytes actually received, so DnsReply does not parse the unused tail of the
    // 512-byte buffer.
    byte[] replyData = new byte[reply.getLength()];
    System.arraycopy(reply.getData(), 0, replyData, 0, replyData.length);
    this.dnsReply = new DnsReply(null, replyData);
    StringBuffer answers = new StringBuffer();
    if (this.dnsReply.collectAnswers(DNSCode.TYPE_SRV, answers))
    {
      String[] bestServer = this.dnsReply.getBestServer();
      this.sipHost = bestServer[0];
      this.sipPort = bestServer[1];
    }
    else
    {
      OUT("ConferenceTest executeTestSRV from " + host + " no dns entry for" + srvname);
    }
    // Clamped to at least 1 so a reply within the same millisecond still reports a non-zero time.
    this.srvTimeMs = Math.max(1, endMs - startMs);
    try
    {
      this.dnsSocket.close();
    }
    catch (Exception exception) {}
    return true;
  }
  
  public void onTimer(MyTimer timer)
  {
    // Each cleanup step has its own catch. A field whose phase never started is null, and the
    // resulting exception is swallowed so that the remaining steps still run.
    try
    {
      this.dnsSocket.close();
    }
    catch (Exception e) {}
    try
    {
      this.client1.stop();
    }
    catch (Exception e) {}
    try
    {
      this.thread1.interrupt();
    }
    catch (Exception e) {}
    try
    {
      this.client2.stop();
    }
    catch (Exception e) {}
    try
    {
      this.thread2.interrupt();
    }
    catch (Exception e) {}
    try
    {
      this.client3.stop();
    }
    catch (Exception e) {}
    try
    {
      this.thread3.interrupt();
    }
    catch (Exception e) {}
    OUT("ConferenceTest timer expired");
    // Marks all four phases as timed out, whichever one was running.
    this.valid = false;
    this.dnsTimeout = true;
    this.sipTimeout = true;
    this.iptvTimeout = true;
    this.fwTimeout = true;
  }
  
  /**
   * Mean delta over received packets in frames framesomit to nframe - 1. With packetsperframe 2,
   * framesomit 1 and nframe 3, indices 2 to 5 are scanned; if index 3 is lost and the others hold
   * 10, 14 and 12, the result is 36 / 3 = 12. Returns 0 when nothing was received.
   */
  private double calcAverage(String s, long[] nDelta, int[] nFlags, int packetsperframe, int nframe, int framesomit, boolean writeLog)
  {
    double sum = 0;
    int num = 0;
    for (int index = framesomit; index < nframe; index++) {
      for (int jindex = 0; jindex < packetsperframe; jindex++) {
        if (nFlags[index * packetsperframe + jindex] != -1)
        {
          sum += nDelta[index * packetsperframe + jindex];
          num++;
        }
      }
    }
    if (writeLog) {
      OUT("calcAvg " + s + " nDelta size=" + nDelta.length + " packetsperframe=" + packetsperframe + " nframe=" + nframe + " framesomit=" + framesomit + "calcAvg sum=" + sum + " num=" + num + " avg=" + (sum / num));
    }
    return num > 0 ? (sum / num) : 0;
  }
  
  /**
   * Largest absolute deviation of any received packet's delta from avg, over the same frames as
   * calcAverage; 0 when nothing was received.
   */
  private double calcMaxJitter(String s, double avg, long[] nDelta, int[] nFlags, int packetsperframe, int nframe, int framesomit, boolean writeLog)
  {
    double maxjitter = 0;
    for (int index = framesomit; index < nframe; index++) {
      for (int jindex = 0; jindex < packetsperframe; jindex++) {
        if (nFlags[index * packetsperframe + jindex] != -1)
        {
          maxjitter = Math.max(maxjitter, Math.abs(nDelta[index * packetsperframe + jindex] - avg));
        }
      }
    }
    if (writeLog) {
      OUT("calcJitterMax " + s + " maxjitter=" + maxjitter + " avg=" + avg);
    }
    return maxjitter;
  }
  
  /**
   * Mean absolute deviation from avg. For deltas 10, 14 and 12 with avg 12 it is (2 + 2 + 0) / 3,
   * about 1.33. Returns -1 when no packet was received.
   */
  private double calcJitter(String s, double avg, long[] nDelta, int[] nFlags, int packetsperframe, int nframe, int framesomit, boolean writeLog)
  {
    double dJitterSum = 0;
    int nJitterNum = 0;
    double jitter;
    for (int index = framesomit; index < nframe; index++) {
      for (int jindex = 0; jindex < packetsperframe; jindex++) {
        if (nFlags[index * packetsperframe + jindex] != -1)
        {
          dJitterSum += Math.abs(nDelta[index * packetsperframe + jindex] - avg);
          nJitterNum++;
        }
      }
    }
    jitter = nJitterNum > 0 ? (dJitterSum / nJitterNum) : -1;
    if (writeLog) {
      OUT("calcJitter " + s + " dJitterSum=" + dJitterSum + " nJitterNum=" + nJitterNum + " avg=" + avg + " jitter=" + (dJitterSum / nJitterNum));
    }
    return jitter;
  }

  /**
   * packets and packetsomit are packet counts, not frame counts. Windows start at 0 and do not
   * overlap, and a trailing partial window is ignored. Packets before packetsomit count as
   * received. With 100 packets and a window of 20, windows start at 0, 20, 40, 60 and 80; if the
   * worst one has 3 losses the result is 15.0. When packets is smaller than window no window is
   * checked and 0 is returned.
   */
  private double calcDistLoss(String s, int[] nFlags, int packets, int packetsomit, int window, boolean writeLog)
  {
    int maxdistloss = 0;
    // the worst loss count over consecutive windows of packets
    for (int index = 0; index < packets - window + 1; index += window)
    {
      int nLossnum = 0;
      for (int iLossIndex = 0; iLossIndex < window; iLossIndex++)
        if ((index + iLossIndex) >= packetsomit)
        {
          if (nFlags[(index + iLossIndex)] == -1)
          {
            nLossnum++;
          }
        }
      if (nLossnum > maxdistloss)
      {
        maxdistloss = nLossnum;
      }
    }
    if (writeLog) {
      OUT("calcDistLoss " + s + " packetsomit=" + packetsomit + " packets=" + packets + " lossdistributionwindow=" + window + " array size=" + ((nFlags == null) ? "null" : String.valueOf(nFlags.length)) + " iMaxDistLoss=" + maxdistloss + " dislosspct=" + ((maxdistloss * 100.0) / window));
    }
    return maxdistloss > 0 ? ((maxdistloss * 100.0) / window) : 0;
  }

  /**
   * Percentage of packets lost after the omitted frames. With 10 frames, 2 omitted and 4 packets
   * per frame, fp is 32; 4 losses give 12.5. The method returns 100 when no packet arrived and 0
   * when no packet was counted at all.
   */
  private double calcLoss(String s, int[] nFlags, int packetsperframe, int nframe, int framesomit, boolean writeLog)
  {
    int numloss = 0;
    int numgood = 0;
    int fp = 0;
    double losspct = 0.0;
    int index = framesomit;
    while (index < nframe)
    {
      for (int jindex = 0; jindex < packetsperframe; jindex++)
      {
        if (nFlags[(index * packetsperframe + jindex)] == -1)
          numloss++;
        else
          numgood++;
      }
      index++;
    }
    fp = (nframe - framesomit) * packetsperframe;
    if (writeLog) {
      OUT("calcLoss " + s + " omit=" + framesomit + " lost=" + numloss + " good=" + numgood + " fp=" + fp + " losspct=" + (fp > 0 ? String.valueOf(numloss * 100.0 / fp) : "zero"));
    }
    losspct = (numloss * 100.0) / fp;
    if ((numgood == 0) && (numloss == 0))
      return 0.0D;
    if (numgood == 0) {
      return 100.0D;
    }
    return fp > 0 ? losspct : 0.0D;
  }
  
  /**
   * Counts frame timestamps per whole second for frames / fps seconds, then averages the counts.
   * With 240 frames at 24 fps there are 10 buckets; timestamps of 10000 or more fall outside and
   * are dropped. fps must be non-zero because it divides frames. Fewer frames than fps gives zero
   * buckets and an average of 0.
   */
  private float measureFps(String s, long[] fpsSamples, int framesOmit, int frames, int fps, boolean writeLog)
  {
    int avgSum = 0;
    int avgNum = 0;
    float avg = 0;
    int fpsindex = 0;
    int seconds = frames / fps;
    int index = 0;
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("measuredfps " + s + " seconds=" + seconds + " nframes=" + frames + " framespersecond=" + fps);
    int[] samples = new int[seconds];
    for (int i = framesOmit; i < fpsSamples.length; i++) {
      if (fpsSamples[i] != -1) {
        index = (int) (fpsSamples[i] / 1000);
        if (index < seconds) {
          samples[index]++;
          if (index != fpsindex) {
            fpsindex = index;
          }
        }
      }
    }
    for (int i = 0; i < seconds; i++) {
      strbuf.append(" fps[" + i + "]=" + samples[i]);
      avgSum += samples[i];
      avgNum++;
    }
    avg = avgNum > 0 ? ((float) avgSum / (float) avgNum) : 0;
    strbuf.append(" avg=" + avg);
    if (writeLog) {
      OUT(strbuf.toString());
    }
    return avg;
  }
  
  private long getBaseLag(String s, int packetsperframe, int frames, int framesomit, long[] nDelta, int[] nFlags, boolean writeLog)
  {
    // -1 means no arrays, while 0 means no qualifying packet was found.
    if ((nDelta == null) || (nFlags == null)) {
      return -1;
    }
    long baseLag = 0;
    for (int index = framesomit; index < frames; index++) {
      for (int jindex = 0; jindex < packetsperframe; jindex++) {
        // Requires a strictly positive flag, so a zero flag is passed over just like a lost
        // packet.
        if (nFlags[(index * packetsperframe + jindex)] > 0) {
          baseLag = nDelta[(index * packetsperframe + jindex)];
          if (writeLog) {
            OUT("getBaseLagg " + s + " " + nDelta[(index * packetsperframe + jindex)] + " ms");
          }
          return baseLag;
        }
      }
    }
    if (writeLog) {
      OUT("getBaseLagg " + s + " zero");
    }
    return baseLag;
  }
  
  /**
   * Share of packets with a positive flag whose delta exceeds baseLag by more than
   * discardThreshold. With baseLag 40 and threshold 100, a delta of 150 is a discard because 110 >
   * 100, and a delta of 130 is not. avg is only consulted as a -1 guard. Returns 0 when no packet
   * qualifies.
   */
  private double getDiscardPercent(String s, double avg, long[] nDelta, int[] nFlags, int packetsperframe, int frames, int discardThreshold, int framesomit, long baseLag, boolean writeLog)
  {
    int discards = 0;
    int count = 0;
    if ((nDelta == null) || (nFlags == null) || (avg == -1)) {
      return -1;
    }
    for (int index = framesomit; index < frames; index++) {
      for (int jindex = 0; jindex < packetsperframe; jindex++) {
        if (nFlags[(index * packetsperframe + jindex)] > 0) {
          count++;
          if ((nDelta[(index * packetsperframe + jindex)] - baseLag) > discardThreshold) {
            discards++;
          }
        }
      }
    }

    if (writeLog) {
      OUT("getDiscards " + s + " count" + count + " discards=" + discards + " discardspct=" + (count > 0 ? new StringBuilder().append(discards * 100.0 / count).toString() : "zero"));
    }
    return (count > 0 ? ((discards * 100.0) / count) : 0);
  }
  
  /**
   * For each stream that has data, computes the statistics in a fixed order. The average comes
   * first because jitter, max jitter and the discard guard use it. The base lag comes before
   * discards because discards are measured against it. Loss distribution is given frame counts
   * multiplied by packetsPerFrame, since it works in packets.
   */
  private void calcStats(int frames1, int frames2, int frames3, boolean writeLog)
  {
    if ((this.deltas1 != null) && (this.recvFlags1 != null) && (frames1 > 0) && (this.deltas1.length > 0)) {
      this.avgDelay1 = calcAverage("s1", this.deltas1, this.recvFlags1, this.packetsPerFrame1, frames1, this.framesOmit1, writeLog);
      this.jitter1 = calcJitter("s1", this.avgDelay1, this.deltas1, this.recvFlags1, this.packetsPerFrame1, frames1, this.framesOmit1, writeLog);
      this.maxJitter1 = calcMaxJitter("s1", this.avgDelay1, this.deltas1, this.recvFlags1, this.packetsPerFrame1, frames1, this.framesOmit1, writeLog);
      this.loss1 = calcLoss("s1", this.recvFlags1, this.packetsPerFrame1, frames1, this.framesOmit1, writeLog);
      this.distLoss1 = calcDistLoss("s1", this.recvFlags1, frames1 * this.packetsPerFrame1, this.framesOmit1 * this.packetsPerFrame1, this.lossWindow, writeLog);
      this.baseLag1 = getBaseLag("s1", this.packetsPerFrame1, frames1, this.framesOmit1, this.lags1, this.recvFlags1, writeLog);
      this.discards1 = getDiscardPercent("s1", this.avgDelay1, this.deltas1, this.recvFlags1, this.packetsPerFrame1, frames1, this.discardThreshold, this.framesOmit1, this.baseLag1, writeLog);
      this.fps1Measured = measureFps("s1", this.fpsSamples1, this.framesOmit1, frames1, this.fps1, writeLog);
    }
    if ((this.deltas2 != null) && (this.recvFlags2 != null) && (frames2 > 0) && (this.deltas2.length > 0)) {
      this.avgDelay2 = calcAverage("s2", this.deltas2, this.recvFlags2, this.packetsPerFrame2, frames2, this.framesOmit2, writeLog);
      this.jitter2 = calcJitter("s2", this.avgDelay2, this.deltas2, this.recvFlags2, this.packetsPerFrame2, frames2, this.framesOmit2, writeLog);
      this.maxJitter2 = calcMaxJitter("s2", this.avgDelay2, this.deltas2, this.recvFlags2, this.packetsPerFrame2, frames2, this.framesOmit2, writeLog);
      this.loss2 = calcLoss("s2", this.recvFlags2, this.packetsPerFrame2, frames2, this.framesOmit2, writeLog);
      this.distLoss2 = calcDistLoss("s2", this.recvFlags2, frames2 * this.packetsPerFrame2, this.framesOmit2 * this.packetsPerFrame2, this.lossWindow, writeLog);
      this.baseLag2 = getBaseLag("s2", this.packetsPerFrame2, frames2, this.framesOmit2, this.lags2, this.recvFlags2, writeLog);
      this.discards2 = getDiscardPercent("s2", this.avgDelay2, this.deltas2, this.recvFlags2, this.packetsPerFrame2, frames2, this.discardThreshold, this.framesOmit2, this.baseLag2, writeLog);
      this.fps2Measured = measureFps("s2", this.fpsSamples2, this.framesOmit2, frames2, this.fps2, writeLog);
    }
    if ((this.deltas3 != null) && (this.recvFlags3 != null) && (frames3 > 0) && (this.deltas3.length > 0)) {
      this.avgDelay3 = calcAverage("s3", this.deltas3, this.recvFlags3, this.packetsPerFrame3, frames3, this.framesOmit3, writeLog);
      this.jitter3 = calcJitter("s3", this.avgDelay3, this.deltas3, this.recvFlags3, this.packetsPerFrame3, frames3, this.framesOmit3, writeLog);
      this.maxJitter3 = calcMaxJitter("s3", this.avgDelay3, this.deltas3, this.recvFlags3, this.packetsPerFrame3, frames3, this.framesOmit3, writeLog);
      this.loss3 = calcLoss("s3", this.recvFlags3, this.packetsPerFrame3, frames3, this.framesOmit3, writeLog);
      this.distLoss3 = calcDistLoss("s3", this.recvFlags3, frames3 * this.packetsPerFrame3, this.framesOmit3 * this.packetsPerFrame3, this.lossWindow, writeLog);
      this.baseLag3 = getBaseLag("s3", this.packetsPerFrame3, frames3, this.framesOmit3, this.lags3, this.recvFlags3, writeLog);
      this.discards3 = getDiscardPercent("s3", this.avgDelay3, this.deltas3, this.recvFlags3, this.packetsPerFrame3, frames3, this.discardThreshold, this.framesOmit3, this.baseLag3, writeLog);
      this.fps3Measured = measureFps("s3", this.fpsSamples3, this.framesOmit3, frames3, this.fps3, writeLog);
    }
  }
  
  public double getJitter1()
  {
    return this.jitter1;
  }
  
  public double getMaxJitter1()
  {
    return this.maxJitter1;
  }
  
  public double[] getDeltas1()
  {
    // The public delta getters all delegate to toDeltas with their own stream's fields.
    return toDeltas(this.deltas1, this.framesOmit1, this.packetsPerFrame1, this.frames1, this.avgDelay1);
  }
  
  public double[] getDeltas2()
  {
    return toDeltas(this.deltas2, this.framesOmit2, this.packetsPerFrame2, this.frames2, this.avgDelay2);
  }
  
  public double[] getDeltas3()
  {
    return toDeltas(this.deltas3, this.framesOmit3, this.packetsPerFrame3, this.frames3, this.avgDelay3);
  }
  
  /**
   * Rebases each packet's delta onto the stream average and drops the omitted frames, giving
   * (frames - framesOmit) * packetsPerFrame values. A delta equal to -1 becomes 0, not a
   * deviation. With avg 12, deltas 10 and 14 become -2 and 2. Returns null when there are no
   * deltas.
   */
  private static double[] toDeltas(long[] deltas, int framesOmit, int packetsPerFrame, int frames, double avgDelay)
  {
    if ((deltas == null) || (deltas.length < 1)) {
      return null;
    }
    double[] tmpDeltas = new double[(frames - framesOmit) * packetsPerFrame];

    for (int frame = framesOmit; frame < frames; frame++) {
      for (int packet = 0; packet < packetsPerFrame; packet++) {
        tmpDeltas[((frame - framesOmit) * packetsPerFrame + packet)] = (deltas[(frame * packetsPerFrame + packet)] == -1 ? 0 : deltas[(frame * packetsPerFrame + packet)] - avgDelay);
      }
    }
    return tmpDeltas;
  }
  
  public boolean isStream1Running()
  {
    // False both before the stream phase creates a client and after the client stops running.
    return this.client1 == null ? false : this.client1.isRunning();
  }
  
  public boolean isStream2Running()
  {
    return this.client2 == null ? false : this.client2.isRunning();
  }
  
  public boolean isStream3Running()
  {
    return this.client3 == null ? false : this.client3.isRunning();
  }

  public double getDistLoss1()
  {
    return this.distLoss1;
  }
  
  public double getDistLoss2()
  {
    return this.distLoss2;
  }
  
  public double getDistLoss3()
  {
    return this.distLoss3;
  }

  public double getDiscards1()
  {
    return this.discards1;
  }
  
  public double getDiscards2()
  {
    return this.discards2;
  }
  
  public double getDiscards3()
  {
    return this.discards3;
  }
  
  public int[] getPacketSums1()
  {
    // The packet-sum getters pass each stream's flags through sumNonNegative.
    return sumNonNegative(this.recvFlags1, this.framesOmit1, this.frames1, this.packetsPerFrame1);
  }
  
  public int[] getPacketSums2()
  {
    return sumNonNegative(this.recvFlags2, this.framesOmit2, this.frames2, this.packetsPerFrame2);
  }
  
  public int[] getPacketSums3()
  {
    return sumNonNegative(this.recvFlags3, this.framesOmit3, this.frames3, this.packetsPerFrame3);
  }
  
  /**
   * Copies the flags after the omitted frames and replaces negative values with 0, so {5, -1, 7}
   * becomes {5, 0, 7}. Each slot of the new array is written once, so += acts as plain assignment.
   * Returns null for missing or empty flags.
   */
  public static int[] sumNonNegative(int[] recvFlags, int framesOmit, int frames, int packetsPerFrame)
  {
    if ((recvFlags == null) || (recvFlags.length < 1)) {
      return null;
    }
    int[] sums = new int[(frames - framesOmit) * packetsPerFrame];
    for (int frame = framesOmit; frame < frames; frame++) {
      for (int packet = 0; packet < packetsPerFrame; packet++) {
        sums[((frame - framesOmit) * packetsPerFrame + packet)] += (recvFlags[(frame * packetsPerFrame + packet)] < 0 ? 0 : recvFlags[(frame * packetsPerFrame + packet)]);
      }
    }
    return sums;
  }
  
  public int[] getLossFlags1()
  {
    return toLossFlags(this.recvFlags1, this.framesOmit1, this.frames1, this.packetsPerFrame1);
  }
  
  public int[] getLossFlags2()
  {
    return toLossFlags(this.recvFlags2, this.framesOmit2, this.frames2, this.packetsPerFrame2);
  }
  
  public int[] getLossFlags3()
  {
    return toLossFlags(this.recvFlags3, this.framesOmit3, this.frames3, this.packetsPerFrame3);
  }
  
  /**
   * Produces 1 where a packet was lost (negative flag) and 0 otherwise, over the frames after the
   * omitted ones.
   */
  private static int[] toLossFlags(int[] flags, int framesOmit, int frames, int packetsPerFrame)
  {
    if ((flags == null) || (flags.length < 1)) {
      return null;
    }
    int[] lossflags = new int[(frames - framesOmit) * packetsPerFrame];
    for (int frame = framesOmit; frame < frames; frame++) {
      for (int packet = 0; packet < packetsPerFrame; packet++) {
        lossflags[((frame - framesOmit) * packetsPerFrame + packet)] = (flags[(frame * packetsPerFrame + packet)] < 0 ? 1 : 0);
      }
    }
    return lossflags;
  }
  
  /**
   * The stream 2 and 3 getters return -1 when that stream is disabled; the stream 1 getters return
   * their fields unconditionally.
   */
  public double getJitter2()
  {
    return hasStream2() ? this.jitter2 : -1;
  }
  
  public double getJitter3()
  {
    return hasStream3() ? this.jitter3 : -1;
  }
  
  public double getMaxJitter2()
  {
    return hasStream2() ? this.maxJitter2 : -1;
  }
  
  public double getMaxJitter3()
  {
    return hasStream3() ? this.maxJitter3 : -1;
  }
  
  public double[] getJitters()
  {
    return new double[] { getJitter1(), getJitter2(), getJitter3() };
  }
  
  public double getLoss1()
  {
    return this.loss1;
  }
  
  public double getLoss2()
  {
    return hasStream2() ? this.loss2 : -1;
  }
  
  public double getLoss3()
  {
    return hasStream3() ? this.loss3 : -1;
  }
  
  public double[] getLosses()
  {
    // Always three entries, with -1 standing in for a disabled stream 2 or 3.
    return new double[] { getLoss1(), getLoss2(), getLoss3() };
  }
  
  public boolean hasStream2()
  {
    // Setting conference_frames2 to 0 or less disables stream 2 everywhere: it gets no client, no
    // statistics and no result fields.
    if (this.frames2 > 0) {
      return true;
    }
    return false;
  }
  
  public boolean hasStream3()
  {
    if (this.frames3 > 0) {
      return true;
    }
    return false;
  }
  
  public long getRegisterTime()
  {
    return this.registerTimeMs;
  }
  
  /**
   * Skips null slots, which remain when stopTest stops the start loop before every firewall thread
   * was created.
   */
  private boolean anyAlive(Thread[] t)
  {
    for (int i = 0; i < t.length; i++) {
      if ((t[i] != null) && (t[i].isAlive())) {
        return true;
      }
    }
    return false;
  }
  
  public void runTest()
  {
    this.running = true;
    this.progress = 0;
    String serverAddress = null;
    // Must come before the other phases, because their timeouts and client parameters use rttAvg
    // and rttMax.
    measureRtt();
    try
    {
      // The server address is resolved once and handed to the stream clients and firewall items;
      // if resolution fails, serverAddress stays null.
      serverAddress = InetAddress.getByName(getUrl().getHost()).getHostAddress();
    }
    catch (Exception e) {}
    if (this.doDnsAndSip)
    {
      // Reset here so that only a timer firing during this phase marks it as timed out.
      this.dnsTimeout = false;
      long tStart = System.currentTimeMillis();
      try
      {
        this.valid = true;
        this.timer = new MyTimer(this, this.timeoutMs);
        // Builds "_service._proto.domain." in lower case; service "SIP", proto "UDP" and domain
        // "A.B" give "_sip._udp.a.b.".
        String srvname = "_" + this.dnsService.toLowerCase() + "._" + this.dnsProto.toLowerCase() + "." + this.dnsDomain.toLowerCase() + ".";
        if (queryDnsSrv(this.dnsHost, srvname, this.timeoutMs)) {
          OUT("ConferenceTest dns srv favoured host " + this.sipHost + " on port " + this.sipPort + " in " + this.srvTimeMs);
        }
        this.timer.cancel();
      }
      catch (Exception ex)
      {
        OUT("ConferenceTest dns srv runTest exception:" + ex.getMessage());
        if (this.timer != null) {
          this.timer.cancel();
        }
      }
      try
      {
        // Closed again here so the socket is released even when queryDnsSrv threw before its own
        // close.
        this.dnsSocket.close();
      }
      catch (Exception ex) {}
      this.dnsElapsedMs = (System.currentTimeMillis() - tStart);
      OUT(" ConferenceTest runTest dns=" + this.dnsElapsedMs + " ms" + (this.dnsTimeout ? " timeout" : ""));
    }
    this.progress = 25;
    if (this.doDnsAndSip)
    {
      this.sipTimeout = false;
      long tStart2 = System.currentTimeMillis();
      // Runs only when the SRV lookup set a host; otherwise sipElapsedMs is near zero and
      // sipTimeout stays false.
      if (this.sipHost != null) {
        SipTester tempSip = null;
        try
        {
          this.valid = true;
          this.timer = new MyTimer(this, this.timeoutMs);
          long callId = (long) (Math.random() * Long.MAX_VALUE);
          // The port comes from the SRV answer as text; a parse failure lands in the catch below
          // and counts as a timeout.
          tempSip = new SipTester(this, this.sipHost, Integer.parseInt(this.sipPort), this.sipUserId, "" + callId, this.sipPassId, "udp");
          String uri = "sip:" + this.sipHost + ":" + this.sipPort;
          OUT("ConferenceTest sip prot udp uri=" + uri);
          OUT("ConferenceTest sip --- REGISTER start ---");
          long tRegister = System.currentTimeMillis();
          tempSip.sendRequest("REGISTER", uri, this.sipUserId, null, null);
          tempSip.waitForResponse();
          // Covers both sending the request and waiting for the response.
          this.registerTimeMs = (System.currentTimeMillis() - tRegister);
          OUT("ConferenceTest sip --- REGISTER finish ---");
          tempSip.close();
          this.timer.cancel();
        }
        catch (Exception e)
        {
          OUT("ConferenceTest.runTest sip host " + this.sipHost + " exception:" + e.getMessage());
          if (this.timer != null) {
            this.timer.cancel();
          }
          if (tempSip != null) {
            tempSip.close();
          }
          // Any exception is recorded as a timeout, and this later turns the reported SIP latency
          // into -1.
          this.sipTimeout = true;
        }
      }
      this.sipElapsedMs = (System.currentTimeMillis() - tStart2);
      OUT(" ConferenceTest runTest sip=" + this.sipElapsedMs + " ms" + (this.sipTimeout ? " timeout" : ""));
      if (this.sipTimeout) {
        this.sipElapsedMs = -1;
      }
    }
    this.progress = 50;
    if (this.doVid)
    {
      this.iptvTimeout = false;
      long tStart3 = System.currentTimeMillis();
      try
      {
        // The timer covers stream 1's length plus slack: 30 s when it lasts under a minute,
        // otherwise 5 s per whole minute. The defaults give 240 / 24 = 10 s, so the timer is 40 s;
        // a 600 s stream gets 650 s.
        long secs = this.frames1 / this.fps1;
        long timeoutSecs = secs;
        // allow extra time beyond the stream length before the timer fires
        if (secs < 60) {
          timeoutSecs += 30;
        } else {
          timeoutSecs += secs / 60 * 5;
        }
        this.timer = new MyTimer(this, timeoutSecs * 1000L);
        // Must be set before statistics and detail getters run, since they all index the flat
        // arrays by it.
        this.packetsPerFrame1 = (this.frameSize1 / this.bytes1 < 1 ? 1 : this.frameSize1 / this.bytes1);
        // Varies with the clock from 0 to 502; streams 2 and 3 add 31 and 73 to it so the three
        // clients get different values.
        long space = System.currentTimeMillis() % 503L;
        // The clients receive an rtt of at least 1000, whatever the measured average is.
        int rtt = Math.max(1000, getRttAvg());
        this.client1 = new IptvClient(this, space, serverAddress, this.videoPort1, this.bytes1, this.frameSize1, this.fps1, this.frames1, rtt);
        this.thread1 = new Thread(this.client1, "Stream1");
        this.thread1.start();
        if (hasStream2())
        {
          this.packetsPerFrame2 = (this.frameSize2 / this.bytes2 < 1 ? 1 : this.frameSize2 / this.bytes2);
          this.client2 = new IptvClient(this, space + 31L, serverAddress, this.videoPort2, this.bytes2, this.frameSize2, this.fps2, this.frames2, rtt);
          this.thread2 = new Thread(this.client2, "Stream2");
          this.thread2.start();
        }
        if (hasStream3())
        {
          this.packetsPerFrame3 = (this.frameSize3 / this.bytes3 < 1 ? 1 : this.frameSize3 / this.bytes3);
          this.client3 = new IptvClient(this, space + 73L, serverAddress, this.videoPort3, this.bytes3, this.frameSize3, this.fps3, this.frames3, rtt);
          this.thread3 = new Thread(this.client3, "Stream3");
          this.thread3.start();
        }
        // Polls every 200 ms until all started stream threads end; if the timer fires, it stops
        // the clients and interrupts the threads, which ends this wait.
        while ((this.thread1.isAlive()) || ((hasStream2()) && (this.thread2.isAlive())) || ((hasStream3()) && (this.thread3.isAlive()))) {
          try
          {
            Thread.sleep(200L);
          }
          catch (Exception e) {}
        }
        // Arrays are read only after the threads finish, so a client's buffers are not read while
        // it is still running.
        this.deltas1 = this.client1.getDeltas();
        this.recvFlags1 = this.client1.getRecvFlags();
        this.lags1 = this.client1.getLags();
        this.fpsSamples1 = this.client1.getFpsSamples();
        if (hasStream2())
        {
          this.deltas2 = this.client2.getDeltas();
          this.recvFlags2 = this.client2.getRecvFlags();
          this.lags2 = this.client2.getLags();
          this.fpsSamples2 = this.client2.getFpsSamples();
        }
        if (hasStream3())
        {
          this.deltas3 = this.client3.getDeltas();
          this.recvFlags3 = this.client3.getRecvFlags();
          this.lags3 = this.client3.getLags();
          this.fpsSamples3 = this.client3.getFpsSamples();
        }
        OUT("fps1=" + this.fps1Measured + " fps2=" + this.fps2Measured + " fps3=" + this.fps3Measured);
        OUT("Tick resolution=" + U.getTickResolution());
        calcStats(this.frames1, this.frames2, this.frames3, true);
        this.timer.cancel();
      }
      catch (Exception ex)
      {
        OUT("ConferenceTest.runTest iptv exception:" + ex.getMessage());
        if (this.timer != null) {
          this.timer.cancel();
        }
      }
      this.iptvElapsedMs = (System.currentTimeMillis() - tStart3);
      OUT(" ConferenceTest runTest iptvtest=" + this.iptvElapsedMs + (this.iptvTimeout ? " timeout" : ""));
    }
    this.progress = 75;
    if (this.doFw)
    {
      this.fwTimeout = false;
      long tStart4 = System.currentTimeMillis();
      int index = 0;
      // An absent testPorts is treated as empty, which produces no items.
      StringTokenizer tokens = new StringTokenizer(this.testPorts == null ? "" : this.testPorts, "+");
      // Sized for every spec; invalid ones are skipped, and the array is trimmed to the valid
      // count further down.
      ConferenceFirewallTestItem[] tmpItems = new ConferenceFirewallTestItem[tokens.countTokens()];
      while (tokens.hasMoreTokens())
      {
        String item = tokens.nextToken();
        try
        {
          // spec format: lowport/highport/protocol/percent/cookie
          StringTokenizer tok1 = new StringTokenizer(item, "/");
          String cookie = "";
          int lowPort = Integer.parseInt(tok1.nextToken());
          int highPort = Integer.parseInt(tok1.nextToken());
          boolean isTcp = "tcp".equals(tok1.nextToken().toLowerCase());
          int percent = Integer.parseInt(tok1.nextToken());
          cookie = tok1.nextToken();
          long longSingleTestTimeoutMs = 0L;
          // Zero means the per-probe timeout is derived from RTT instead of taken from the option.
          longSingleTestTimeoutMs = conferenceTimeout != null && conferenceTimeout.length() >= 2 ? Long.parseLong(conferenceTimeout) : 0;
          // Uses 100 when the RTT maximum is unknown (-1); otherwise the maximum, raised to at
          // least 10.
          int maxrtt = getRttMax() == -1 ? 100 : Math.max(10, getRttMax());
          int tryRetries = 300 / maxrtt < 1 ? 2 : 1;
          // With maxrtt 100: 300 / 100 = 3 and tryRetries is 1, giving 100 * (3 + 1) = 400. With
          // maxrtt 400: 300 / 400 = 0 and tryRetries is 2, giving 400 * 2 = 800. With the option
          // set to "1500" and maxrtt 100 the result is 1600.
          long singletesttimeout = (longSingleTestTimeoutMs == 0L ? maxrtt * (300 / maxrtt + tryRetries) : maxrtt + longSingleTestTimeoutMs);
          // For example, percent 10 and singletesttimeout 400 give 10 * 500 = 5000.
          long threadtimeout = percent * (singletesttimeout + 100);
          OUT(" threadTimeout=" + threadtimeout + " singletesttimeout=" + singletesttimeout + " maxrtt=" + maxrtt);
          // Both ports must lie from 1 to 65535, or the spec is dropped without a log line.
          if (lowPort > 0 && lowPort < 65536)
            if (highPort > 0 && highPort < 65536)
              tmpItems[(index++)] = new ConferenceFirewallTestItem(this, serverAddress, lowPort, highPort, isTcp, percent, cookie, threadtimeout, singletesttimeout);
        }
        catch (Exception ex)
        {
          OUT("ConferenceTest Error loading firewall test spec: " + item + ": " + ex);
        }
      }
      this.items = new ConferenceFirewallTestItem[index];
      System.arraycopy(tmpItems, 0, this.items, 0, index);
      Thread[] threads = new Thread[this.items.length];
      // stopTest prevents further starts, but threads already started run to completion.
      for (int i = 0; (this.running) && (i < this.items.length); i++)
      {
        this.currentIndex = i;
        threads[i] = new Thread(this.items[i], "ConferenceThread" + i);
        threads[i].start();
      }

      // Polls every 100 ms until every started probe thread has ended; this phase arms no timer of
      // its own.
      while (anyAlive(threads)) {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e) {}
      }
      this.fwElapsedMs = (System.currentTimeMillis() - tStart4);
      OUT(" ConferenceTest runTest fwtest=" + this.fwElapsedMs + (this.fwTimeout ? " timeout" : ""));
    }
    this.progress = 100;
  }
  
  public int getPercentComplete()
  {
    return this.progress;
  }
  
  /**
   * Allows 30 s plus 20 s per firewall item. Before the firewall phase the items are counted from
   * testPorts, so 3 specs give 90000.
   */
  public int getTestTimeout()
  {
    int itemCount = this.items != null ? this.items.length : new StringTokenizer(this.testPorts == null ? "" : this.testPorts, "+").countTokens();
    return 30000 + ((itemCount) * 20000);
  }
  
  public void stopTest()
  {
    this.running = false;
  }
  
  private static double round(double number, int decimals)
  {
    // A request for 0 decimals is treated as 1.
    decimals = decimals == 0 ? 1 : decimals;
    double factor = Math.pow(10.0D, decimals);
    // Truncates toward zero rather than rounding: 3.14159 with 2 decimals gives 314 / 100 = 3.14,
    // and -1.239 gives -1.23.
    return (int) (number * factor) / factor;
  }
  
  /**
   * Builds one query-string fragment. RTT fields always appear; DNS/SIP, firewall and video fields
   * appear only for enabled phases; stream 2 and 3 fields appear only when those streams exist.
   */
  public String getResults()
  {
    double itemCount = 0;
    double averageSum = 0;
    double okCount = 0;
    double filteredCount = 0;
    for (int index = 0; (this.doFw) && (index < this.items.length); index++)
    {
      if (this.items[index] == null) {
        continue;
      }
      itemCount++;
      // The running sum is cast to int after each addition, so 0 + 10.6 gives 10 and then 10 +
      // 20.7 gives 30.
      averageSum = (int) (averageSum + this.items[index].getAverage());
      int[] counts = this.items[index].getResultCounts();
      // The reported pass value is the share of ok ports and fail is its complement.
      okCount += counts[0];
      filteredCount += counts[1];
    }

    return identity("&conference.rttmin=")
        + round(this.rttMin, 2) + identity("&conference.rttmax=")
        + round(this.rttMax, 2) + identity("&conference.rttavg=")
        + round(this.rttAvg, 2) + identity("&conference.rttconsistency=")
        + getRttConsistency()
        + (this.doDnsAndSip ? (identity("&conference.dlatency=") + this.dnsElapsedMs) : "")
        + (this.doDnsAndSip ? (identity("&conference.slatency=") + this.sipElapsedMs) : "")
        + (this.doFw ? (identity("&conference.avgresponse=") + round((float) averageSum / (float) itemCount, 2))
            + identity("&conference.pass=") + round((float) okCount / (float) (okCount + filteredCount) * 100.0D, 2)
            + identity("&conference.fail=") + round(100.0D - ((float) okCount / (float) (okCount + filteredCount) * 100.0D), 2) : "")
        + (this.doVid ? (identity("&conference.jitter1=")
            + round(getJitter1(), 2) + identity("&conference.jittermax1=")
            + round(getMaxJitter1(), 2) + identity("&conference.loss1=")
            + round(getLoss1(), 2) + identity("&conference.dloss1=")
            + round(getDistLoss1(), 2) + identity("&conference.discards1=")
            + round(getDiscards1(), 2)  
            + (hasStream2() ? (identity("&conference.jitter2=")
            + round(getJitter2(), 2) + identity("&conference.jittermax2=")
            + round(getMaxJitter2(), 2) + identity("&conference.loss2=")
            + round(getLoss2(), 2) + identity("&conference.dloss2=")
            + round(getDistLoss2(), 2) + identity("&conference.discards2=")
            + round(getDiscards2(), 2)) : "") + (hasStream3() ? (identity("&conference.jitter3=")
            + round(getJitter3(), 2) + identity("&conference.jittermax3=")
            + round(getMaxJitter3(), 2) + identity("&conference.loss3=")
            + round(getLoss3(), 2) + identity("&conference.dloss3=")
            + round(getDistLoss3(), 2) + identity("&conference.discards3=")
            + round(getDiscards3(), 2)) : "")) : "");
  }
  
  /**
   * Lists failed firewall ports first, then the per-packet lists of each enabled stream; the
   * leading "&detail.times=" is written only when the buffer is still empty.
   */
  public String getDetailResults()
  {
    String[] buf = null;
    StringBuffer result = new StringBuffer();
    for (int index = 0; (this.doFw) && (this.items != null) && (index < this.items.length); index++)
    {
      ConferenceFirewallTestItem item = this.items[index];
      if (item == null) {
              continue;
      }
      int[] results = item.getResults();
      int lowport = item.getLowPort();
      for (int i = 0; i < results.length; i++)
      {
        boolean fail = false;
        if (results[i] == -1) {
          fail = true;
        }
        if (fail) {
          // Port is lowport plus the result index, followed by the protocol's first letter;
          // lowport 5000 with a failure at index 2 over "udp" gives "p=5002u,-".
          result.append((result.length() == 0 ? "&detail.times=" : ",") + (new StringBuilder()).append("p=").append(lowport + i).append(item.getProtocol().substring(0, 1)).append(",-"));
        }
        
      }
    }
    if (this.doVid)
    {
      // Stream lists skip the omitted frames, because every getter used here drops them.
      buf = buildDetail(getDeltas1(), getPacketSums1(), getLossFlags1());
      if (buf != null)
      {
        result.append("&detail.jtr1=")
        	.append(buf[0]);
        result.append("&detail.byt1=")
        	.append(buf[1]);
        result.append("&detail.los1=")
        	.append(buf[2]);
      }
      if (hasStream2())
      {
        buf = buildDetail(getDeltas2(), getPacketSums2(), getLossFlags2());
        if (buf != null)
        {
          result.append("&detail.jtr2=")
          	.append(buf[0]);
          result.append("&detail.byt2=")
          	.append(buf[1]);
          result.append("&detail.los2=")
          	.append(buf[2]);
        }
      }
      if (hasStream3())
      {
        buf = buildDetail(getDeltas3(), getPacketSums3(), getLossFlags3());
        if (buf != null) {
          result.append("&detail.jtr3=")
          	.append(buf[0]);
          result.append("&detail.byt3=")
          	.append(buf[1]);
          result.append("&detail.los3=")
          	.append(buf[2]);
        }
      }
    }
    return result.toString();
  }
  
  /**
   * Joins each array with commas, rendering loss flags as y or n; returns null if any array is
   * missing, and the caller then adds nothing for that stream.
   */
  public String[] buildDetail(double[] deltas, int[] recvFlags, int[] lossFlags)
  {
    if ((deltas == null) || (recvFlags == null) || (lossFlags == null)) {
      return null;
    }
    StringBuffer sb1 = new StringBuffer();
    StringBuffer sb2 = new StringBuffer();
    StringBuffer sb3 = new StringBuffer();
    for (int i = 0; i < deltas.length; i++) {
      sb1.append((i > 0 ? "," : "") + deltas[i]);
    }
    for (int i = 0; i < recvFlags.length; i++) {
      sb2.append((i > 0 ? "," : "") + recvFlags[i]);
    }
    for (int i = 0; i < lossFlags.length; i++) {
      sb3.append((i > 0 ? "," : "") + (lossFlags[i] > 0 ? "y" : "n"));
    }
    return new String[] { sb1.toString(), sb2.toString(), sb3.toString() };
  }
  
  public URL getUrl()
  {
    try
    {
      // measureRtt and runTest take the host and port from this URL; it is null when construction
      // fails.
      return new URL("http://" + getHost() + ":" + getHTTPPort() + "/");
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  // returns the given string unchanged
  private static String identity(String s)
  {
    return s;
  }
  
}
