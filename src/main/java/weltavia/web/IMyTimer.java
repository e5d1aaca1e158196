/*
 * Callback contract MyTimer uses to notify its listener on expiry.
 */
package weltavia.web;

public interface IMyTimer {
   public void timerExpired(MyTimer timer);
}
