package com.sun.vda.service.client.ws;

import com.oracle.sgd.vsbim.OracleVDIVirtualServerBroker;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.persistence.PersistenceManager;
import com.tarantella.tta.webservices.vsbim.UserCredentials;
import com.tarantella.tta.webservices.vsbim.VirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.HashMap;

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
        PersistenceManager.initialize();
        GlobalProperty authentication = new GlobalProperty("clientauthentication");
        String previousValue = authentication.getValue();
        authentication.setValue("disabled");
        authentication = authentication.commit();
        ClientWebServicePublisher.getInstance().start();
        try {
            VirtualServerBroker broker = new OracleVDIVirtualServerBroker();
            broker.initialise(new HashMap<String, String>());
            broker.listVirtualServers(new UserCredentials(null, null, null, "pseudo.nodesktops"));
            Assert.fail("A token without desktops was given desktops.");
        }
        catch (VirtualServerBrokerException e) {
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
}
