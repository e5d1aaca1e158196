// Stand-in for the host agent's plug-in base class, which no registry serves: only the members
// the plug-ins call, reading options from the Hashtable and printing log and result lines.
package myspeedserver.rta;

import java.util.Date;
import java.util.Hashtable;

public abstract class RTAPluginTest {
    private Hashtable options;

    public RTAPluginTest(Hashtable options, AgentTest test) {
        this.options = options;
    }

    public String getTestOption(String name, String defaultValue) {
        Object value = options.get(name);
        return value != null ? value.toString() : defaultValue;
    }

    public int getTestOption(String name, int defaultValue) {
        try {
            return Integer.parseInt(getTestOption(name, (String) null).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float getTestOption(String name, float defaultValue) {
        try {
            return Float.parseFloat(getTestOption(name, (String) null).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getTestOption(String name, double defaultValue) {
        try {
            return Double.parseDouble(getTestOption(name, (String) null).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getMssOption(String name, int defaultValue) {
        return getTestOption("mss." + name, defaultValue);
    }

    public String getHost() {
        return getTestOption("mss.host", "localhost");
    }

    public int getHTTPPort() {
        return getTestOption("mss.httpport", 80);
    }

    public void OUT(String message) {
        System.out.println(new Date() + " " + getClass().getSimpleName() + ": " + message);
    }

    public void sendToEngine(String result, String instanceId, int testSpecId) {
        System.out.println("RESULT instance=" + instanceId + " spec=" + testSpecId + " " + result);
    }

    public abstract void runTest();

    public abstract void stopTest();

    public abstract int doMore(int value);

    public abstract int getTestTimeout();

    public abstract ErrorCode getErrorCode();

    public abstract int getPercentComplete();

    public abstract String getResults();

    public abstract String getDetailResults();
}
