/*
 * An empty public class with no fields or methods of its own.
 */
package weltavia.conference;

public class Lock{}
