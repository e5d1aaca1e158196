package weltavia.conference;

//call a listener's onTimer method at regular intervals
public class MyTimer implements Runnable{private boolean running=true,started;
private volatile int callbackDepth;private Thread thread;private IMyTimer listener;private long interval;

/**new MyTimer(listener,interval)
listener = its onTimer method will be called repeatedly
interval = time in ms between calls */public MyTimer(IMyTimer listener,long interval){this(listener,interval,null);}

/**new MyTimer(listener,interval,name)
same as MyTimer(listener,interval), but name = thread's name */
public MyTimer(IMyTimer listener,long interval,String name){this.listener=listener;this.interval=interval;
thread=new Thread(this,name==null?"Timer for "+listener:name);thread.setDaemon(true);thread.start();}

/**timer.cancel()
stops renewed repeat calling of onTimer */
public synchronized void cancel(){running=false;
if(thread!=null){
thread=null;
notify(); //wakes the thread's wait
}
listener=null;}
/**
 * The same Runnable serves two threads: the first run loops as the scheduler, every later run is
 * one callback.
 */
public void run(){if(!started){started=true;
while(running){
// Waiting inside synchronized lets cancel's notify end the wait at once rather than after a full
// interval.
if(interval>0)try{synchronized(this){wait(interval);}}catch(Exception ex){} //note that this thread can be interrupted
// A new callback starts only when none is in progress, so a slow onTimer skips ticks instead of
// piling up threads. The loop counts the callback before starting it, so the next tick sees it.
if(running&&callbackDepth==0){callbackDepth++;new Thread(this,"Timer callback").start();}}}
else{try{listener.onTimer(this);}
catch(Exception ex){}
callbackDepth--;}}
}
