// Stand-in for the monitoring agent that loads a plug-in: the one short example of the host's part.
// java -cp target/classes standin.Agent <plug-in class> [name=value ...]
package standin;

import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.RTAPluginTest;

public class Agent {
    public static void main(String[] args) throws Exception {
        Hashtable options = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        AgentTest test = new AgentTest("1", 1);
        RTAPluginTest plugin = (RTAPluginTest) Class.forName(args[0])
                .getConstructor(Hashtable.class, AgentTest.class).newInstance(options, test);
        plugin.runTest();
        System.out.println("RESULTS " + plugin.getResults());
        System.out.println("DETAILS " + plugin.getDetailResults());
        System.exit(0);
    }
}
