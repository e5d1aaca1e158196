package weltavia.router;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weltavia.Services;

public class SnmpSessionTest {
    private static final String SYS_DESCR = "weltavia test agent";
    private static final String SYS_DESCR_OID = ".1.3.6.1.2.1.1.1.0";
    /** sysObjectID.0; snmpd answers .1.3.6.1.4.1.8072.3.2.10, whose arc 8072 takes two bytes. */
    private static final String SYS_OBJECT_ID_OID = ".1.3.6.1.2.1.1.2.0";

    @Test
    public void getOfSysDescrGivesTheConfiguredText() throws Exception {
        SnmpPduResponse response = new SnmpPduResponse(512);

        assertEquals(SnmpSession.STATUS_OK, get("public", SYS_DESCR_OID, response));
        assertEquals(SYS_DESCR, response.getPdu(0).getDisplayValue());
    }

    @Test
    public void wrongCommunityGetsNoAnswer() throws Exception {
        // snmpd drops a request with an unknown community; the receive timeout ends the get.
        assertEquals(SnmpSession.STATUS_GET_FAIL_RECEIVE, get("private", SYS_DESCR_OID, new SnmpPduResponse(512)));
    }

    @Test
    public void objectIdValueKeepsItsLargeArcs() throws Exception {
        SnmpPduResponse response = new SnmpPduResponse(512);

        assertEquals(SnmpSession.STATUS_OK, get("public", SYS_OBJECT_ID_OID, response));
        // The first two arcs 1.3 come back joined as 40*1+3 = 43, as BER encodes them. The 8072
        // arc survives its two-byte base-128 form.
        assertEquals("43.6.1.4.1.8072.3.2.10", response.getPdu(0).getOidString());
        // The same response, used for a second get, gives the second get's value.
        assertEquals(SnmpSession.STATUS_OK, get("public", SYS_DESCR_OID, response));
        assertEquals(SYS_DESCR, response.getPdu(0).getDisplayValue());
    }

    @Test
    public void getAfterCloseReportsNotOpen() throws Exception {
        SnmpSession session = new SnmpSession("127.0.0.1", "public", Services.snmpd(SYS_DESCR), 1, 0);
        assertEquals(SnmpSession.STATUS_OK, session.open());
        session.close();
        // Once the session is closed, get reports NOT_OPEN instead of sending.
        assertEquals(SnmpSession.STATUS_GET_FAIL_NOT_OPEN, session.get(request(SYS_DESCR_OID), new SnmpPduResponse(512), true));
    }

    private static SnmpPduRequest request(String oid) {
        SnmpPduRequest request = new SnmpPduRequest();
        request.addEntry(request.encodeOid(new SnmpMibOid(oid)));
        return request;
    }

    /**
     * A fresh session for each get, closed in finally even when the open assertion fails.
     */
    private static int get(String community, String oid, SnmpPduResponse response) throws Exception {
        SnmpSession session = new SnmpSession("127.0.0.1", community, Services.snmpd(SYS_DESCR), 1, 0);
        try {
            assertEquals(SnmpSession.STATUS_OK, session.open());
            return session.get(request(oid), response, true);
        } finally {
            session.close();
        }
    }
}
