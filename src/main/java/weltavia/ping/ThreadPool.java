package weltavia.ping;

import comx.visualware.win32.Win32;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide pool of ping threads. Requests wait in a bounded queue; a worker sends each
 * ping through the native library and hands the reply to the request's listener.
 */
public
class
  ThreadPool
{
  /**
   * Null until init() runs; execute() before then throws a NullPointerException.
   */
  private static ThreadPoolExecutor m_pool = null;

  /**
   * Sets up the shared pool: the number of threads, the bound of the waiting queue and the
   * prefix of the threads' names.
   */
  public static synchronized
  void
    init(
    int threads,
    int queueBound,
    final String prefix
    )
  {
    ThreadFactory factory = new ThreadFactory()
    {
      private int m_count = 0;

      // Synchronized because the pool can create threads from several callers at once; names run
      // prefix-1, prefix-2 and so on.
      public synchronized Thread newThread( Runnable r )
      {
        Thread thread = new Thread( r, prefix + "-" + (++m_count) );
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon( true );
        return thread;
      }
    };
    // Core and maximum sizes are equal, so the pool stays at threads workers. When all are busy
    // and queueBound requests already wait, execute() throws a RejectedExecutionException.
    m_pool = new ThreadPoolExecutor( threads, threads, 0L, TimeUnit.MILLISECONDS,
                                     new ArrayBlockingQueue( queueBound ), factory );
  }

  /**
   * Queues the request for the next free worker.
   */
  public
  void
    execute(
    final PingRequest request
    )
  {
    m_pool.execute( new Runnable()
    {
      public void run()
      {
        // The worker is held in this call until the ping replies or its timeout passes.
        String line = Win32.ping( request.getIp(), request.getTtl(), request.getSize(),
                                  request.getTimeout(), request.getId(), request.getType(),
                                  request.getPort() );
        PingReply reply = new PingReply( line );
        reply.setRequest( request );
        // The reply takes the request's send time, so the time is measured from the request.
        reply.m_sentTime = request.m_sentTime;
        request.notifyListener( reply );
      }
    } );
  }
}
