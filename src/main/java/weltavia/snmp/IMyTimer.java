package weltavia.snmp;

/**
 * MyTimer Interface to be implemented by classes to be sent to the MyTimer
 * object
 */
public interface IMyTimer {
    /** Notification callback executed when timer expires */
    public void timerExpired(MyTimer ref);
}
