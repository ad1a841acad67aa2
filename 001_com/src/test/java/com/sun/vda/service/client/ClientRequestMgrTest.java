/*
 * Starts the manager on port 0 so the OS picks a free port. It then checks that a real port was
 * bound and the port file can be read, and that stop removes the file.
 */
package com.sun.vda.service.client;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class ClientRequestMgrTest
{    
    @Test
    public void testInitClientRequestMgr()
        throws IOException, InterruptedException
    {
        ClientRequestMgr.getInstance().start(0);
        Assert.assertTrue(ClientRequestMgr.getInstance().getPort() > 0);
        File portFile = new File(ClientRequestMgr.PORT_FILE_LOCATION);
        Assert.assertTrue(portFile.canRead());
        ClientRequestMgr.getInstance().stop();
        Assert.assertFalse(portFile.exists());
    }
    
}
