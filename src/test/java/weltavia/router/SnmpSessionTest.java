package weltavia.router;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weltavia.Services;

public class SnmpSessionTest {
    private static final String SYS_DESCR = "weltavia test agent";

    @Test
    public void getOfSysDescrGivesTheConfiguredText() throws Exception {
        SnmpPduResponse response = new SnmpPduResponse(512);

        assertEquals(SnmpSession.STATUS_OK, get("public", response));
        assertEquals(SYS_DESCR, response.getPdu(0).getDisplayValue());
    }

    @Test
    public void wrongCommunityGetsNoAnswer() throws Exception {
        // snmpd drops a request with an unknown community; the receive timeout ends the get.
        assertEquals(SnmpSession.STATUS_GET_FAIL_RECEIVE, get("private", new SnmpPduResponse(512)));
    }

    private static int get(String community, SnmpPduResponse response) throws Exception {
        SnmpSession session = new SnmpSession("127.0.0.1", community, Services.snmpd(SYS_DESCR), 1, 0);
        try {
            assertEquals(SnmpSession.STATUS_OK, session.open());
            SnmpPduRequest request = new SnmpPduRequest();
            request.addEntry(request.encodeOid(new SnmpMibOid(".1.3.6.1.2.1.1.1.0")));
            return session.get(request, response, true);
        } finally {
            session.close();
        }
    }
}
