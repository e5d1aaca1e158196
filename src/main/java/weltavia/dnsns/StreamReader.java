package weltavia.dnsns;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * <p>
 * Daemon thread that copies each line read from an input stream to a
 * PrintStream, optionally preceded by a prefix.
 * </p>
 **/

public class StreamReader extends Thread {
	private String prefix;
	private InputStream input;
	private PrintStream output;
	public StreamReader(InputStream input, PrintStream output) {
    	this.input = input;
    	this.output = output;
    	// Daemon status lets the JVM exit while this thread still blocks on a read.
    	setDaemon(true);
    	setName("StreamReader");
    	// The thread starts inside the constructor, so fields must be assigned before this call;
    	// nothing set afterwards is seen reliably.
    	start();    	  		
	}
	public StreamReader(String prefix, InputStream input, PrintStream output) {
		this.prefix = prefix;
    	this.input = input;
    	this.output = output;
    	setDaemon(true);
    	setName("VR-StreamReader"+ ((prefix != null) ? ("(" + prefix + ")") : ""));
    	start();    	  		
	}
	public void run() {
		try {
	      	String line;
	      	DataInputStream fromInput = new DataInputStream(this.input);
            // readLine decodes bytes without a charset and ends at end of stream.
            while ((line = fromInput.readLine()) != null) {
		      // With a null prefix lines are copied unchanged; with "dns" each line gets "dns: "
		      // in front.
		      output.println(((prefix != null) ? (prefix + ": ") : "") + line);
            }
	    } catch (Exception ioe) {
	    	// Errors while reading end the thread silently.
	    }		
	}
}
