package weltavia.conference;

/** Shared helpers: sleeping, clocks and joining numbers into text. */
public class U{private U(){}
private static long tickResolution;

/** sleeps for ms milliseconds; an interrupt ends the sleep early */
public static void sleep(long ms){try{if(ms>0)Thread.sleep(ms);}catch(InterruptedException ex){}}

/** a random delay in 0..bound-1 ms, so that tests started together do not send at once */
public static int random(int bound){return bound>0?(int)(Math.random()*bound):0;}

/** the smallest step of currentTimeMillis in ms, at least 1, measured once */
public static synchronized long getTickResolution(){
// Zero means not yet measured; the method is synchronized, so the measurement runs once.
if(tickResolution==0){
// Waiting for the first change aligns the start with a tick edge, so t1 to t2 spans one whole step
// rather than the end of one.
long t0=System.currentTimeMillis(),t1;
while((t1=System.currentTimeMillis())==t0);
long t2;
while((t2=System.currentTimeMillis())==t1);
tickResolution=Math.max(1,t2-t1);}
return tickResolution;}

public static String join(long[]arr,String sep){
StringBuffer sb=new StringBuffer();
// The separator goes before every element but the first; an empty array gives an empty string.
for(int i=0;i<arr.length;i++)sb.append((i>0?sep:"")+arr[i]);
return sb.toString();}

public static String join(float[]arr,String sep){
StringBuffer sb=new StringBuffer();
// Same joining as the long version.
for(int i=0;i<arr.length;i++)sb.append((i>0?sep:"")+arr[i]);
return sb.toString();}

public static long now(){return System.currentTimeMillis();}
public static long currentTimeMillis(){return System.currentTimeMillis();}
public static long nanoTime(){return System.nanoTime();}

/** one byte per char, the low byte, as IO's other writers do */
public static byte[] toBytes(String s){return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);}
}
