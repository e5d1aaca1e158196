/*
 * Empty class; PingTest uses a static instance of it as the monitor for its one-time setup.
 */
package weltavia.ping;

public
class
  Lock
{
}
