package weltavia.web;

/**
 * Repeating timer that calls back its listener on a separate thread.
 *
 */
public class MyTimer implements Runnable {
    
    /**
     * Cleared by stop(), so a callback must not run after stop.
     */
    private IMyTimer listener;     // call to back to caller
    private Thread thread;         // thread object
    private boolean running = true;// thread running flag
    /**
     * run() serves two roles: the first call runs the timer loop, and every later call is a single
     * callback.
     */
    private boolean started;       // thread started flag
    private volatile int callbackDepth; // callback depth
    private long interval;    	   // millis

    public MyTimer(IMyTimer listener, long interval) {
        this(listener, interval, null);
    }

    public MyTimer(IMyTimer listener, long interval, String threadName) {
        this.listener = listener;
        this.interval = interval;

        // create and start new thread to perform operation
        this.thread = new Thread(this, threadName != null ? threadName : "Timer for " + this.listener);
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Wakes the wait() in run() so the loop can see running == false without waiting out the rest
     * of the interval.
     */
    public synchronized void stop() {
        this.running = false;
        if ( this.thread != null ) {
            this.thread = null;
            notify();
        }
        // Cleanup
        this.listener = null;
    }

    public void run() {
        // Only the constructor's thread finds started false; the callback threads started below
        // run the else branch.
        if(!started) {
            started = true;
            while(running) {
                // With an interval of zero or less, the loop does not wait between ticks.
                if(interval > 0) {
                    try { synchronized(this) { wait(interval); } } catch(Exception e) {}
                }
                if(running){
                    // Skips a tick while an earlier callback is still running, so callbacks never
                    // overlap.
                    if (callbackDepth == 0) { // only if nothing yet out
                        callbackDepth++;
                        new Thread(this, Thread.currentThread().getName() + "-Timer callback").start();
                    }
                }
            }
        }
        else {
            // The loop raised the depth before starting this thread. Exceptions from the listener are
            // swallowed so that the depth count still goes back down.
            try { listener.timerExpired(this); } catch(Exception e) {}
            callbackDepth--;
        }
    }
}
