package com.sun.vda.service.core;

import com.sun.vda.service.adapter.DesktopProviderMgrAdapter;
import com.sun.vda.service.adapter.PoolAdapter;
import com.sun.vda.service.adapter.PoolMgrAdapter;
import com.sun.vda.service.adapter.VCDesktopProviderAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.TestConfig;
import com.sun.vda.service.util.X509CertificateFetcher;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;

import junit.framework.Assert;

public class Utils {
    public static final String ACTIVE_DIRECTORY_HOST = "ActiveDirectory";

    /**
     * Creates a desktop provider for a VMWare environment. Throws an exception
     * if the desktop provider cannot be created.
     *
     * @return <code>String</code>
     * @throws ServiceException
     *             if desktop provider cannot be created
     */
    public static String createVcDesktopProvider() throws ServiceException {
        // The same server and port feed both the certificate fetch and the provider creation, so
        // they must point at one VirtualCenter host.
        String serverIp = TestConfig.getConfigItem("VC_SERVER");
        int serverPort = TestConfig.getIntegerItem("VC_PORT");
        String vcUser = TestConfig.getConfigItem("VC_USER");
        String vcPass = TestConfig.getConfigItem("VC_PASSWORD");
        X509CertificateFetcher fetcher = new X509CertificateFetcher();
        // The host certificate is fetched from the live server first, because creating the
        // provider takes it as an argument.
        X509Certificate X509Cert = fetcher.getHostCertificate(serverIp, serverPort);
        DesktopProviderMgrAdapter providerMgrAdapter =
            new DesktopProviderMgrAdapter();
        String providerID =
            providerMgrAdapter.createVCDesktopProvider("VCDesktopProvider",
                    "created by test", serverIp, serverPort, vcUser, vcPass,
                    X509Cert);
        // confirm provider was successfully created by providerID being non-null
        Assert.assertNotNull(providerID);
        return providerID;
    }

    /**
     * Creates a pool which contains the unmanaged desktops provided by the
     * desktop provider for a VMWare environment, except the ActiveDirectory
     * host. Throws an exception if the desktop provider cannot be created or
     * does not contain any desktops.
     *
     * @param name
     *            name for the pool
     * @param desc
     *            description of the pool
     * @return <code>String</code>
     * @throws ServiceException
     *             if desktop provider cannot be created
     */
    public static String createVcPoolWithDesktops(String name, String desc)
            throws ServiceException {
        // access the correct desktop provider using VMware config variables
        String providerID = Utils.createVcDesktopProvider();
        VCDesktopProviderAdapter vcadapter = new VCDesktopProviderAdapter();
        PoolMgrAdapter pmadapter = new PoolMgrAdapter();
        PoolAdapter padapter = new PoolAdapter();
        // create VC pool
        String poolID = pmadapter.createPool(name, desc, providerID);
        Assert.assertNotNull(poolID);
        // get the desktops provided by VMWare desktop provider
        LinkedList<Hashtable<String, Object>> desktopTable =
            vcadapter.getUnmanagedDesktops(providerID);
        // A null or empty list ends setup with a ServiceException rather than an assertion, and by
        // then the pool already exists.
        if (desktopTable == null || desktopTable.size() == 0)
            throw new ServiceException("No unmanaged desktops available "
                    + "to be imported");
        LinkedList<Hashtable<String, Object>> goodDesktop =
            new LinkedList<Hashtable<String, Object>>();
        // add desktops to desktop pool
        for (Hashtable ht : desktopTable) {
            // Only entries whose "name" equals ACTIVE_DIRECTORY_HOST are left out; every other
            // unmanaged desktop goes to the pool in one addDesktops call.
            if (!ht.get("name").equals(ACTIVE_DIRECTORY_HOST)) {
                goodDesktop.add(ht);
            }
        }
        LinkedList desktopIds =
            padapter.addDesktops(poolID, goodDesktop);
        Assert.assertNotNull(desktopIds);
        // Only the first returned desktop id is checked against the empty string.
        Assert.assertFalse(((String) desktopIds.get(0)).equals(
                          new String()));
        return poolID;
    }

}
