package weltavia.conference;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

//round trip time measurer
public class RTT implements Runnable{private boolean running;private String host;private int port,sampleCount;private long startTime;private int[]samples;

/**
 * Returns connect time in milliseconds, at least 1, or -1 on any failure.
 */
private int measureConnectTime(InetAddress adr,int port){
Socket sock=null;
try{
startTime=U.currentTimeMillis();
long startNanos=U.nanoTime();
sock=new Socket();
sock.bind(null);
sock.connect(new InetSocketAddress(adr,port),2000);
sock.setSoLinger(true,2);
this.startTime=U.currentTimeMillis();
return Math.max(1,(int)((U.nanoTime()-startNanos)/1000000)); //use at least 1 to differentiate from indeterminate -1
}
catch(Throwable ex){return -1;}
finally{try{sock.close();}catch(Throwable ex){}}}

/**myRTT.measure(address,port,count)
address is measured to generate and record count round-trip times */
public void measure(String address,int port,int count){
running=true;host=address;this.port=port;sampleCount=count;
Thread thread=new Thread(this,"Conference-RTT");thread.start();
// Waits at most about 8 seconds, joining in 1 s steps, then clears running so the worker stops
// taking new samples.
for(startTime=U.currentTimeMillis();thread.isAlive()&&U.currentTimeMillis()-startTime<8000;)try{thread.join(1000);}catch(Throwable ex){}
running=false;}

/**myRTT.getSamples()
return the array of measured round-trip times; index 0 is the oldest sample */
public int[]getSamples(){return samples;}

/**myRTT.getMin()
return the minimum round-trip time measured */
public int getMin(){int rslt=60000;for(int i=0;samples!=null&&i<samples.length;i++)if(samples[i]!=-1)rslt=Math.min(rslt,samples[i]);return rslt;}

/**myRTT.getMax()
return the maximum round-trip time measured */
public int getMax(){int rslt=-1;for(int i=0;samples!=null&&i<samples.length;i++)if(samples[i]!=-1)rslt=Math.max(samples[i],rslt);return rslt;}

/**myRTT.getAverage()
return the average round-trip time measured */
public int getAverage(){int rslt=0,count=0;for(int i=0;samples!=null&&i<samples.length;i++)if(samples[i]!=-1){rslt+=samples[i];count++;}return count>0?rslt/count:-1;}

public void run(){
// The name is resolved, then its text address resolved again, giving an address with no hostname
// lookup.
startTime=U.currentTimeMillis();InetAddress adr=null;try{adr=InetAddress.getByName(InetAddress.getByName(host).getHostAddress());}catch(Throwable ex){}
if(adr!=null){
startTime=U.currentTimeMillis();
int port=this.port;if(port<=0)port=80;

//warm-up connection; its result is discarded
measureConnectTime(adr,port);

int[]arr=sampleCount>0?new int[sampleCount]:null;if(arr!=null)java.util.Arrays.fill(arr,-1);
// Slots not reached after running clears stay -1, so the min, max and average skip them.
for(int i=0;running&&i<sampleCount;i++)arr[i]=measureConnectTime(adr,port);
// sampleCount of 0 or less leaves arr null, so this line throws and samples is left unchanged.
int[]newSamples=new int[arr.length+(samples==null?0:samples.length)];if(samples!=null)System.arraycopy(samples,0,newSamples,0,samples.length);
// New samples go at the end, keeping index 0 the oldest.
System.arraycopy(arr,0,newSamples,newSamples.length-arr.length,arr.length);
samples=newSamples;}}
}
