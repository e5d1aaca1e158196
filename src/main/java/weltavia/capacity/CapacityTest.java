/*
 * Measures UDP download and upload capacity against a server by driving a UDPSpeedClient through a
 * rate search, then one timed final measurement per direction. runTest runs the download phase and
 * then the upload phase, each through runPhase. runPhase loops runStep for up to ten confirmation
 * passes. Each runStep streams at one rate and returns the next rate plus three bounds (highest
 * no-loss rate, highest acceptable-loss rate, lowest failing rate). Results collect in instance
 * fields that the getters, getResults and getDetailResults read. The volatile running flag lets
 * stopTest end the loops, and reportProgress is the hook for progress updates.
 */
package weltavia.capacity;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.RTAPluginTest;
import weltavia.conference.U;

/**
 *  UDP capacity test
 */
public class CapacityTest extends RTAPluginTest
{
  public static final int AG=-1;
  public static final int BG=0;
  public static final int XA4=1;
  public static final int STATE_DOWNLOAD=2; // Testing download capacity
  public static final int STATE_UPLOAD=3; // Testing upload capacity
  public static final int KX=4;
  public static final int STATE_FINISHING=5; // Finishing up
  public static final int STATE_FINISHED=9; // Finished

  /**
   * Percentage from the final download measurement: the lowest time-slice byte total times 100
   * divided by the highest, so 100 means evenly spread traffic. It keeps its default of 0 unless
   * that measurement produced samples and a non-zero maximum.
   */
  private int qos;

  /**
   * UDP payload size in bytes, read at the start of each phase. While it is 0 the packet-count
   * getters return 0 instead of dividing by it.
   */
  private int packetSize=0;
  /**
   * Bytes per second (messages print 8 times this as bps). Each runStep overwrites it with that
   * step's throughput, and the final measurement overwrites it again, so only a completed phase
   * leaves the final reading here.
   */
  private long uploadCapacity;
  private long downloadCapacity;
  /**
   * Ceiling in bytes per second that the phase searched under: the test-level cap if set,
   * otherwise the server's value.
   */
  private long downloadMaxBandwidth;
  private long uploadMaxBandwidth;
  /**
   * Sample arrays from the final measurement, index-aligned so counts[i] is the byte count for
   * times[i]. The code treats the last timestamp as the elapsed test time in ms.
   */
  private int[] downloadPacketCounts;
  private long[] downloadTimes;
  private int[] uploadPacketCounts;
  private long[] uploadTimes;

  /**
   * Per-step logs, one entry appended by each runStep. The target, achieved and loss arrays of a
   * direction grow together, so index i describes the same step. They stay null until the first
   * step in that direction.
   */
  private long[] downloadTargetRates;
  private long[] downloadAchievedRates;
  private long[] uploadTargetRates;
  private long[] uploadAchievedRates;
  private float[] downloadLossRates;
  private float[] uploadLossRates;

  /**
   * Each flag is assigned by runStep, by the server-limit check in runPhase and by the final
   * measurement; whichever ran last decides the reported value.
   */
  private boolean downloadCapacityLowerBound=false;
  private boolean uploadCapacityLowerBound=false;
  /**
   * Set by runStep when a step ran past its overrun limit while loss stayed within the significant
   * threshold. runPhase reads it to end the current pass and seed the next one.
   */
  private boolean networkOverrun=false;

  /**
   * Progress 0-100 within the current state: the search raises it to at most 50, the final
   * measurement moves it through 50-99, and completion sets 100.
   */
  private int progressInState;
  private int state;
  /**
   * Volatile because stopTest may be called from another thread; every wait loop and search loop
   * re-reads it.
   */
  private volatile boolean running;


  /**
   * Constructor assigns the test options
   */
  public CapacityTest(
    Hashtable testoptions,    // Name/value pairs describing the test
    AgentTest agenttest       // Object encapsulating agent test
  )
  {
    super(testoptions,agenttest);
  }

  public int doMore(int mask)
  {
    return 0;
  }

  // Accessors for the test results
  public long getDownloadCapacity()
  {
    return downloadCapacity;
  }
  public long getUploadCapacity()
  {
    return uploadCapacity;
  }
  public long getDownloadMaxBandwidth()
  {
    return downloadMaxBandwidth;
  }
  public long getUploadMaxBandwidth()
  {
    return uploadMaxBandwidth;
  }
  public int getDownloadPackets()
  {
    // Packets per second at the measured capacity. For example, 125000 bytes/s with 1000-byte
    // packets gives 125.
    return packetSize>0?(int)(downloadCapacity/packetSize):0;
  }
  public int getUploadPackets()
  {
    return packetSize>0?(int)(uploadCapacity/packetSize):0;
  }
  public int getPacketSize()
  {
    return packetSize;
  }
  public boolean isDownloadCapacityLowerBound()
  {
    return downloadCapacityLowerBound;
  }
  public boolean isUploadCapacityLowerBound()
  {
    return uploadCapacityLowerBound;
  }
  public int getQos()
  {
    return qos;
  }
  public int getState()
  {
    return state;
  }
  public int getPercentComplete()
  {
    // Progress within a state (0-100) is scaled to 0-99, so 100 is reported only once the state is
    // STATE_FINISHED. For example, progressInState 50 reports 49.
    return state==STATE_FINISHED?100:(99*progressInState/100);
  }
  public int[] getDownloadPacketCounts()
  {
    return downloadPacketCounts;
  }
  public long[] getDownloadTimes()
  {
    return downloadTimes;
  }
  public int[] getUploadPacketCounts()
  {
    return uploadPacketCounts;
  }
  public long[] getUploadTimes()
  {
    return uploadTimes;
  }
  public long[] getDownloadTargetRates()
  {
    return downloadTargetRates;
  }
  public long[] getUploadTargetRates()
  {
    return uploadTargetRates;
  }
  public long[] getDownloadAchievedRates()
  {
    return downloadAchievedRates;
  }
  public long[] getUploadAchievedRates()
  {
    return uploadAchievedRates;
  }
  public float[] getDownloadLossRates()
  {
    return downloadLossRates;
  }
  public float[] getUploadLossRates()
  {
    return uploadLossRates;
  }
  public boolean doUpload()
  {
    // Any value other than exactly "no", including an absent option, enables the phase.
    return !"no".equals(getStringOption("capacity_doupload"));
  }
  public boolean doDownload()
  {
    return !"no".equals(getStringOption("capacity_dodownload"));
  }

  /**
   * This test has no independent error condition
   */
  public ErrorCode getErrorCode()
  {
    return null;
  }

  /**
   **  Main body of the test
   */
  public void runTest()
  {
    // Set unconditionally, so a stopTest made before runTest starts has no lasting effect.
    running=true;
    state=STATE_DOWNLOAD;

    if(doDownload())
    {
      // Run the initial download capacity test
      progressInState=0;
      // runPhase returns false with progressInState still 0 only when connect fails. Its later
      // false returns all come after progress is set to 50, so the firewall hint appears only for
      // connection failures.
      if(!runPhase(true) && progressInState==0)
        OUT("Download connect failure, please ensure port "+
            getIntOption(literal("capacity.port"),-1)+" UDP is allowed on server and client firewalls");
      progressInState=100;
      reportProgress();
    }

    if(doUpload())
    {
      state=STATE_UPLOAD;
      // Run the initial upload capacity test
      progressInState=0;
      reportProgress();
      // Pause before the upload phase; a value of 0 or less skips it.
      int waitBetweenMs=getIntOption(literal("capacity_uploadwait"),5000);
      if(waitBetweenMs>0)
        U.sleep(waitBetweenMs);
      if(!runPhase(false) && progressInState==0)
        OUT("Upload connect failure, please ensure port "+
            getIntOption(literal("capacity.port"),-1)+" UDP is allowed on server and client firewalls");
      progressInState=100;
      reportProgress();
    }

    // STATE_FINISHING is reported once, and then STATE_FINISHED is set without a report; from then
    // on getPercentComplete returns 100.
    state=STATE_FINISHING;
    reportProgress();
    state=STATE_FINISHED;
  }


  /**
   *  Report the progress back - override to receive progress updates
   */
  public void reportProgress()
  {
  }

  /**
   * Measures one direction and returns true when a final reading was stored. It returns false if
   * connect fails or the test is stopped. The steps are: read options, connect, settle the
   * bandwidth ceiling, run confirmation passes of runStep searches, then run one timed measurement
   * at the best rate found and store its samples, capacity and, for download, QoS.
   */
  private boolean runPhase(boolean doDownload)
  {
    int clientPort=getMssOption(literal("capacity.port"),-1);

    // First establish the UDP connection
    packetSize=getIntOption(literal("capacity_udppacketsize"),1000);
    // Options are in units of 1000 bytes/s. The download default of 1500 gives 1,500,000 bytes/s
    // (12,000,000 bps); the upload default of 80 gives 80,000 bytes/s (640,000 bps).
    long initialBandwidth=(doDownload)?
      getIntOption(literal("capacity_udpinitialbandwidth"),1500)*1000L:
      getIntOption(literal("capacity_udpinitialubandwidth"),80)*1000L;
    int confirmations=getIntOption(literal("capacity_confirmations"),2);
    float significantLoss=getFloatOption(literal("capacity_significantloss"),5f);
    // Clamped to 1..10 passes, so 0 becomes 1 and 25 becomes 10.
    confirmations=Math.max(1,Math.min(10,confirmations));

    // Never set, so the final reading is never reported as a lower bound
    boolean hasSignificantLoss=false;
    progressInState=0;

    UDPSpeedClient udpclient=new UDPSpeedClient(getHostName(),clientPort,this);

    // Connect
    if(!udpclient.connect())
    {
      return false;
    }

    // Apply any bandwidth set by the test level definition.
    long clientMaxBandwidth=(doDownload)?
      getIntOption(literal("capacity_udpmaxbandwidth"),0):
      getIntOption(literal("capacity_udpmaxubandwidth"),0);
    // A value of 0 means no test-level cap. Only one adjustment in the else-if chain applies. A
    // cap below the initial rate lowers the initial rate to it. A cap above the server value is
    // clamped to that value. Otherwise a cap under 125000 bytes/s is raised to 125000. For
    // example, option 100 for upload gives 100000, which is not below 80000; if it is not above
    // the server value, it becomes 125000.
    if(clientMaxBandwidth!=0)
    {
      clientMaxBandwidth=clientMaxBandwidth*1000;
      if(clientMaxBandwidth<initialBandwidth)
      {
        OUT("Test level  ("+(8*clientMaxBandwidth)+" bps) can not be less than initial bandwidth ("+8*initialBandwidth+" bps), setting start bandwidth to parameter bandwidth");
        initialBandwidth=clientMaxBandwidth;
      }
      else if(clientMaxBandwidth>udpclient.getServerStart())
      {
        OUT("Test level ("+(8*clientMaxBandwidth)+" bps), max measurable bandwidth ("+(8L*udpclient.getServerStart())+" bps) can NOT be larger than global, setting global");
        clientMaxBandwidth=udpclient.getServerStart();
      }
      else if(clientMaxBandwidth<125000)
      {
        OUT("Test level ("+(8*clientMaxBandwidth)+" bps) too small, setting to "+1000000+" bps");
        clientMaxBandwidth=1000000/8;
      }
      OUT("Max measurable "+(doDownload?"download":"upload")+" bandwidth set at "+
          ((clientMaxBandwidth!=0)?("test level at "+8*clientMaxBandwidth+" bps,"):"")+
          " global="+(8L*udpclient.getServerStart())+" bps");
    }

    // Maximum bandwidth permitted by the test level, or else by the server
    long maxBandwidth=clientMaxBandwidth!=0?clientMaxBandwidth:udpclient.getServerStart();
    if(doDownload)
    {
      downloadMaxBandwidth=maxBandwidth;
    }
    else
    {
      uploadMaxBandwidth=maxBandwidth;
    }
    // Read back the max packets per second permitted by the server
    int maxPacketsPerSecond=udpclient.getServerCount();
    // The cast to long before multiplying avoids int overflow. For example, 10000 packets/s times
    // 1000 bytes gives 10,000,000 bytes/s, and maxBytes is the smaller of the two ceilings.
    long maxBandwidthBasedOnPacketsPerSecond=(long)maxPacketsPerSecond*packetSize;
    long maxBytes=Math.min(maxBandwidth,maxBandwidthBasedOnPacketsPerSecond);

    OUT("Max measurable bandwidth is min {"+(8*maxBandwidth)+", "+(8*maxBandwidthBasedOnPacketsPerSecond)+"} = "+(8*maxBytes)+" bps");
    OUT("Max transfer is "+udpclient.getServerEnd()+" bytes");

    // Set some reasonable initial values
    long startBandwidth=Math.min(initialBandwidth,maxBytes);
    long maxCapacityRecorded=0;
    boolean limited=false;
    long maxCapacityWithNoLoss=0;
    long maxCapacityWithAcceptableLoss=0;
    int iterations=0;

    // Passes stop early once a server ceiling has been hit.
    for(int confirm=0;confirm<confirmations && !limited;confirm++)
    {
      OUT("Beginning confirmation #"+(confirm+1)+"...");
      // Each pass starts with all bounds unknown (0). A pass ends once a good bound and a failing
      // bound are both known, or on stop, on a null step result, on an overrun, or on reaching a
      // ceiling.
      long knowledgeBadBandwidth=0;
      long lastBandwidth=0;
      long lowestKnowledgeGoodBandwidth=0;
      long initialKnowledgeGoodBandwidth=0;
      long bandwidth=startBandwidth;

      // Apply good bandwidth found by previous confirmations
      if(confirm>0)
      {
        // After an overrun, the pass starts from startBandwidth and seeds the no-loss bound, so a
        // single failing reading can end the search.
        if(!networkOverrun)
        {
          if(maxCapacityWithNoLoss>0)
          {
            bandwidth=maxCapacityWithNoLoss;
            OUT("Starting next confirmation at "+(8*bandwidth)+" bps (maximum rate found with no loss)");
          }
          else if(maxCapacityWithAcceptableLoss>0)
          {
            bandwidth=maxCapacityWithAcceptableLoss;
            OUT("No rate has been found which produces zero loss");
            OUT("So, starting next confirmation at "+(8*bandwidth)+" bps (maximum rate found with acceptable loss)");
          }
        }
        else
        {
          lowestKnowledgeGoodBandwidth=maxCapacityWithNoLoss;
        }
      }

      // ***********************************************************************************************************
      // Run an iterative binary search until we find the area upon which to focus our search
      // This is like a binary search, but each time we have at least two non-zero guesses (one of them
      // could still be zero if there was success but some loss occurred).
      // So we keep halving the difference each time we get a "good" reading.
      // If the data is really noisy, this still might not work because each time we get a bad reading
      // we narrow the area of concentration too much.
      // ***********************************************************************************************************
      while(running &&
          ((initialKnowledgeGoodBandwidth==0 && lowestKnowledgeGoodBandwidth==0) || knowledgeBadBandwidth==0))
      {
        // Counts steps across all passes, so step numbers in the log keep rising between
        // confirmations.
        iterations++;
        long res[]=runStep(udpclient,doDownload,bandwidth,lowestKnowledgeGoodBandwidth,initialKnowledgeGoodBandwidth,
            knowledgeBadBandwidth,iterations,significantLoss);
        // A null result means stop was requested during the step.
        if(res==null || res.length<4)
        {
          break;
        }
        // The rate just tested; at the end of the pass it becomes a candidate for
        // maxCapacityRecorded.
        lastBandwidth=bandwidth;
        bandwidth=res[0];
        lowestKnowledgeGoodBandwidth=res[1];
        initialKnowledgeGoodBandwidth=res[2];
        knowledgeBadBandwidth=res[3];

        // Keep record only of rates with acceptably low loss for the purposes of starting
        // another confirmation pass with only one iteration. Pointless doing high-loss iterations
        // because we do not want to BEGIN with a high-loss rate.
        maxCapacityWithAcceptableLoss=Math.max(initialKnowledgeGoodBandwidth,maxCapacityWithAcceptableLoss);
        // These running maxima survive across passes and choose where the next pass begins.
        maxCapacityWithNoLoss=Math.max(lowestKnowledgeGoodBandwidth,maxCapacityWithNoLoss);
        limited=false;

        // Deal with the problem of false overflow when low-loss bandwidth drops dramatically
        if(networkOverrun)
          if(lastBandwidth>bandwidth)
            networkOverrun=false;
          else
          {
            // The step overran and the next rate is not lower, so the pass ends and the next pass
            // restarts at the rate just tested. When the next rate is lower, the flag is cleared
            // and the search continues.
            startBandwidth=lastBandwidth;
            OUT("Test "+iterations+" overrun, network buffer interference detected");
            break;
          }

        // Check guess against permitted max
        if(bandwidth>=maxBandwidth)
        {
          OUT("Test bandwidth limited by server config (server permits max bandwidth of "+maxBandwidth+")");
          // Reaching either ceiling ends the pass and all further passes, and the result becomes
          // maxBytes rather than a measured rate.
          maxCapacityRecorded=maxBytes;
          limited=true;
          break;
        }
        else if(bandwidth>=maxBandwidthBasedOnPacketsPerSecond)
        {
          OUT("Test bandwidth limited by server config (server permits max packets per second of "+
              maxPacketsPerSecond+", for bandwidth limit of "+maxBandwidthBasedOnPacketsPerSecond+" [as packet size is "+packetSize+" bytes])");
          maxCapacityRecorded=maxBytes;
          limited=true;
          break;
        }
        else
        {
          // Forcing a non-zero good bound lets the loop end as soon as a bad bound exists, instead
          // of retrying at less than one packet per second.
          if(bandwidth<packetSize)
            lowestKnowledgeGoodBandwidth=1;
          if(!running)
            break;

          OUT("Test bandwidth is between "+(8*Math.max(lowestKnowledgeGoodBandwidth,initialKnowledgeGoodBandwidth))+" bps and "+(8*knowledgeBadBandwidth)+" bps (zero means 'unknown so far')");
          // Each search step adds 5 before and 5 after the 2 s pause, so five steps reach the 50%
          // cap reserved for the search.
          progressInState=Math.min(50,progressInState+5);
          reportProgress();
          // Pause before trying again
          try{Thread.sleep(2000);}
          catch(Exception e){}
          progressInState=Math.min(50,progressInState+5);
          reportProgress();
        }
      }

      // Finished a pass, do we have a new highest confirmed capacity?
      maxCapacityRecorded=Math.max(lastBandwidth,maxCapacityRecorded);
    }

    if(limited)
    {
      // if we were hitting the extreme upper limit, say our measure of bandwidth was "more than" because
      // we may not be testing high enough to find upper limit.
      if(doDownload)
      {
        downloadCapacityLowerBound=true;
      }
      else
      {
        uploadCapacityLowerBound=true;
      }
      maxCapacityRecorded=maxBytes;
    }

    progressInState=50;
    reportProgress();

    // Now do one final test at the bandwidth we determined
    String error="";

    // Clamped to 2000..90000 ms; for example, 500 becomes 2000 and 120000 becomes 90000.
    int testtime=getTestDurationMs();

    if(running)
    {
      // Finally, measure with numpackets
      int requestedPackets=(int)(testtime*(maxCapacityRecorded/packetSize)/1000);

      // requestedPackets may be too many: there is a server-imposed byte limit
      int numpackets=Math.min(requestedPackets,(int)(udpclient.getServerEnd()/packetSize));
      // requestedPackets is duration times packets per second: 8000 ms at 125000 bytes/s with
      // 1000-byte packets gives 8000*125/1000 = 1000. numpackets is capped so that
      // numpackets*packetSize stays within getServerEnd().
      if(requestedPackets>numpackets)
      {
        error=" (would be "+requestedPackets+" but limited due to server byte limit restriction)";
      }
      // Packets per second at the chosen rate.
      int testPackets=(int)(maxCapacityRecorded/packetSize);

      OUT("\n========================================================");
      long udpOverrunDivisor=getIntOption(literal("capacity_overrun"),25);
      // Expected seconds (integer division) times (1 + overrun%/100) in ms. For example, 1000
      // packets at 125 pps gives 8 * 1.25 * 1000 = 10000 ms. With 1000 packets at 300 pps the
      // division truncates to 3 s.
      long overrunMs=(long)((float)(numpackets/testPackets)*(float)(1.0+((float)udpOverrunDivisor/100.0))*1000f);
      OUT("Final test with bandwidth: "+(8*maxCapacityRecorded)+" bps, pps="+testPackets+", numpackets="+numpackets+error+
          " overrun limit="+overrunMs+" ms ...");

      // The upload phase's final run uses MODE_BOTH, while its search steps in runStep use
      // MODE_UPLOAD.
      udpclient.setParams(packetSize,testPackets,numpackets,doDownload?UDPSpeedClient.MODE_DOWNLOAD:UDPSpeedClient.MODE_BOTH,overrunMs);
      udpclient.start();
      long startTestTime=System.currentTimeMillis();
      // Next time to report progress, so reports come at most every 500 ms.
      long endTestTime=startTestTime+500;
      long now=0;

      while(running && udpclient.isRunning() && (now=System.currentTimeMillis())<udpclient.getDeadline())
      {
        // Maps elapsed time onto 50..99. For example, 4000 ms into an 8000 ms test gives 50 +
        // 4000*50/8000 = 75. The cap keeps 100 for completion.
        progressInState=Math.min(99,50+((int)(now-startTestTime))*50/testtime);
        if(now>endTestTime)
        {
          endTestTime=now+500;
          reportProgress();
        }
        try{Thread.sleep(100);}
        catch(Exception e){}
      }

      // True when the loop's last clock reading reached the client deadline, rather than the
      // client finishing first; the value is passed to stop.
      boolean slowLossTest=now>=udpclient.getDeadline();

      udpclient.stop(slowLossTest);

      long times[]=udpclient.getTimestamps();
      int counts[]=udpclient.getSizes();
      int nsamples=times==null?0:times.length;
      long bytesInBuffer=0;

      // Throughput is 1000*bytes/ms. For example, 1,000,000 bytes with a last timestamp of 8000 ms
      // gives 125000 bytes/s.
      for(int i=0;times!=null && i<times.length;i++)
        bytesInBuffer+=counts[i];
      long totalTimeInTest=(times!=null && times.length>0?(times[times.length-1]):0);
      long finalTestThroughput=totalTimeInTest>0?(1000*(bytesInBuffer)/totalTimeInTest):0;

      float loss=udpclient.getPercent();

      // A stop request discards the final reading before any result field is written.
      if(!running)
        return false;

      // For example, 1,000,000*1000/(8000*1000) = 125 packets/s. The value is -1 when the time or
      // the packet size is zero.
      int pps=totalTimeInTest>0&&packetSize>0?(int)((bytesInBuffer)*1000/(totalTimeInTest*packetSize)):-1;

      OUT("Final reading: Achieved "+(hasSignificantLoss&&loss<significantLoss?"more than ":"")+(8*finalTestThroughput)+" bps (="+(bytesInBuffer/1000)+" Kbytes in "+totalTimeInTest+" ms = "+pps+" pps) with loss="+loss+" %");

      progressInState=100;
      reportProgress();

      if(doDownload)
      {
        downloadCapacityLowerBound=hasSignificantLoss&&loss<significantLoss;
        downloadTimes=times;
        downloadPacketCounts=counts;
        downloadCapacity=finalTestThroughput;
        // Measure the quality of service over equal time slices
        if(nsamples>0)
        {
          // The span from the first to the last timestamp is split into 5 equal windows if it
          // exceeds 1000 ms, otherwise 3. The windows are measured from 0, so a 6000 ms span gives
          // 0-1200, 1200-2400 and so on.
          long numberApprox=(times[nsamples-1]-times[0]);
          long startTime=0;
          long endTime=times[nsamples-1];
          int chunks=numberApprox>1000?5:3;
          long max=0,min=999999999;
          for(int i=0;i<chunks;i++)
          {
            long startX=startTime+(numberApprox*i)/chunks;
            long endX=startTime+(numberApprox*(i+1))/chunks;
            // The window's byte total. mspersecond converts it to bps, so 150000 bytes in 1200 ms
            // gives 150000*8*1000/1200 = 1,000,000 bps.
            long persecond=countPacketsInWindow(downloadTimes,downloadPacketCounts,startX,endX,endTime);
            long mspersecond=(endX-startX)>0?persecond*8*1000/(endX-startX):0;
            min=Math.min(persecond,min);
            max=Math.max(persecond,max);
            OUT(literal(" [")+startX+
                literal(",")+endX+
                literal(") = ")+Long.toString(persecond)+literal(" bytes")+(mspersecond>0?(literal(" (")+Long.toString(mspersecond)+" bps)"):""));
          }
          if(max>0)
          {
            // For example, a slowest window of 80000 bytes and a fastest of 100000 gives qos 80.
            qos=(int)(min*100/max);
            OUT(literal("QOS=")+qos+literal("% (")+min+literal("/")+max+literal(")"));
          }
          return true;
        }
      }
      else
      {
        uploadCapacityLowerBound=hasSignificantLoss&&loss<significantLoss;
        uploadTimes=times;
        uploadPacketCounts=counts;
        uploadCapacity=finalTestThroughput;
      }
      return true;
    }
    return false;
  }

  /**
   * Streams at initialBandwidth for about two seconds' worth of packets, logs the outcome, and
   * returns {next rate, highest no-loss rate, highest acceptable-loss rate, lowest failing rate}.
   * It returns null if stopped. The loss level chooses the branch: a server error, loss over 99%,
   * loss above the no-loss threshold, or effectively no loss.
   */
  private long[] runStep(UDPSpeedClient udpclient,boolean doDownload,long initialBandwidth,
                         long currentKnownLowMaxCapacityWithNoLoss,
                         long currentKnownLowMaxCapacityWithAcceptableLoss,
                         long currentKnownHighIncapableCapacity,
                         int numIterations,
                         float significantLoss)
  {
    // Start test
    int requestedPackets=(int)(initialBandwidth/packetSize)*2;

    // For example, 125000 bytes/s with 1000-byte packets gives 125 pps, so 250 packets, capped by
    // the server byte limit.
    int testPackets=Math.min(requestedPackets,(int)(udpclient.getServerEnd()/packetSize));
    int packetsPerSecond=(int)(initialBandwidth/packetSize);
    // Loss at or below this percentage (default 0.1) counts as no loss.
    double errorThreshold=getDoubleOption(literal("capacity_noloss"),.1);

    String error="";
    if(requestedPackets>testPackets)
    {
      error=" (would be "+requestedPackets+" but limited due to server byte limit restriction)";
    }
    OUT("\n--------------------------------------------------------");

    long udpOverrunDivisor=getIntOption(literal("capacity_overrun"),25);
    // For example, 250 packets at 125 pps gives 2 s * 1.25 = 2500 ms.
    long overrunMs=(long)((float)(testPackets/packetsPerSecond)*(float)(1.0+((float)udpOverrunDivisor/100.0))*1000f);
    OUT("Test "+numIterations+", attempting to stream bandwidth: "+(8*initialBandwidth)+" bps, pps="+packetsPerSecond+", numpackets="+testPackets+error+
        " overrun limit="+overrunMs+" ms ...");

    udpclient.setParams(packetSize,packetsPerSecond,testPackets,doDownload?UDPSpeedClient.MODE_DOWNLOAD:UDPSpeedClient.MODE_UPLOAD,overrunMs);
    udpclient.start();
    // Cleared before each measurement so that it reflects only this step.
    networkOverrun=false;
    long startTestTime=System.currentTimeMillis();
    long now=0;
    long logTime=startTestTime+500;
    // Loop on display
    while(running && udpclient.isRunning() && (now=System.currentTimeMillis())<udpclient.getDeadline())
    {
      try{Thread.sleep(100);} 
      catch(Exception e2){}
      if(now>logTime)
      {
        logTime=now+500;
        reportProgress();
      }
    }
    boolean sendCompleted=now>=udpclient.getDeadline();
    udpclient.stop(sendCompleted);

    long bytesReceived=0;
    long totalTimeInTest=0;
    long throughput;

    float loss=udpclient.getPercent();
    // Truncated to one decimal for display, so 3.47 becomes "3.4 %".
    String lossString=(int)(10f*loss)/10d+" %";

    if(!running)
      return null;

    if(doDownload)
    {
      // Download results come from the client's sample arrays, while upload uses the client's two
      // result values as elapsed ms and bytes.
      long times[]=udpclient.getTimestamps();
      int counts[]=udpclient.getSizes();
      for(int i=0;times!=null && i<times.length;i++)
        bytesReceived+=counts[i];
      totalTimeInTest=(times!=null && times.length>0?(times[times.length-1]):0);
      throughput=totalTimeInTest>0?(1000*(bytesReceived)/totalTimeInTest):0;
      downloadCapacity=throughput;
      // Provisional value: the loss branches below clear it whenever loss exceeds 99% or the
      // no-loss threshold.
      downloadCapacityLowerBound=loss<significantLoss;
      // Keep a log of test results
      downloadTargetRates=appendLong(downloadTargetRates,initialBandwidth);
      downloadAchievedRates=appendLong(downloadAchievedRates,throughput);
      downloadLossRates=appendFloat(downloadLossRates,loss);
    }
    else
    {
      totalTimeInTest=udpclient.getResultValue1();
      bytesReceived=udpclient.getResultValue2();
      throughput=totalTimeInTest>0?(1000*(bytesReceived)/totalTimeInTest):0;
      uploadCapacity=throughput;
      uploadCapacityLowerBound=loss<significantLoss;
      // Keep a log of test results
      uploadTargetRates=appendLong(uploadTargetRates,initialBandwidth);
      uploadAchievedRates=appendLong(uploadAchievedRates,throughput);
      uploadLossRates=appendFloat(uploadLossRates,loss);
    }

    int pps=totalTimeInTest>0&&packetSize>0?(int)((bytesReceived)*1000/(totalTimeInTest*packetSize)):-1;
    OUT("Achieved "+(8*throughput)+" bps (="+(bytesReceived/1000)+" Kbytes in "+totalTimeInTest+" ms = "+pps+" pps) with loss="+lossString);

    if(!running)
      return null;

    // A step that ran longer than its overrun limit with loss within significantLoss sets the flag
    // that runPhase checks.
    if(totalTimeInTest>overrunMs && (loss<=significantLoss))
    {
      networkOverrun=true;
    }

    if(udpclient.getServerErrorCode()>0)
    {
      OUT("Cannot measure bandwidth - the server does not support testing this fast. Server settings may have been changed as this test was taking place.");
      // Long.MAX_VALUE as the next rate is at least as large as any ceiling, so runPhase treats it
      // as server-limited and stops searching.
      return new long[]{
              Long.MAX_VALUE,
              currentKnownLowMaxCapacityWithNoLoss,currentKnownLowMaxCapacityWithAcceptableLoss,
              currentKnownHighIncapableCapacity
            };
    }
    else if(loss>99)
    {
      OUT("Significant packet loss detected ("+lossString+"). Halving bandwidth for next test.");
      if(doDownload)
      {
        downloadCapacityLowerBound=false;
      }
      else
      {
        uploadCapacityLowerBound=false;
      }
      pauseAfterLoss();
      // Halves the rate and records the failing bound as the lower of the known one and this rate.
      // For example, a failure at 400000 gives a next rate of 200000 and a failing bound of 400000
      // if none was lower.
      return new long[]{(initialBandwidth)/2,currentKnownLowMaxCapacityWithNoLoss,
              currentKnownLowMaxCapacityWithAcceptableLoss,
              (currentKnownHighIncapableCapacity>0 && currentKnownHighIncapableCapacity<initialBandwidth?
               currentKnownHighIncapableCapacity:initialBandwidth)};
    }
    else if(loss>errorThreshold)
    {
      OUT("Some packet loss detected ("+lossString+"). Using this to calculate bandwidth for next test.");
      if(doDownload)
      {
        downloadCapacityLowerBound=false;
      }
      else
      {
        uploadCapacityLowerBound=false;
      }
      // If no no-loss rate is known yet, the rate is scaled by the delivered fraction: 20% loss at
      // 500000 gives 400000. Otherwise the next try is 20% higher, and loss above significantLoss
      // also makes this rate the failing bound.
      long lBandwidth;
      if(currentKnownLowMaxCapacityWithNoLoss<=0)
      {
        lBandwidth=(long)((100f-loss)*(initialBandwidth)/100.0);
      }
      else
      {
        // Test again - higher than previous
        lBandwidth=12*(initialBandwidth)/10;
        if(loss>significantLoss)
          // No longer consider this rate acceptable
          currentKnownHighIncapableCapacity=
            currentKnownHighIncapableCapacity>0 && currentKnownHighIncapableCapacity<initialBandwidth?
            currentKnownHighIncapableCapacity:initialBandwidth;

      }
      // Loss-rate was too high to consider this rate truly acceptable
      if(loss>significantLoss)
        pauseAfterLoss();
      else
        // Rate was losing packets, but not enough to consider it high-loss; record it
        currentKnownLowMaxCapacityWithAcceptableLoss=Math.max(initialBandwidth,currentKnownLowMaxCapacityWithAcceptableLoss);

      return new long[]{lBandwidth,currentKnownLowMaxCapacityWithNoLoss,
              currentKnownLowMaxCapacityWithAcceptableLoss,
              currentKnownHighIncapableCapacity};
    }
    else
    {
      // Test again - higher than previous
      return new long[]{
              12*(initialBandwidth)/10,
              Math.max(currentKnownLowMaxCapacityWithNoLoss,initialBandwidth),
              Math.max(currentKnownLowMaxCapacityWithAcceptableLoss,initialBandwidth),
              currentKnownHighIncapableCapacity
            };
    }
  }

  /**
   * Estimates the bytes falling in [startTime, endTime). Each sample's count is treated as spread
   * evenly from the previous timestamp to its own, and the overlapping share is added. The bucket
   * end is forced at least one tick past the previous time and no later than lastTime. For
   * example, 1000 bytes over 100-200 with a window of 150-400 overlaps 50 of 100 ms and adds 500.
   */
  private int countPacketsInWindow(long[] times,int[] counts,long startTime,long endTime,long lastTime)
  {
    int count=0;
    for(int i=0;i<times.length;i++)
    {
      long lastBucketTime=i>0?times[i-1]:0;

      long thisBucketTime=Math.min(lastTime,Math.max(lastBucketTime+U.getTickResolution(),times[i]));
      long bucketInterval=Math.min(endTime,thisBucketTime)-Math.max(startTime,lastBucketTime);

      if(bucketInterval>0)
        count+=counts[i]*bucketInterval/(thisBucketTime-lastBucketTime);
    }
    return count;
  }

  private void pauseAfterLoss()
  {
    // Wait time in ms after a lossy step (default 1000); a value of 0 or less skips the pause.
    int lossWaitMs=getIntOption(literal("capacity_losswait"),1000);

    if(lossWaitMs>0)
    {
      try{Thread.sleep(lossWaitMs);}
      catch(Exception e){}
    }
  }

  private static long[] appendLong(long[] array,long value)
  {
    // Copies into an array one element longer on each call; a null array is treated as empty.
    long[] ret=array==null?new long[1]:new long[array.length+1];
    if(array!=null)
      System.arraycopy(array,0,ret,0,array.length);
    ret[ret.length-1]=value;
    return ret;
  }

  private static float[] appendFloat(float[] array,float value)
  {
    float[] ret=array==null?new float[1]:new float[array.length+1];
    if(array!=null)
      System.arraycopy(array,0,ret,0,array.length);
    ret[ret.length-1]=value;
    return ret;
  }

  private int getTestDurationMs()
  {
    // For example, a setting of 500 becomes 2000 and 120000 becomes 90000.
    return
      Math.max(
        2000,
        Math.min(
          90000,
          getIntOption(literal("capacity_testtime"),8000)));
  }

  public URL getBaseUrl()
  {
    try
    {
      // Any exception while building the URL yields null.
      return new URL("http://"+getHost()+":"+getHTTPPort()+"/");
    }
    catch(Exception e)
    {
      return null;
    }
  }

  private String getStringOption(String optionname)
  {
    return getTestOption(optionname,null);
  }

  private int getIntOption(String optionname,int defaultValue)
  {
    return getTestOption(optionname,defaultValue);
  }

  private double getDoubleOption(String optionname,double defaultValue)
  {
    return getTestOption(optionname,defaultValue);
  }

  private float getFloatOption(String optionname,float defaultValue)
  {
    return getTestOption(optionname,defaultValue);
  }

  private String getHostName()
  {
    return getHost();
  }

  public void stopTest()
  {
    // Loops re-check this between sleeps of at most 100 ms. The 2 s pause between search steps and
    // the loss pause complete before it is seen.
    running=false;
  }

  public int getTestTimeout()
  {
    return 1200;
  }

  public String getResults()
  {
    // Capacities and ceilings are multiplied by 8 to report bps. Packets are per second, the
    // packet size is in bytes, and qos is a percentage.
    StringBuffer buf=new StringBuffer();

    buf.append(literal("&capacity.dcapacity=")).append(getDownloadCapacity()*8);
    buf.append(literal("&capacity.ucapacity=")).append(getUploadCapacity()*8);

    buf.append(literal("&capacity.dmaxbandwidth=")).append(getDownloadMaxBandwidth()*8);
    buf.append(literal("&capacity.umaxbandwidth=")).append(getUploadMaxBandwidth()*8);

    buf.append(literal("&capacity.dpackets=")).append(getDownloadPackets());
    buf.append(literal("&capacity.upackets=")).append(getUploadPackets());

    buf.append(literal("&capacity.packetsize=")).append(getPacketSize());

    buf.append(literal("&capacity.qos=")).append(getQos());

    return buf.toString();
  }

  public String getDetailResults()
  {
    // Each block is added only when all of its arrays exist, so a skipped direction adds nothing.
    // Sample series are first merged by equal timestamps.
    int[][] dcounts=CapacityTest.splitByRuns(getDownloadTimes(),getDownloadPacketCounts());
    int[][] ucounts=CapacityTest.splitByRuns(getUploadTimes(),getUploadPacketCounts());

    long[] dctr=getDownloadTargetRates();
    long[] dcar=getDownloadAchievedRates();
    float[] dlr=getDownloadLossRates();
    long[] uctr=getUploadTargetRates();
    long[] ucar=getUploadAchievedRates();
    float[] ulr=getUploadLossRates();

    String results="";

    if(dcounts!=null)
    {
      results+=
        literal("&detail.dms=")+URLEncoder.encode(joinInts(dcounts[0]))+
        literal("&detail.dby=")+URLEncoder.encode(joinInts(dcounts[1]));
    }

    if(ucounts!=null)
    {
      results+=
        literal("&detail.ums=")+URLEncoder.encode(joinInts(ucounts[0]))+
        literal("&detail.uby=")+URLEncoder.encode(joinInts(ucounts[1]));
    }
    if(dctr!=null && dcar!=null && dlr!=null)
    {
      results+=
        literal("&detail.dtg=")+URLEncoder.encode(U.join(dctr,","))+
        literal("&detail.dac=")+URLEncoder.encode(U.join(dcar,","))+
        literal("&detail.dlo=")+URLEncoder.encode(U.join(dlr,","));
    }
    if(uctr!=null && ucar!=null && ulr!=null)
    {
      results+=
        literal("&detail.utg=")+URLEncoder.encode(U.join(uctr,","))+
        literal("&detail.uac=")+URLEncoder.encode(U.join(ucar,","))+
        literal("&detail.ulo=")+URLEncoder.encode(U.join(ulr,","));
    }

    return results;
  }

  /**
   * Merges consecutive samples with equal timestamps, summing their counts and narrowing times to
   * int. For example, times [0,0,5,9] with counts [100,200,50,10] become [0,5,9] and [300,50,10].
   * It returns null if either input is null.
   */
  private static int[][] splitByRuns(long[] times,int[] counts)
  {
    if(times==null || counts==null)
      return null;

    int[] rettimes=new int[times.length];
    int[] retcounts=new int[counts.length];

    int nelements=0;
    int runLength;
    // runLength is always at least 1, because times[i] equals itself, so i always advances.
    for(int i=0;i<rettimes.length;i+=runLength)
    {
      int count=0;
      for(runLength=0;i+runLength<rettimes.length && times[i+runLength]==times[i];runLength++)
        count+=counts[i+runLength];

      rettimes[nelements]=(int)times[i];
      retcounts[nelements]=count;
      nelements++;
    }

    int[][] ret=new int[2][nelements];
    System.arraycopy(rettimes,0,ret[0],0,nelements);
    System.arraycopy(retcounts,0,ret[1],0,nelements);

    return ret;
  }

  /**
   * Gives "1,2,3" for {1,2,3}, and an empty string for null or empty input.
   */
  private static String joinInts(int[] nums)
  {
    StringBuffer buf=new StringBuffer();

    for(int i=0;nums!=null && i<nums.length;i++)
    {
      if(buf.length()>0)
        buf.append(',');
      buf.append(nums[i]);
    }

    return buf.toString();
  }

  /**
   * Literal
   */
  private static String literal(String str)
  {
    return str;
  }
}
