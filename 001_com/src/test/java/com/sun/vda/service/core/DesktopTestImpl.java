/*
 * Exercises core desktops against a prepared database. It checks whether a VCDesktopProvider
 * reports desktops as managed and commits VB desktops registered with a shared host, then reloads
 * them. It also checks that committing a stale copy of an assigned desktop raises
 * PersistenceOLException. The database is prepared once before persistence is initialized for the
 * class, and again before each test, which also clears the name prefix.
 * createVCDesktopProviderWithHost commits a host, adds it to a new provider, commits the provider
 * and returns its id, from which the tests build a VCDesktopProvider.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCHost;
import com.sun.vda.service.vmware.VCDesktopProvider;
import com.sun.vda.service.vmware.VCVirtualMachine;

import etc.UniqueNameFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DesktopTestImpl
{

    /**
     * Produces the desktop names and UUIDs for these tests; setUp resets its prefix to empty, and
     * a test sets its own prefix where it uses the factory.
     */
    private UniqueNameFactory mNameFactory = new UniqueNameFactory();
    private static final String DESKTOP_NAME_1 = "desktop1";
    private static final String DESKTOP_DESCRIPTION_1 = "description1";
    private static final String DESKTOP_UUID_1 = "uuid1";

    private static final String DESKTOP_NAME_2 = "desktop2";
    private static final String DESKTOP_DESCRIPTION_2 = "description2";
    private static final String DESKTOP_UUID_2 = "uuid2";

    @BeforeClass
    public static void setUpClass()
            throws Exception
    {
        new PersistenceTestPreparation()
                .prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass()
            throws Exception
    {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp()
            throws Exception
    {
        new PersistenceTestPreparation()
                .prepareDatabase();
        mNameFactory.setPrefix("");
    }

    @After
    public void tearDown()
    {
    }

    private String createVCDesktopProviderWithHost(String desktopProviderName,
            String hostName)
            throws PersistenceOLException, ServiceException
    {

        PersistentVCDesktopProvider pdp = new PersistentVCDesktopProvider();
        pdp.setName(desktopProviderName);
        PersistentVCHost host = new PersistentVCHost();
        host.setIpOrDnsName(hostName);
        // The host is committed before it is added, so the provider refers to a stored host before
        // the provider itself is committed.
        pdp.addHost((PersistentVCHost) host.commit());
        pdp = (PersistentVCDesktopProvider) pdp.commit();
        return pdp.getId();
    }

    @Test
    public void test_Desktop_isManaged()
            throws Exception
    {
        String desktopProviderId = createVCDesktopProviderWithHost(
                "DesktopProvider", "Host88");

        VCDesktopProvider dp = new VCDesktopProvider(desktopProviderId);
        Desktop desktop = new VCVirtualMachine();
        desktop.setName(DESKTOP_NAME_1);
        desktop.setDescription(DESKTOP_DESCRIPTION_1);
        desktop.setExternalId(DESKTOP_UUID_1);
        desktop.setIpOrDns(DESKTOP_NAME_1);

        List<Desktop> desktopList = new ArrayList<Desktop>();
        desktopList.add(desktop);
        dp.commit();

        Assert.assertNotNull(desktopProviderId);
        // Each desktop returned by the persistent provider is rebuilt through newDesktopInstance
        // from only its external id and name, and that rebuilt desktop must still be recognized as
        // managed.
        for (PersistentDesktop pd : dp.getPersistentDesktopProvider().
                getDesktops())
        {
            Assert.assertNotNull(pd.getId());

            Hashtable<String, Object> attrs = new Hashtable<String, Object>();
            attrs.put("externalId", pd.getExternalId());
            attrs.put("name", pd.getName());
            desktop = dp.newDesktopInstance(attrs);
            Assert.assertTrue(dp.isManagedDesktop(desktop));
        }
    }

    @Test
    public void test_Desktop_isUnmanaged()
            throws Exception
    {
        String desktopProviderId = createVCDesktopProviderWithHost(
                "DesktopProvider", "Host88");

        VCDesktopProvider dp = new VCDesktopProvider(desktopProviderId);
        Desktop desktop = new VCVirtualMachine();
        // A new VCVirtualMachine with no attributes set and never committed must not be reported
        // as managed by the provider.
        Assert.assertFalse(dp.isManagedDesktop(desktop));
    }

    @Test
    public void test_Desktop_commit()
            throws PersistenceOLException, ServiceException
    {
        PersistentVBHost host = new PersistentVBHost();
        host.setIpOrDnsName("IP1");
        host.setPort(2222);
        host.setUserName("user1");
        host.setPassword("password");
        host = (PersistentVBHost) host.commit();

        // Both desktops register the same committed host, so after reloading, the relation can be
        // read from either side.
        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("Desktop1");
        desktop1.setExternalId("ExternalId1");
        desktop1.registerHost(host);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("Desktop2");
        desktop2.setExternalId("ExternalId2");
        desktop2.registerHost(host);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        // Reload the saved objects from the database
        PersistentVBDesktop.getFromDB(desktop1.getId()).getRegisteredHost();
        // The test has no assertions and passes when the commits and both reloads, desktop to host
        // and host to its registered desktops, throw nothing.
        List<PersistentVBDesktop> desktopList =
                PersistentVBHost.getFromDB(host.getId()).getRegisteredDesktops();
    }

    /**
     * 1) Create desktop1
     * 2) Create user1 and user2
     * 3) Load desktop1 twice
     * 4) Assign user1 through the first copy and commit
     * 5) Assign user2 through the second copy - committing fails with
     * PersistenceOLException
     *
     * @throws Exception
     */
    @Test(expected = PersistenceOLException.class)
    public void test_Desktop_assigningUsedDesktopFails()
            throws Exception
    {

        // The prefix makes the generated desktop name and UUID specific to this test.
        mNameFactory.setPrefix("test_Desktop_assigningUsedDesktopFails");

        PersistentVBDesktop persistentDesktop = new PersistentVBDesktop();
        persistentDesktop.setName(mNameFactory.newDesktopName());
        persistentDesktop.setExternalId(mNameFactory.newUUID());
        // The desktop is committed before the two core copies are loaded, so both copies start
        // from the same stored state.
        persistentDesktop = (PersistentVBDesktop) persistentDesktop.commit();

        User user1 = new User();
        user1.setDistinguishedName("George_Harrison");
        user1.setDescription("Test user");

        // Each user is committed so that it has an id before it is assigned to a desktop.
        user1.commit();
        Assert.assertNotNull(user1.getId());

        User user2 = new User();
        user2.setDistinguishedName("Bono_Fox");
        user2.setDescription("Test user");

        user2.commit();
        Assert.assertNotNull(user2.getId());

        Desktop desktop = CoreFactory.newDesktop(persistentDesktop.getId());

        // Both copies are loaded before either one changes, so desktop2 keeps the state that was
        // read before desktop is committed.
        Desktop desktop2 = CoreFactory.newDesktop(persistentDesktop.getId());

        // Assign to user1 and commit
        desktop.assignDesktopClient(user1);

        // This commit succeeds and stores the assignment to user1, which leaves desktop2 holding
        // stale data for its own commit, which is expected to throw PersistenceOLException.
        desktop.commit();

        // Assign to user2 through the stale copy and commit
        desktop2.assignDesktopClient(user2);

        /*
         * This should result in an OL exception. The previous desktop assignment
         * has grabbed the resource and it cannot be registered with another dc.
         */
        desktop2.commit();
    }
}
