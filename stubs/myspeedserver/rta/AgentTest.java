// Stand-in for the host agent's description of one scheduled test: its instance and spec ids.
package myspeedserver.rta;

public class AgentTest {
    private String instanceId;
    private int testSpecId;

    public AgentTest(String instanceId, int testSpecId) {
        this.instanceId = instanceId;
        this.testSpecId = testSpecId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getTestSpecId() {
        return testSpecId;
    }
}
