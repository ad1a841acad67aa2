package com.sun.vda.service.core;

import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.ResumeHostJob;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentHost;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.util.SerializedList;
import com.sun.vda.service.util.X509CertificateFetcher;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.vda.service.vbox.SuspendedDesktopInfo;

import java.security.cert.Certificate;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Base class for hosts that run virtual desktops.
 */
public abstract class Host implements Persistable, DesktopStatisticsQueryable {

    /**
     * Attempts to retrieve a host SSL certificate.
     *
     * @return An SSL certificate.
     * @throws ServiceException if problem occurred.
     */
    public static Certificate getSslCertificate(String host, int port)
            throws ServiceException {

        // Each call uses a new fetcher and contacts host:port directly. Nothing is cached.
        return (new X509CertificateFetcher()).getHostCertificate(host, port);

    } // getSslCertificate

    // Persistent object
    private PersistentHost mPersistentHost;

    /**
     * Constructor helper method.
     */
    protected Host(PersistentHost persistentHost) {

        // Every delegating method below assumes mPersistentHost is non-null, and this check is
        // what guarantees it.
        if (persistentHost == null)
            throw new IllegalArgumentException(
                "PersistentHost cannot be null.");

        mPersistentHost = persistentHost;

    } // constructor

    /**
     * Sets host ip or dns name.
     */
    public void setIpOrDnsName(String v) {
        mPersistentHost.setIpOrDnsName(v);
    } // setIpOrDnsName

    /**
     * Gets host ip or dns name.
     */
    public String getIpOrDnsName() {
        return mPersistentHost.getIpOrDnsName();
    } // getIpOrDnsName

    /**
     * Sets host port.
     */
    public void setSslPort(int v) {
        mPersistentHost.setPort(v);
    } // setSslPort

    /**
     * Gets host port.
     */
    public int getSslPort() {
        return mPersistentHost.getPort();
    } // getSslPort

    /**
     * Sets host certificate.
     */
    public void setSslCertificate(Certificate v) {
        mPersistentHost.setCertificate(v);
    } // setSslCertificate

    /**
     * Gets host certificate.
     */
    public Certificate getSslCertificate() {
        return mPersistentHost.getCertificate();
    } // getSslCertificate

    /**
     * Sets host credentials uid.
     */
    public void setUserName(String v) {
        mPersistentHost.setUserName(v);
    } // setUserName

    /**
     * Gets host credentials uid.
     */
    public String getUserName() {
        return mPersistentHost.getUserName();
    } // getUserName

    /**
     * Sets host credentials password.
     */
    public void setPassword(String v) {
        mPersistentHost.setPassword(v);
    } // setPassword

    /**
     * Gets host credentials password.
     */
    public String getPassword() {
        return mPersistentHost.getPassword();
    } // getPassword

    /**
     * Sets host description.
     */
    public void setDescription(String v) {
        mPersistentHost.setDescription(v);
    } // setDescription

    /**
     * Gets host description.
     */
    public String getDescription() {
        return mPersistentHost.getDescription();
    } // getDescription

    /**
     * Sets host optionals.
     */
    public void setOptionals(Hashtable<String, Object> v) {
        mPersistentHost.setOptionals(v);
    } // setOptionals

    /**
     * Gets host optionals.
     */
    public Hashtable<String, Object> getOptionals() {
        return mPersistentHost.getOptionals();
    } // getOptionals

    /**
     * Sets host enabled state
     */
    public void setEnabled(boolean enabled) {

        // The flag is stored as the string "true" or "false" under the optional "enabled".
        setOptionalValue(
            "enabled", Boolean.toString(enabled));

        // Desktops are resumed before the maintenance state is cleared. isSuspended requires a
        // maintenance or failed state, so clearing it first would skip the resume.
        if (enabled) {
            // if suspended, resume
            if (this.isSuspended()) {
                resumeDesktops();
            }

            // Only the failed and maintenance states are cleared on enable. Any other state is
            // left as it is.
            if (this.getMaintenanceState() != null &&
                (this.getMaintenanceState().equals(MaintenanceState.failed) ||
                 this.getMaintenanceState().equals(MaintenanceState.maintenance))) {

                this.setMaintenanceState(null);
            }
        } // if
    } // setEnabled

    /**
     * Gets host status
     */
    public boolean getEnabled() {

        Hashtable<String, Object> o = getOptionals();
        String s = (String)o.get("enabled");

        // A host with no stored "enabled" optional counts as enabled.
        if (s == null)

            // if the optional is not set, then it is enabled by default
            return true;

        else return Boolean.parseBoolean((String)s);

    } // getEnabled

    /**
     * Retrieves all Desktops managed by a Host.
     *
     * @return A list of desktop objects.
     */
    public Collection<Desktop> getManagedDesktops()
               throws ServiceException {

        Collection<Desktop> persistentClients = new LinkedList<Desktop>();

        // The double cast through raw Collection is unchecked. A registered object that is not a
        // PersistentDesktop fails with ClassCastException inside the loop.
        for (PersistentDesktop persistentClient:
                (Collection<PersistentDesktop>) (Collection)
                getPersistentHost().getRegisteredDesktops()) {

            persistentClients.add(CoreFactory.newDesktop(persistentClient));
        }

        return persistentClients;

    } // getManagedDesktops

    /**
     * Gets the cluster ip or dns name
     *
     * @return cluster ip or dns name
     */
    public String getClusterIpOrDns() {
        return (String)(getOptionalValue(
            "HostClusterIpOrDns"));
    } // getClusterIpOrDns

    /**
     * Sets the cluster IP or DNS name
     *
     * @param v cluster ip or dns name
     */
    public void setClusterIpOrDns(String v) {
        setOptionalValue("HostClusterIpOrDns", v);
    } // setClusterIpOrDns

    /**
     * Gets the host Intiator IQN.
     *
     * @return iscsi host initiator iqn.
     */
    public String getInitiatorIqn() {

        return (String)(getOptionalValue(
            "HostInitiatorIqn"));
    } // getInitiatorIqn

    /**
     * Sets the host Intiator IQN.
     *
     * @param iqn iscsi host initiator iqn.
     */
    public void setInitiatorIqn(String iqn) {

        setOptionalValue(
            "HostInitiatorIqn", iqn);
    } // setInitiatorIqn

    /**
     * Reports the number of cores of the host.
     *
     * @return core count
     */
    public abstract int getCoreCount() throws ServiceException;

    /**
     * Reports MHz of the core.
     *
     * @return MHz speed
     */
    public abstract int getCoreSpeed() throws ServiceException;

    /*
     * Get host metric values
     *
     * @return HostMetrics specific metrics for the host.
     */
    public abstract HostMetrics getMetrics()
               throws ServiceException;

    /*
     * Check if host is accessible, such that it can be managed/monitored.
     */
    public abstract void checkIsHostAccessible()
               throws ServiceException;

    /**
     * Reconnects to the host.
     */
    public abstract void reconnect()
               throws ServiceException;

    /**
     * Gets the ID (UFID) of the host.
     *
     * @return ID of the host
     */
    public String getId() {
        return mPersistentHost.getId();
    } // getId

    /**
     * Stores the host in the persistence layer.
     *
     * @param <T> Class type of the object that is returned.
     * @return A reference to this object.
     */
    public <T> T commit() throws ServiceException {

        mPersistentHost = mPersistentHost.commit();
        // Keeps the committed instance so later calls see the stored id.
        return (T) this;
    } // commit

    /**
     * Gets the persistent host object
     *
     * @return the persistent host object.
     */
    public PersistentHost getPersistentHost() {
        return mPersistentHost;
    } // getPersistentHost

    /**
     * Deletes all instances of this object from the system.
     */
    public void destroy() throws ServiceException {

        // Connections are closed before the persistent record is removed. retryDestroy follows the
        // same order.
        closeAllConnections();
        mPersistentHost.destroy();

    } // destroy

    /**
     * Closes all host connections.
     */
    abstract protected void closeAllConnections();

    /**
     * Logs desire to destroy the object.
     *
     * @param cause description of failure
     */
    public void retryDestroy(String cause) throws ServiceException {

        closeAllConnections();
        mPersistentHost.retryDestroy(cause);

    } // retryDestroy

    /**
     * Reloads persistent data.
     *
     * @return the reloaded persistent host object.
     */
    @Override
    public <T> T update() {
        // Unlike the other update methods here, this returns the reloaded PersistentHost, not this
        // Host.
        mPersistentHost = mPersistentHost.update();
        return (T) mPersistentHost;
    } // update

    /**
     * Get host stats (object/class level)
     */
    public DesktopStatistics getDesktopStatistics()
               throws ServiceException {

        try { 
            return new DesktopStatistics(
                mPersistentHost.getDesktopStatistics());

        } catch (PersistenceException e) {

            // PersistenceException is reported as ServiceException with the key "error_internal",
            // and the cause is kept.
            throw new ServiceException("error_internal", e);
        }
    } // getDesktopStatistics()

    /**
     * Get desktops using a filter string.
     */
    public Collection<Desktop> getDesktopsByFilterString(
        String filterString)
               throws ServiceException {

        Collection<Desktop> desktops = new LinkedList<Desktop>();

        for (PersistentDesktop persistent :
            mPersistentHost.getDesktopsByFilterString(filterString)) {

            // Template entries are skipped, so only plain desktops are returned.
            if (!persistent.isTemplate()) {
                desktops.add(CoreFactory.newDesktop(persistent));
            }
        }
        return desktops;
    } // getDesktopsByFilterString

    /**
     * Get templates using a filter string.
     */
    public Collection<Template> getTemplatesByFilterString(
        String filterString)
               throws ServiceException {

        Collection<Template> templates = new LinkedList<Template>();

        for (PersistentTemplate persistent :
             mPersistentHost.getTemplatesByFilterString(filterString)) {

            templates.add(CoreFactory.newTemplate(persistent));
        }
        return templates;
    } // getTemplatesByFilterString

    /**
     * Get desired value for optional.
     *
     * @param optionalKey the optional
     *
     * @return value the value for the input optional
     */
    private Object getOptionalValue(String optionalKey) {
        return getOptionalValue(optionalKey, null); 
    } // getOptionalValue

    /**
     * Get desired value for optional with default value.
     *
     * @param optionalKey the optional
     * @param defaultObject the default object
     *
     * @return the value for the input optional
     */
    private Object getOptionalValue(String optionalKey,
                                    Object defaultObject) {

        Hashtable<String, Object> optionals = getOptionals();

        Object optionalValue = optionals.get(optionalKey);

        // A missing key gives the default, which is null for the one-argument form.
        return (optionalValue != null) ? optionalValue : defaultObject;
    } // getOptionalValue

    /**
     * Set desired value for optional.
     *
     * @param optionalKey the optional
     * @param o the value
     */
    private void setOptionalValue(String optionalKey, Object o) {

        Hashtable<String, Object> optionals = getOptionals();
        // A Hashtable rejects null values with NullPointerException, so callers must pass a
        // non-null value. unsetOptionalValue removes a key instead.
        optionals.put(optionalKey, o);
        // The modified table is always handed back through setOptionals rather than relying on
        // in-place change.
        setOptionals(optionals);

    } // setOptionalValue

    /**
     * Unsets desired optional.
     *
     * @param optionalKey the optional
     */
    private void unsetOptionalValue(String optionalKey) {

        Hashtable<String, Object> optionals = getOptionals();
        optionals.remove(optionalKey);
        setOptionals(optionals);

    } // unsetOptionalValue


    /** Sets the Host Maintenance state.
     *
     */
    public void setMaintenanceState(MaintenanceState state) {

        Hashtable<String, Object> optionals = this.getOptionals();

        // A null state removes the key, since a Hashtable cannot hold null. getMaintenanceState
        // then returns null.
        if (state != null) {
            optionals.put("MaintenanceStatus",
                          state.toString());

        } else {

            optionals.remove("MaintenanceStatus");
        }

        this.setOptionals(optionals);

    } // setMaintenanceState()

    /** Gets the host Maintenance state.
     */
    public MaintenanceState getMaintenanceState() {

        Hashtable<String, Object> optionals = this.getOptionals();
        String state = (String) optionals.get("MaintenanceStatus");

        // Reading back works only while MaintenanceState.toString returns the constant name, as
        // the enum default does. Any other string makes valueOf throw IllegalArgumentException.
        return (state == null) ? null : MaintenanceState.valueOf(state);

    } // getMaintenanceState()

    /*
     * Resume any paused desktops
     *
     */

    protected void resumeDesktops() {

        try {

            Collection<DesktopProvider> providers =
                CoreFactory.getDesktopProvider("resourceTypeHost",
                                               getId());

            // Only the first provider and its first pool are used. No job is submitted when there
            // is no provider or the provider has no pools.
            if (providers != null &&
                providers.size() > 0) {

                DesktopProvider provider = providers.iterator().next();

                if (!provider.getPools().isEmpty()) {

                    Pool pool = provider.getPools().iterator().next();
                    ResumeHostJob job = new ResumeHostJob(this, pool);
                    JobMgr.getInstance().submitJob(job);
                }
            }

        } catch (ServiceException e) {

            // A ServiceException is only logged, so setEnabled still goes on to clear the
            // maintenance state.
            Logger.getLogger(getClass().getName()).warning(
                "Unable to resume host " + getIpOrDnsName());
        }

    } // resumeDesktops()

    /*
     * Accessor/mutator for list of virtual desktops suspended on the host
     */

    public Collection<SuspendedDesktopInfo> getSuspendedDesktops() {

        // If nothing is stored, a new empty list is returned. It is not stored until
        // setSuspendedDesktops.
        Collection<SuspendedDesktopInfo> suspended =
            new SerializedList<SuspendedDesktopInfo>();

        if (getOptionals().containsKey("HostSuspendedDesktopsList")) {

            suspended = (SerializedList<SuspendedDesktopInfo>)
                getOptionals().get("HostSuspendedDesktopsList");
        }

        return suspended;

    } // getSuspendedDesktops()

    public void setSuspendedDesktops(Collection<SuspendedDesktopInfo> suspended) {

        Hashtable<String, Object> optionals = getOptionals();
        optionals.put("HostSuspendedDesktopsList", suspended);
        setOptionals(optionals);

    } // setSuspendedDesktops()

    public void removeSuspendedDesktops() {

        Hashtable<String, Object>optionals = getOptionals();
        optionals.remove("HostSuspendedDesktopsList");
        setOptionals(optionals);

    } // removeSuspendedDesktops

    /*
     * Add a suspended desktop to the list of suspended desktops of
     * the host.
     */
    public void addSuspendedDesktop(LocallyManagedDesktop desktop)
        throws ServiceException {

        Collection<SuspendedDesktopInfo> suspended = this.getSuspendedDesktops();
        // A null suspend time is recorded as 0.
        Timestamp t = desktop.getSuspendTime();

        SuspendedDesktopInfo info = new SuspendedDesktopInfo(desktop.getId(),
                                                             desktop.getExternalId(),
                                                             desktop.getDesktopProvider().getId(),
                                                             (t == null) ? 0 : t.getTime());

        // The whole list, including the new entry, is written back under
        // HostSuspendedDesktopsList.
        suspended.add(info);
        setSuspendedDesktops(suspended);

    } // addSuspendedDesktop

    /*
     * Determine if host is suspended, such that desktops are
     * suspended in place.
     */
    public boolean isSuspended() {

        boolean suspended = false;

        MaintenanceState state = getMaintenanceState();

        // A host counts as suspended only when it is in maintenance or failed state and at least
        // one suspended desktop is listed.
        if (state != null) {

            // check if host is in a suspended state (via maintenance or by
            // previous failure), and if host contains suspended desktops,
            // then this host can be considered to be suspended in place
            suspended =
                (state.equals(MaintenanceState.maintenance) ||
                 state.equals(MaintenanceState.failed)) &&
                getSuspendedDesktops().size() != 0;
        }

        return suspended;

    } // isSuspended()

    /**
     * Obtain adapters associated with the network.
     *
     * @return a list of network adapters
     */
    public abstract LinkedList<NetworkAdapter> getNetworkAdapters(
        boolean ref) throws ServiceException;

    /**
     * Obtain adapters associated with the network.
     *
     * @return a list of network adapters
     */
    public final LinkedList<NetworkAdapter> getNetworkAdapters()
        throws ServiceException {

        // The no-argument form passes false. refreshNetworks passes true.
        return getNetworkAdapters(false);

    } // getNetworkAdapters

    /**
     * Refresh the list of networks.
     */
    public final void refreshNetworks()
        throws ServiceException {

        // Subnets are collected once, outside the retry. A retry repeats only the optional write
        // and the commit.
        final Collection<String> l = new SerializedList<String>();

        LinkedList<NetworkAdapter> nets = this.getNetworkAdapters(true);

        if (nets != null) {

            for (NetworkAdapter net : nets) {

                l.add(net.getSubnet());
            }
        }

        PersistenceManager.retry(

            new PersistenceRetryLogic() {

                public void doAction() throws ServiceException {

                    // An empty result removes the "subnets" optional instead of storing an empty
                    // list. getSubnets treats both the same way.
                    if (l.isEmpty()) {

                        Host.this.unsetOptionalValue(
                            "subnets");

                    } else {

                        Host.this.setOptionalValue(
                            "subnets", l);
                    }

                    Host.this.commit();
                }

                public void refresh() throws ServiceException {
                    // Reloads the host before the next attempt so the retried write starts from
                    // stored data.
                    Host.this.update();
                }

            }, "Could not commit subnet list for host: " + this.getIpOrDnsName());

    } // refreshNetworks

    /**
     * Return a list of subnets which the host/cluster is attached.
     */
    public final Collection<String> getSubnets() {

        SerializedList<String> list = (SerializedList<String>)
                getOptionalValue("subnets");

        // When no subnets are stored, a new empty list is returned rather than null.
        if (list == null) {

            return new SerializedList<String>();

        } else {

            return (Collection<String>) list;
        }

    } // getSubnets

    /**
     * Checks whether the host/cluster is attached to all given subnets.
     */
    public final boolean hasSubnets(Collection<String> ctr) {

        Collection<String> subnets = this.getSubnets();

        // An empty ctr always yields true. A host with no stored subnets matches only an empty
        // ctr.
        return subnets.containsAll(ctr);

    } // hasSubnets

    /**
     * Obtain basic information identifying the host.
     *
     * @return String with id and IP or DNS name.
     */
    public String toString() {

        StringBuilder b = new StringBuilder();

        b.append("[").append(this.getId()).append("]").append(" (").
            append(this.getIpOrDnsName()).append(")");

        return b.toString();
    }


} // class Host
