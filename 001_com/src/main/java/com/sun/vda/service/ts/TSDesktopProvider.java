/*
 * Manages terminal-server hosts as a desktop provider that offers no desktops of its own. It adds
 * up session counts and session lists across its hosts, and it checks that a candidate host is
 * unique and belongs to the provider's cluster. Each host from getHosts is cast to TSHost, whose
 * calls go through a WSManTSConnection to the remote machine. Building, cloning and importing
 * desktops, and choosing storage, all throw UnsupportedOperationException, while template and
 * power-state queries return empty collections.
 */
package com.sun.vda.service.ts;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistentTSDesktopProvider;
import com.sun.vda.service.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TSDesktopProvider extends MultiHostDesktopProviderBaseImpl {

    /**
     * Starts a new persistent record and fills in name and description; the other two constructors
     * load the record by name from the database or wrap one already loaded.
     */
    public TSDesktopProvider(String name, String description) {
        super(new PersistentTSDesktopProvider());
        setName(name);
        setDescription(description);
    }

    public TSDesktopProvider(String name) throws ServiceException {
        super(PersistentTSDesktopProvider.getFromDB(name));
    }

    public TSDesktopProvider(PersistentTSDesktopProvider provider) throws ServiceException {
        super(provider);
    }

    /**
     * Collects the address of every host registered under the TSDesktopProvider type, across all
     * providers, and passes them with the candidate to the inherited validateUniqueness check.
     */
    public static void checkHostIsUniqueAcrossProviders(String hostname) throws ServiceException {
        List<String> allHosts = new LinkedList<>();
        Collection<Host> tshosts = CoreFactory.getAllHosts("TSDesktopProvider");
        for (Host host : tshosts) {
            allHosts.add(host.getIpOrDnsName());
        }
        validateUniqueness(hostname, allHosts);
    }
    
    /**
     * A provider with no cluster address accepts any host; otherwise the given address must equal
     * it ignoring case, so "FARM" matches "farm", and the error carries the provider's cluster
     * address.
     */
    public void checkHostIsClusterMember(String ipOrDns) throws ServiceException {
        // Make sure the designated cluster is the same
        String thisCluster = getClusterIpOrDns();
        if (thisCluster != null && !thisCluster.equalsIgnoreCase(ipOrDns)) {
            throw new ServiceException("error_host_wrong_cluster", new String[] { getClusterIpOrDns() });
        }
    }
    

    /**
     * Sums both counters over all hosts; unboxing each value relies on every host's table holding
     * both keys, which WSManTSConnection.getSessionCounts always puts even when its query fails.
     */
    public Hashtable<String, Integer> getSessionCounts() throws ServiceException {
        int activeCount = 0, disconnectedCount = 0;
        Iterator<Host> hosts = getHosts();
        while (hosts.hasNext()) {
            Host host = hosts.next();
            Hashtable<String, Integer> counts = ((TSHost) host).getSessionCounts();
            activeCount += counts.get("TSNumberOfSessions");
            disconnectedCount += counts.get("TSNumberOfDisconnectedSessions");
        }
        Hashtable<String, Integer> counts = new Hashtable<>();
        counts.put("TSNumberOfSessions", activeCount);
        counts.put("TSNumberOfDisconnectedSessions", disconnectedCount);
        return counts;
    }
    
    /**
     * maxSessions acts as a budget shared across hosts: with a limit of 10, a first host returning
     * 4 sessions leaves 6 for the next, and once the budget reaches 0 each later host returns an
     * empty list without running its command.
     */
    public Collection<TSSession> getSessions(String filter, int maxSessions) throws ServiceException {
        List<TSSession> sessions = new ArrayList<>();
        Iterator<Host> hosts = getHosts();
        while (hosts.hasNext()) {
            Host host = hosts.next();
            Collection<TSSession> hostSessions = ((TSHost) host).getSessions(filter, maxSessions);
            // Only the sessions of this host reduce the remaining limit
            maxSessions -= hostSessions.size();
            sessions.addAll(hostSessions);
        }
        return sessions;
    }

    @Override
    public boolean isMultiPool() {
        return false;
    }

    @Override
    public Collection<Template> getTemplates() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, Startable.PowerState> getPowerStates(Collection<? extends Startable> startables) {
        return new HashMap<>();
    }

    @Override
    public Desktop newDesktopInstance(Hashtable<String, Object> spec) throws ServiceException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Desktop importDesktop(Pool pool, Hashtable<String, Object> spec) throws ServiceException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public LinkedList<Desktop> createDesktops(LinkedList<Hashtable<String, Object>> specs, Collection<Object> paramDestSRs) throws ServiceException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Desktop cloneDesktop(Pool pool, String cloneName) throws ServiceException, InterruptedException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Desktop cloneDesktop(Pool pool, String cloneName, com.sun.vda.service.core.Cloneable clone) throws ServiceException, InterruptedException {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Storage selectStorage(long desktopSize, Iterator<Storage> importableStorages) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LinkedList<String> getISOImages(String location, String prefix) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
