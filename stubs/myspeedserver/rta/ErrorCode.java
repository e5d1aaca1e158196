// Stand-in for the host agent's error report: a code, a message and named details.
package myspeedserver.rta;

import java.util.Hashtable;

public class ErrorCode {
    private int code;
    private String message;
    private Hashtable details = new Hashtable();

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void addDetail(String name, String value) {
        details.put(name, value);
    }
}
