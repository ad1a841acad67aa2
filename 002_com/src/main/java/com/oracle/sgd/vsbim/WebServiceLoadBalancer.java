package com.oracle.sgd.vsbim;

import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for load balancing among a group of web service
 * hosts and managing unavailability of hosts. Which available host is handed
 * out depends on the load balancing policy. Note that it will not attempt to
 * use a host it has marked as unavailable until a certain amount of
 * (configurable) time has passed.
 * 
 */
public class WebServiceLoadBalancer {

	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(WebServiceLoadBalancer.class.getName());

	/**
	 * A list of all the preferred hosts for load balancing.
	 */
	private List<String> preferredHosts;

	/**
	 * A list of all the failover hosts for load balancing.
	 */
	private List<String> failoverHosts;

	/**
	 * A list of hosts which are not currently available and when they were
	 * marked as unavailable.
	 * 
	 */
	private Map<String, Long> unavailableHosts = new HashMap<String, Long>();

	/**
	 * The load balancing policy to use.
	 */
	private ILoadBalancingPolicy lbPolicy;

	/**
	 * Constructor. Creates a new instance of the web service load balancer with
	 * the given preferred and failover hosts and using the given load
	 * balancing policy.
	 * 
	 * @param preferred
	 *            A list of preferred hosts.
	 * @param failover
	 *            A list of failover hosts.
	 * @param lbpe
	 *            The load balancing policy to use.
	 */
	public WebServiceLoadBalancer(final List<String> preferred,
			final List<String> failover, final LoadBalancingPolicyEnum lbpe) {
		// The copy constructor sizes this list to match preferred, which Collections.copy below
		// requires of its destination. A null list throws NullPointerException here, before
		// anything is logged.
		this.preferredHosts = new ArrayList<String>(preferred);
		// Collections.copy throws IndexOutOfBoundsException if the destination is shorter than the
		// source. That cannot happen here because the list was just built from the same source.
		Collections.copy(this.preferredHosts, preferred);
		logger.log(Level.INFO,
				"Configured load balancer with the following preferred hosts: {0}",
				this.preferredHosts);

		// Same sizing rule as for the preferred hosts: the destination must be at least as long as
		// failover.
		this.failoverHosts = new ArrayList<String>(failover);
		Collections.copy(this.failoverHosts, failover);
		logger.log(Level.INFO,
				"Configured load balancer with the following failover hosts: {0}",
				this.failoverHosts);

		// The policy is initialised with preferred hosts first, then failover hosts. A host named
		// in both lists appears twice.
		final List<String> allHosts = new ArrayList<String>();
		allHosts.addAll(this.preferredHosts);
		allHosts.addAll(this.failoverHosts);

		// An unsupported policy throws IllegalArgumentException, so construction fails before
		// lbPolicy is set.
		lbPolicy = createLoadBalancingPolicy(lbpe);
		lbPolicy.initialise(allHosts);
		logger.log(Level.FINE,
				"Configured load balancer with a policy of: {0}", lbpe);

	}

	/**
	 * Requests a new host from the load balancer. Available preferred hosts are
	 * used first, then available failover hosts.
	 * 
	 * @return A hostname suitable for connection.
	 * @throws VirtualServerBrokerException
	 *             No hosts are configured or all hosts are unavailable.
	 */
	public synchronized String requestHost() throws VirtualServerBrokerException {
		String hostname;
		logger.log(Level.FINER, "Servicing request for a host.");

		/* Have to have at least 1 host configured. */
		if (preferredHosts.isEmpty() && failoverHosts.isEmpty()) {
			logger.log(Level.SEVERE,
					"The load balancer has no hosts configured.");
			throw new VirtualServerBrokerException(
					"No hosts have been configured with the load balancer.");
		}

		// Expired entries are cleared before filtering. Otherwise a host whose unavailability time
		// has passed would still be skipped on this request.
		refreshStatusOfUnavailableHosts();
		List<String> availablePreferredHosts = new ArrayList<String>();
		// Failover hosts are considered only when every preferred host is currently marked
		// unavailable.
		for (String host : preferredHosts) {
			if (!unavailableHosts.containsKey(host)) {
				availablePreferredHosts.add(host);
			}
		}
		logger.log(Level.FINER, "Available preferred hosts are {0}",
				availablePreferredHosts);
		if (!availablePreferredHosts.isEmpty()) {
			// The policy only ever sees the available hosts of one tier, never a mix of preferred
			// and failover.
			hostname = lbPolicy.loadBalance(availablePreferredHosts);
			return hostname;
		}
		logger.log(
				Level.INFO,
				"All preferred hosts were unavailable, resorting to failover hosts.");

		List<String> availableFailoverHosts = new ArrayList<String>();
		for (String host : failoverHosts) {
			if (!unavailableHosts.containsKey(host)) {
				availableFailoverHosts.add(host);
			}
		}
		logger.log(Level.FINER, "Available failover hosts are {0}",
				availableFailoverHosts);
		if (!availableFailoverHosts.isEmpty()) {
			hostname = lbPolicy.loadBalance(availableFailoverHosts);
			return hostname;
		}
		logger.log(Level.INFO, "All failover hosts were unavailable.");

		logger.log(Level.SEVERE,
				"Loadbalancer could not find any available hosts!");
		// Reached only when every configured host in both lists is marked unavailable.
		throw new VirtualServerBrokerException(
				"All hosts were marked as unavailable.");
	}

	/**
	 * Marks that the given host is unavailable. This function should be called
	 * by the consumer of the load balancer if it is unable to connect to a host
	 * that as been provided by the load balancer. The host becomes available
	 * again once it has been unavailable for the configured time. No action
	 * will be taken if the given host has already been marked as unavailable.
	 * 
	 * @param hostname
	 *            The hostname of the unavailable host.
	 */
	public synchronized void markHostAsUnavailable(final String hostname) {
		/* Verify that the host was actually configured with the load balancer */
		if (!preferredHosts.contains(hostname)
				&& !failoverHosts.contains(hostname)) {
			// A null or unknown hostname lands here, because contains matches neither list.
			logger.log(
					Level.WARNING,
					"Attempted to mark as unavailable a hostname ({0}) that was not a preferred or failover host.",
					hostname);
			throw new IllegalArgumentException("The hostname '" + hostname
					+ "' was not recognised.");
		}

		/*
		 * If the host is already marked as unavailable then no need to change
		 * anything.
		 */
		if (unavailableHosts.containsKey(hostname)) {
			Date date = new Date(unavailableHosts.get(hostname));
			logger.log(
					Level.FINE,
					"The host ''{0}'' will not be re-marked as it was already known to be unavailable since {1}",
					new Object[] { hostname, date });
			return;
		}

		// Only the first marking is timestamped; later marks return early above. Repeated failures
		// therefore do not extend the wait, and the host returns a fixed time after it was first
		// marked.
		Long now = System.currentTimeMillis();
		unavailableHosts.put(hostname, now);
		logger.log(Level.INFO, "The host ''{0}'' is now marked as unavailable.",
				hostname);
	}

	/**
	 * Removes the given host from all lists managed by the load balancer. This
	 * prevents further connections being made to the host.
	 * 
	 * @param hostname
	 *            The hostname to remove.
	 */
	public synchronized void removeHost(final String hostname) {
		logger.log(Level.INFO, "Removing host from load balancer: {0}",
				hostname);
		if (!preferredHosts.contains(hostname)
				&& !failoverHosts.contains(hostname)) {
			logger.log(Level.WARNING,
					"Attempted to remove a host that was not recognised, hostname was: {0}",
					hostname);
			return;
		}
		// A host may be in both lists, so it is removed from each. Clearing its unavailable entry
		// stops a stale timestamp from lingering.
		preferredHosts.remove(hostname);
		failoverHosts.remove(hostname);
		unavailableHosts.remove(hostname);
		logger.log(
				Level.FINE,
				"Load balancer reconfigured with the following preferred hosts: {0}",
				preferredHosts);
		logger.log(
				Level.FINE,
				"Load balancer reconfigured with the following failover hosts: {0}",
				failoverHosts);
	}

	/**
	 * Searches for hosts which are marked as unavailable and have been
	 * unavailable for greater than some configured time. If the unavailability
	 * exceeds this time then the host is made available again.
	 */
	private synchronized void refreshStatusOfUnavailableHosts() {
		logger.log(Level.FINER, "Refreshing list of unavailable hosts.");
		// An explicit iterator is used so entries can be removed during the loop without
		// ConcurrentModificationException.
		Iterator<Entry<String, Long>> it = unavailableHosts.entrySet()
				.iterator();

		while (it.hasNext()) {
			Entry<String, Long> next = it.next();
			String host = next.getKey();
			long time = next.getValue();
			long timeNow = System.currentTimeMillis();
			long timeDiff = timeNow - time;
			OracleVDIVirtualServerBrokerProperties virtualServerProps = OracleVDIVirtualServerBrokerProperties
					.getInstance();
			// The limit is read on every pass, so a changed setting applies to hosts that are
			// already marked.
			long maxTime = virtualServerProps.getTimeHostUnavailable();
			// The comparison is strict. A host marked at t=1000 with a limit of 30000 stays out at
			// t=31000 (diff 30000) and is freed at t=31001.
			if (timeDiff > maxTime) {
				it.remove();
				logger.log(
						Level.FINE,
						"The host ''{0}'' is now set to available having been marked as unavailable for {1} milliseconds.",
						new Object[] { host, timeDiff });
			}
		}
		logger.log(Level.FINER, "Unavailable hosts list is now: {0}",
				unavailableHosts);
	}

	/**
	 * Creates an instance of the given load balancing policy type.
	 * 
	 * @param lbpe
	 *            The load balancing policy to create an instance of.
	 * @return An instance of ILoadBalancingPolicy using the load balancing
	 *         policy contained in lbpe.
	 */
	private ILoadBalancingPolicy createLoadBalancingPolicy(
			final LoadBalancingPolicyEnum lbpe) {

		// ROUND_ROBIN is the only supported value. Any other constant throws
		// IllegalArgumentException.
		switch (lbpe) {
		case ROUND_ROBIN:
			return new RoundRobinLoadBalancingPolicy();
		default:
			throw new IllegalArgumentException(
					"Unknown load balancing policy.");
		}
	}

}
