/*
 * Runs the client's request classes against a live ClientRequestMgr backed by a freshly rebuilt
 * MySQL database. Setup goes through the service adapters: a vCenter provider, a pool, one desktop
 * taken from the provider's unmanaged VMs, and a token assigned to that desktop. The manager
 * listens on a port it picks, which is handed to the client through Options. The finally block
 * stops the manager whatever the assertions do.
 */
package com.sun.vda.client.model;

import com.sun.vda.service.adapter.DesktopProviderMgrAdapter;
import com.sun.vda.service.adapter.GlobalPropertyAdapter;
import com.sun.vda.service.adapter.PoolAdapter;
import com.sun.vda.service.adapter.PoolDesktopClientAdapter;
import com.sun.vda.service.adapter.PoolMgrAdapter;
import com.sun.vda.service.adapter.TokenMgrAdapter;
import com.sun.vda.service.adapter.VCDesktopProviderAdapter;
import com.sun.vda.service.api.ClientExitCode;
import com.sun.vda.service.client.ClientRequestMgr;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Assert;
import org.junit.Test;

/**
 * The client's requests answered by the service's request manager. Needs MySQL on localhost:3306
 * (user vda, password vdapw; the test rebuilds the database vda), the same database in the
 * settings file /etc/opt/SUNWvda/vdadbconnection.properties, and the vCenter stand-in of stubs/.
 */
public class ServiceRequestsTest
{
    /**
     * Registered and assigned the desktop before any request, then passed to the client with -t,
     * so every request is made for this token.
     */
    private static final String TOKEN = "card.1001";

    /**
     * info, query, start, changePassword and cardRemoved for a token with one vCenter desktop.
     * Client authentication is disabled and no user directory is configured, so the password
     * change is refused by the service.
     */
    @Test(timeout = 120000)
    public void testRequestsAnsweredByService()
        throws Exception
    {
        // The database is rebuilt before the persistence layer is initialised, so the layer works
        // on the new, empty tables.
        loadSchema();
        PersistenceManager.initialize();
        // Preparing the desktop asks the job manager whether it was cancelled.
        JobMgr.getInstance().start();
        Hashtable<String, String> settings = new Hashtable<String, String>();
        // With client authentication disabled, GetInfo reports "false" for authentication, which
        // the first assertion checks.
        settings.put("clientauthentication", "disabled");
        new GlobalPropertyAdapter().setProperties(settings);

        String providerId = new DesktopProviderMgrAdapter().createVCDesktopProvider("vc1", "",
            "localhost", 443, "vcadmin", "vcadmin-secret");
        String poolId = new PoolMgrAdapter().createPool("Office", "", providerId);
        LinkedList<Hashtable<String, Object>> vms = new LinkedList<Hashtable<String, Object>>();
        // Only the VM named office-pc-1 is kept, so the test relies on the provider listing a VM
        // with that name.
        for (Hashtable<String, Object> vm : new VCDesktopProviderAdapter().getUnmanagedDesktops(providerId)) {
            if ("office-pc-1".equals(vm.get("name"))) {
                vms.add(vm);
            }
        }
        String desktopId = new PoolAdapter().addDesktops(poolId, vms).get(0);
        new TokenMgrAdapter().registerToken(TOKEN, "");
        new PoolDesktopClientAdapter().assignDesktop(TOKEN, desktopId);

        ClientRequestMgr mgr = ClientRequestMgr.getInstance();
        // Port 0 lets the system choose a free port; getPort then reports the chosen one to the
        // client options.
        mgr.start(0);
        try {
            Options options = new Options();
            options.parseArgs(new String[] {"-p", String.valueOf(mgr.getPort()), "-t", TOKEN});
            Context ctx = Context.getCurrent();
            ctx.setOptions(options);
            // The user name is set on the context, not passed as a command-line option.
            ctx.setUserName("alice");

            Assert.assertEquals("false", new GetInfo().execute().get(GetInfo.AUTHENTICATION));

            List<Desktop> desktops = new QueryDesktops().execute();
            Assert.assertEquals(1, desktops.size());
            Assert.assertEquals(desktopId, desktops.get(0).getId());
            Assert.assertTrue(desktops.get(0).isTokenAssigned());

            Map<String, String> started = new StartDesktop().execute(desktops.get(0));
            Assert.assertEquals(desktopId, started.get(StartDesktop.DESKTOP_ID));
            Assert.assertNotNull(started.get(StartDesktop.DESKTOP_ADDRESS));

            try {
                // fail() is reached only if the change succeeds. It throws AssertionError, not
                // ClientException, so the catch below does not swallow it.
                new ChangePassword().execute("old".toCharArray(), "new".toCharArray());
                Assert.fail();
            }
            catch (ClientException e) {
                Assert.assertEquals(ClientExitCode.ERROR, e.getExitCode());
            }

            Request cardRemoved = new Request("cardRemoved", ctx);
            cardRemoved.append(Request.DESKTOP, desktopId);
            // The request for cardRemoved is built by hand and sent through Connection. The
            // service answers with the desktop id.
            Assert.assertEquals(desktopId, new Connection().execute(cardRemoved));
        }
        finally {
            mgr.stop();
        }
    }

    /**
     * Rebuilds the database "vda" from the schema of the service.
     */
    private static void loadSchema()
        throws Exception
    {
        Scanner in = new Scanner(ServiceRequestsTest.class.getResourceAsStream(
            "/com/sun/vda/service/persistence/vda-schema.sql"), "UTF-8");
        // With \A as the delimiter, next() returns the whole stream. Lines starting with # are
        // blanked, and the two placeholders become the database name and engine before the script
        // is split.
        String script = in.useDelimiter("\\A").next().replaceAll("(?m)^#.*$", "")
            .replace("@(VDADB)", "vda").replace("@(VDADB.ENGINE)", "InnoDB");
        in.close();
        java.sql.Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "vda", "vdapw");
        Statement st = db.createStatement();
        // Dropping first makes every run start from an empty database, and any data in vda on that
        // server is lost.
        st.executeUpdate("DROP DATABASE IF EXISTS vda");
        st.executeUpdate("CREATE DATABASE vda");
        // Splitting on every semicolon requires that no statement holds one inside a string or a
        // body. Blank pieces, such as the text after the last semicolon, are skipped.
        for (String sql : script.split(";")) {
            if (sql.trim().length() > 0) {
                st.executeUpdate(sql);
            }
        }
        db.close();
    }
}
