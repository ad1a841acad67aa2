package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.ts.TSSession;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the session jobs of a terminal-server provider against the terminal server of the
 * WS-Management stand-in in stubs/ (sessions from its standin-hosts.properties). Needs the test
 * database (TestConfig.properties) and the service's settings file
 * (/etc/opt/SUNWvda/vdadbconnection.properties).
 */
public class TSDesktopProviderAdapterTest
{
    // A port of its own, so that the stand-in gives this test a terminal server of its own
    private static final String HOST = "localhost";
    private static final int PORT = 15986;

    /**
     * Lists the sessions of a host, logs off the active one of jdoe and lists them again, then
     * adds the host again on another port.
     */
    @Test
    public void testListAndLogoffSession()
        throws Exception
    {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        try {
            String providerId = new DesktopProviderMgrAdapter().createTSDesktopProvider("tstest", "");
            TSDesktopProviderAdapter adapter = new TSDesktopProviderAdapter();
            Credentials creds = new Credentials("Administrator", "standin");
            creds.setSSLPort(PORT);
            String hostId = adapter.addHost(providerId, HOST, creds);
            int sessions = (Integer) adapter.getSessionsInfo("resourceTypeDesktopProvider", providerId)
                .get("TSNumberOfSessions");

            TSSession jdoe = findSession(providerId, "jdoe");
            Assert.assertNotNull("The session of jdoe is not listed.", jdoe);
            Assert.assertEquals("TSSessionStateActive", jdoe.getState());
            Assert.assertEquals(HOST, jdoe.getServer());

            adapter.logoffSessions(providerId, HOST, Collections.singletonList(jdoe.getId()));

            Assert.assertNull("The session of jdoe is still listed.", findSession(providerId, "jdoe"));
            Assert.assertNotNull(findSession(providerId, "asmith"));
            Assert.assertEquals(sessions - 1, adapter.getSessionsInfo("resourceTypeDesktopProvider", providerId)
                .get("TSNumberOfSessions"));

            // added again on another port: the sessions are those of the terminal server there
            adapter.removeHost(providerId, hostId);
            creds.setSSLPort(PORT + 1);
            adapter.addHost(providerId, HOST, creds);
            Assert.assertNotNull("The sessions are those of the old port.", findSession(providerId, "jdoe"));
        }
        finally {
            PersistenceManager.closeEntityManagerFactory();
        }
    }

    private static TSSession findSession(String providerId, String user)
        throws Exception
    {
        for (TSSession session : new TSDesktopProvider(providerId).getSessions("", 10)) {
            if (session.getUsername().equals(user)) {
                return session;
            }
        }
        return null;
    }
}
