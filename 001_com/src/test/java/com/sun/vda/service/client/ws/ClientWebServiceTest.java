/*
 * Runs the gateway broker against the client web service published in this JVM. Each test disables
 * client authentication through the clientauthentication global property and starts the publisher.
 * It calls listVirtualServers with a token as the only credential. The finally block stops the
 * publisher and restores or removes the property. The first test expects the service's error for a
 * token without desktops to reach the gateway as a broker exception. The second registers a token,
 * assigns it a pool of a terminal-server provider and expects that pool listed with the matching
 * desktop type.
 */
package com.sun.vda.service.client.ws;

import com.oracle.sgd.vsbim.OracleVDIVirtualServerBroker;
import com.oracle.sgd.vsbim.VDIConstants;
import com.sun.vda.service.adapter.DesktopProviderMgrAdapter;
import com.sun.vda.service.adapter.PoolDesktopClientAdapter;
import com.sun.vda.service.adapter.PoolMgrAdapter;
import com.sun.vda.service.adapter.TokenMgrAdapter;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.tarantella.tta.webservices.vsbim.UserCredentials;
import com.tarantella.tta.webservices.vsbim.VirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the gateway broker against the published client web service. Needs the service's
 * database (/etc/opt/SUNWvda/vdadbconnection.properties) and the port of the broker's settings
 * (18080) free.
 */
public class ClientWebServiceTest
{
    /**
     * A token without desktops logs on (client authentication disabled for the test), and the
     * service's "no desktops assigned" answer, read in the same session, reaches the gateway as
     * the broker's exception.
     */
    @Test
    public void testBrokerHandsOnAnswerOfService()
        throws Exception
    {
        // This test does not prepare the database, so it works on its current contents and keeps
        // the property's prior value to put back.
        PersistenceManager.initialize();
        GlobalProperty authentication = new GlobalProperty("clientauthentication");
        // A null value means the property was not set; the finally block then destroys it instead
        // of restoring it.
        String previousValue = authentication.getValue();
        authentication.setValue("disabled");
        // The committed instance is kept, because the destroy or restore in the finally block acts
        // on it.
        authentication = authentication.commit();
        ClientWebServicePublisher.getInstance().start();
        try {
            VirtualServerBroker broker = new OracleVDIVirtualServerBroker();
            // The broker is initialised with no options.
            broker.initialise(new HashMap<String, String>());
            // Only the fourth argument, the token, is given; the other credential fields are null.
            broker.listVirtualServers(new UserCredentials(null, null, null, "pseudo.nodesktops"));
            // Reaching this line means the call returned servers for a token that has none.
            Assert.fail("A token without desktops was given desktops.");
        }
        catch (VirtualServerBrokerException e) {
            // The message carries the service's exit code as a suffix, so the check matches the
            // end of the message.
            Assert.assertTrue(e.getMessage(), e.getMessage().endsWith("[ExitCode=40]"));
        }
        finally {
            ClientWebServicePublisher.getInstance().stop();
            if (previousValue == null) {
                authentication.destroy();
            }
            else {
                authentication.setValue(previousValue);
                authentication.commit();
            }
            PersistenceManager.closeEntityManagerFactory();
        }
    }
    
    /**
     * A token assigned a pool gets the pool listed, with the type of its desktop provider: the
     * service finds the pool of each row it lists by the pool's name.
     */
    @Test
    public void testBrokerListsAssignedPool()
        throws Exception
    {
        PersistenceManager.initialize();
        // The database is prepared here, which empties the tables, so the property had no earlier
        // value and the finally block destroys it instead of restoring it.
        new PersistenceTestPreparation().prepareDatabase();
        GlobalProperty authentication = new GlobalProperty("clientauthentication");
        authentication.setValue("disabled");
        authentication = authentication.commit();
        String providerId = new DesktopProviderMgrAdapter().createTSDesktopProvider("ws-ts", "");
        new TokenMgrAdapter().registerToken("pseudo.wspool", "");
        // The pool id returned by createPool goes straight into the assignment to the token.
        new PoolDesktopClientAdapter().assignPool("pseudo.wspool",
            new PoolMgrAdapter().createPool("ws-pool", "", providerId));
        ClientWebServicePublisher.getInstance().start();
        try {
            VirtualServerBroker broker = new OracleVDIVirtualServerBroker();
            broker.initialise(new HashMap<String, String>());
            // The first row is taken; the token has only the one pool assigned.
            Map<String, String> pool = broker.listVirtualServers(
                new UserCredentials(null, null, null, "pseudo.wspool")).get(0);
            Assert.assertEquals("ws-pool", pool.get("pool"));
            // The type reported for the row follows the pool's provider, a terminal-server
            // provider created above.
            Assert.assertEquals(VDIConstants.TERMINALSERVICES_DESKTOP_TYPE,
                                pool.get(VDIConstants.DESKTOP_TYPE));
        }
        finally {
            ClientWebServicePublisher.getInstance().stop();
            authentication.destroy();
            PersistenceManager.closeEntityManagerFactory();
        }
    }
}
