/*
 * Exposes pool administration as a management bean: adding, creating, importing, copying, removing
 * and powering desktops, reading and writing pool settings, preferred resources and clone
 * templates. Many methods build a Pool from its id, take its DesktopProvider, and then either
 * change persistent objects and commit them or submit a Job to the JobMgr singleton and return
 * that job's id. Persistence failures are mostly turned into ServiceException with the key
 * "error_ole" for PersistenceOLException and "error_internal" for other PersistenceException,
 * though some methods use their own keys. Reads return Hashtables keyed by the requested property
 * names, and names the code does not know are skipped. No state besides the logger is kept between
 * calls.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.PoolMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Cloneable;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopClient;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.PoolClient;
import com.sun.vda.service.core.RdpSettings;
import com.sun.vda.service.core.ResourceFilter;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Startable.PowerState;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.VCResourceFilter;
import com.sun.vda.service.core.jobs.ConvertToTemplateJob;
import com.sun.vda.service.core.jobs.CopyDesktopJob;
import com.sun.vda.service.core.jobs.CopyDesktopJob.TargetType;
import com.sun.vda.service.core.jobs.DesktopActionJob;
import com.sun.vda.service.core.jobs.DestroyDesktopJob;
import com.sun.vda.service.core.jobs.ImportJob;
import com.sun.vda.service.core.jobs.ImportJob.ImportType;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVCResourceFilter;
import com.sun.vda.service.persistence.PersistentVM.State;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.ts.TSSession;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vmware.VCDesktopProvider;
import com.sun.vda.service.vmware.VCVirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import javax.persistence.RollbackException;

/**
 * Stateless adapter: every call looks up its pool, desktops or provider again from the ids it is
 * given, so calls can come in any order.
 */
public class PoolAdapter implements PoolMBean {
	/**
	 * Used only by getDesktops, to report a failure while fetching desktops or their power states.
	 */
	private Logger mLogger = Logger.getLogger(PoolAdapter.class.getName());

	/**
	 * Nothing is prepared here; every method builds what it needs per call.
	 */
	public PoolAdapter() {
	}

	/**
	 * Each property table becomes one desktop: the pool's provider makes the instance, it is
	 * marked available, attached to the pool and committed before the next one is made. Desktops
	 * are committed one at a time, so a failure stops the loop with earlier desktops already
	 * stored. For example, with three tables and a PersistenceOLException on the second commit,
	 * the first desktop stays committed and the caller gets "error_ole" with no ids at all.
	 */
	public LinkedList<String> addDesktops(String poolId,
			LinkedList<Hashtable<String, Object>> desktopProperties)
			throws ServiceException {
		LinkedList<String> desktopIds = new LinkedList<String>();

		try {
			Pool pool = new Pool(poolId);
			DesktopProvider provider = pool.getDesktopProvider();

			for (Hashtable<String, Object> properties : desktopProperties) {
				Desktop desktop = provider.newDesktopInstance(properties);
				// The state is set before commit so the stored desktop is already available when
				// it is written.
				desktop.setState(State.available);
				desktop.setPool(pool);
				desktop.commit();

				// add the desktop id to our list
				desktopIds.add(desktop.getId());
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}

		return desktopIds;
	}

	/**
	 * Each id is handled in turn. If a lookup raises a persistence error, the loop stops: ids
	 * before it have already been submitted or marked, and later ids are left untouched.
	 */
	public void removeDesktops(String poolId, LinkedList<String> desktopIds,
			boolean forceRemoval) throws ServiceException {

		try {
			// VirtualCenter desktops are only marked for destruction unless
			// the removal is forced; all other desktops are destroyed by a job.
			for (String desktopId : desktopIds) {

				Desktop desktop = CoreFactory.newDesktop(desktopId);
				// With forceRemoval false, a VCVirtualMachine takes the retryDestroy path instead
				// of a job; any other desktop type always gets a DestroyDesktopJob.
				if (forceRemoval || !(desktop instanceof VCVirtualMachine)) {
					DestroyDesktopJob destroyJob = new DestroyDesktopJob(
							desktop);
					JobMgr.getInstance().submitJob(destroyJob);
				} else {
					desktop.retryDestroy();
				}
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Unlike addDesktops, the provider builds the desktops from the property tables and this
	 * method attaches them to the pool and commits them. Ids are collected only after every
	 * commit succeeded, so a failure partway returns no ids even though earlier desktops were
	 * committed.
	 */
	public LinkedList<String> createDesktops(String poolId,
			LinkedList<Hashtable<String, Object>> desktopProperties)
			throws ServiceException {

		// Starts empty and is replaced by the provider's list; the id loop below only runs once
		// every commit has succeeded.
		LinkedList<Desktop> desktops = new LinkedList<Desktop>();
		try {
			Pool pool = new Pool(poolId);
			DesktopProvider provider = pool.getDesktopProvider();
			desktops = provider.createDesktops(desktopProperties, null);

			for (Desktop desktop : desktops) {
				desktop.setPool(pool);
				desktop.commit();
			}

		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}

		LinkedList<String> desktopIds = new LinkedList<String>();
		for (Desktop desktop : desktops) {
			desktopIds.add(desktop.getId());
		}

		return desktopIds;
	}

	/**
	 * Picks one of two ImportJob forms from the keys in the table. Without both file paths the
	 * import is REMOTE, using "externalId" and "desktopHostId"; with both it is LOCAL, using the
	 * host, path and file keys. The job is submitted and its id returned to the caller.
	 * Persistence exceptions are not mapped here, so any raised while the pool or job is built
	 * reach the caller unchanged.
	 */
	@SuppressWarnings("unchecked")
	public String importVboxDesktop(String poolId,
			Hashtable<String, Object> properties) throws ServiceException {

		Pool pool = new Pool(poolId);
		Job job = null;

		// no configuration and image paths given: import by external id
		if (isUnmanagedImport(properties)) {
			String externalId = (String) properties.get("externalId");
			String desktopHostId = (String) properties.get("desktopHostId");
			// A missing or null "desktopType" simply means a non-template import, since only the
			// exact text "template" sets the flag.
			boolean isTemplate = "template".equals((String) properties
					.get("desktopType"));
			// The cast unboxes into a primitive, so the table must carry a Boolean
			// "temporaryImage"; a missing key makes the unboxing throw NullPointerException.
			boolean desktopHostRebootRequired = (Boolean) properties
					.get("temporaryImage");
			job = new ImportJob(pool, externalId, desktopHostId, isTemplate,
					ImportType.REMOTE, desktopHostRebootRequired);
		} else {
			String importDesktopHost = (String) properties
					.get("importDesktopHost");
			String importDesktopPath = (String) properties
					.get("importDesktopPath");
			String xmlConfigurationPath = (String) properties
					.get("xmlConfigurationPath");
			String vdiImagePath = (String) properties.get("vdiImagePath");
			// As in the other branch, "temporaryImage" must be present as a Boolean for the
			// unboxing to succeed.
			boolean desktopHostRebootRequired = (Boolean) properties
					.get("temporaryImage");

			boolean isTemplate = "template".equals((String) properties
					.get("desktopType"));
			job = new ImportJob(pool, importDesktopHost, importDesktopPath,
					xmlConfigurationPath, vdiImagePath,
					desktopHostRebootRequired, isTemplate, ImportType.LOCAL);

		}

		JobMgr.getInstance().submitJob(job);

		return job.getId();
	}

	/**
	 * Returns true unless both "xmlConfigurationPath" and "vdiImagePath" are present as keys. For
	 * example, a table with only "xmlConfigurationPath" counts as unmanaged and is imported by
	 * external id. Only presence is tested, not whether the values are empty.
	 */
	private boolean isUnmanagedImport(Hashtable<String, Object> properties) {
		return !(properties.containsKey("xmlConfigurationPath") && properties
				.containsKey("vdiImagePath"));
	}

	/**
	 * Copies a desktop into the given pool by submitting a CopyDesktopJob with target DESKTOP, and
	 * returns the job id. Only pools whose provider is a VBDesktopProvider or HVDesktopProvider
	 * are accepted; others get "error_pool_unsupported_operation".
	 */
	public String copyVboxDesktop(String poolId, String desktopId, String name)
			throws ServiceException {

		Job job = null;

		Pool pool = new Pool(poolId);
		DesktopProvider provider = pool.getDesktopProvider();
		if (!(provider instanceof VBDesktopProvider)
				&& !(provider instanceof HVDesktopProvider)) {
			throw new ServiceException("error_pool_unsupported_operation");
		}

		// The cast assumes the desktop is locally managed; any other Desktop type raises
		// ClassCastException here.
		LocallyManagedDesktop desktop = (LocallyManagedDesktop) CoreFactory
				.newDesktop(desktopId);
		job = new CopyDesktopJob(pool, desktop, name,
				TargetType.DESKTOP);

		JobMgr.getInstance().submitJob(job);

		return job.getId();
	}

	/**
	 * Returns null when no desktop has the given id. The poolId argument is not used: provider and
	 * pool come from the desktop itself. The result holds one entry per recognised name, so an
	 * empty name list gives an empty table.
	 */
	public Hashtable<String, Object> getDesktop(String poolId,
			String desktopId, LinkedList<String> propertyNames)
			throws ServiceException {
		Hashtable<String, Object> desktopProperties = new Hashtable<String, Object>();
		Desktop desktop = null;

		try {
			desktop = CoreFactory.newDesktop(desktopId);
			if (desktop == null)
				return null;

		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}

		for (String property : propertyNames) {
			if (property.equals("id")) {
				desktopProperties.put("id", desktop.getId());
			} else if (property.equals("name")) {
				desktopProperties.put("name", desktop.getName());
			} else if (property.equals("desktopType")) {
				// Always "desktop" for anything found through this lookup.
				desktopProperties.put("desktopType", "desktop");
			} else if (property.equals("desktopProviderType")) {
				String value = CoreFactory.getDesktopProviderType(desktop
						.getDesktopProvider());
				desktopProperties.put(property, value);
			} else if (property.equals("assignmentStatus")) {

				// Stored as a Boolean here, while getDesktops stores the same key as the string
				// "true" or "false".
				desktopProperties.put("assignmentStatus", (desktop
						.getAssignedDesktopClient() != null));

			} else if (property.equals("desktopState")) {
				desktopProperties.put("desktopState", desktop.getState()
						.getHumanReadableState());
			} else if (property.equals("desktopPowerState")) {
				// Power state is asked for a one-element collection and looked up by the desktop's
				// external id. If the provider has no entry, the key is left out. Exceptions from
				// the provider are not caught here, unlike in getDesktops.
				DesktopProvider provider = desktop.getPool()
						.getDesktopProvider();
				Collection<Desktop> inuse = new LinkedList<Desktop>();
				inuse.add(desktop);
				Map<String, PowerState> powerStates = provider
						.getPowerStates(inuse);
				PowerState powerState = powerStates
						.get(desktop.getExternalId());
				if (powerState != null) {
					desktopProperties.put("desktopPowerState", powerState
							.getHumanReadableState());
				}
			}

		}

		return desktopProperties;
	}

	/**
	 * Fetches the pool's desktops that match filterString, then asks the provider for all their
	 * power states in one call. Any exception other than the persistence ones is logged and the
	 * listing goes on with what was fetched. If the failure came from getPowerStates, desktops are
	 * still listed but without "desktopPowerState". If it came from the filter lookup, desktops is
	 * still the empty list and the result is empty.
	 */
	public LinkedList<Hashtable<String, Object>> getDesktops(String poolId,
			String filterString, boolean unassignedOnly, int maxResultSet,
			LinkedList<String> properties) throws ServiceException {

		Collection<Desktop> desktops = new ArrayList<Desktop>();
		LinkedList<Hashtable<String, Object>> list;
		Map<String, PowerState> powerStates = null;

		try {

			Pool pool = new Pool(poolId);
			desktops = pool.getDesktopsByFilterString(filterString);

			DesktopProvider provider = pool.getDesktopProvider();

			powerStates = provider.getPowerStates(desktops);
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		} catch (Exception e) {
			mLogger.severe("Could not retrieve power state for desktops.");
			mLogger.throwing(getClass().getName(), "getDesktops", e);
		}

		list = new LinkedList<Hashtable<String, Object>>();
		int numResults = 0;
		for (Desktop desktop : desktops) {
			// A maxResultSet of 0 means no limit. For example, with maxResultSet 2 and five
			// matching desktops, two tables are added and the loop breaks before the third.
			// Skipped assigned desktops do not count, because numResults only grows after a table
			// is added.
			if (numResults >= maxResultSet && maxResultSet != 0) {
				break;
			}

			DesktopClient desktopClient = desktop.getAssignedDesktopClient();

			// skip any desktops that are already assigned if only unassigned
			// are needed
			if (unassignedOnly && desktopClient != null) {
				continue;
			}

			Hashtable<String, Object> desktopProperties = new Hashtable<String, Object>();
			for (String property : properties) {
				if (property.equals("id")) {
					desktopProperties.put("id", desktop.getId());
				} else if (property.equals("name")) {
					desktopProperties.put("name", desktop.getName());
				} else if (property.equals("assignmentStatus")) {
					// Stored as the string "true" or "false", not as a Boolean.
					desktopProperties.put("assignmentStatus",
							Boolean.toString(desktop
									.getAssignedDesktopClient() != null));
				} else if (property.equals("assignedUser")) {
					if (desktop.getAssignedDesktopClient() != null) {
						desktopProperties.put(property, desktop
								.getAssignedDesktopClient().getId());
					}
				} else if (property.equals("assignedUserName")) {
					if (desktop.getAssignedDesktopClient() != null) {
						desktopProperties.put(property, desktop
								.getAssignedDesktopClient().getName());
					}
				} else if (property.equals("assignedUserDn")) {
					// The distinguished name is only given when the assigned client is a User;
					// other client kinds leave the key out.
					if (desktop.getAssignedDesktopClient() != null
							&& desktop.getAssignedDesktopClient() instanceof User) {
						desktopProperties.put(property, desktop
								.getAssignedDesktopClient()
								.getDistinguishedName());
					}
				} else if (property.equals("desktopType")) {
					desktopProperties.put("desktopType", "desktop");
				} else if (property.equals("desktopState")) {
					desktopProperties.put("desktopState", desktop.getState()
							.getHumanReadableState());
				} else if (property.equals("desktopPowerState")) {
					// powerStates is null when the provider call failed above, and the key is then
					// omitted for every desktop.
					if (powerStates != null) {
						PowerState powerState = powerStates.get(desktop
								.getExternalId());
						if (powerState != null) {
							desktopProperties.put("desktopPowerState",
									powerState.getHumanReadableState());
						}
					}
				} else if (property.equals("templateName")) {

					// getValue turns a missing template name into "" because a Hashtable refuses
					// null values.
					desktopProperties.put("templateName", getValue(desktop
							.getTemplateName()));

				} else if (property.equals("templateId")) {
					// Only locally managed desktops can report a template id; for others, or when
					// no template is set, the key is absent.
					if (desktop instanceof LocallyManagedDesktop) {
						Cloneable localTemplate = ((LocallyManagedDesktop) desktop)
								.getTemplate();
						if (localTemplate != null) {
							desktopProperties.put("templateId", localTemplate
									.getId());
						}
					}
				} else if (property.equals("mountedISO")) {
					if (desktop instanceof LocallyManagedDesktop) {
						LocallyManagedDesktop locDesktop = (LocallyManagedDesktop) desktop;
						if (locDesktop.getMountedISO() != null) {
							desktopProperties.put(property, locDesktop
									.getMountedISO());
						}
					}
				}
			}

			list.add(desktopProperties);
			numResults += 1;
		}

		return list;
	}

	/**
	 * Lists every desktop of the pool: empty filter, assigned desktops included, and 0 for no
	 * result limit.
	 */
	public LinkedList<Hashtable<String, Object>> getDesktops(String poolId,
			LinkedList<String> properties) throws ServiceException {

		return getDesktops(poolId, "", false, 0, properties);
	}

	/**
	 * The provider is cast to TSDesktopProvider, so pools of any other provider type raise
	 * ClassCastException. Sessions are fetched with the given filter and limit and copied one
	 * table per session. Null session fields are left out, because a Hashtable cannot hold null
	 * values.
	 */
	public LinkedList<Hashtable<String, Object>> getTSSessions(String poolId,
			String filter, int maxReturnedSessions) throws ServiceException {
		LinkedList<Hashtable<String, Object>> results = new LinkedList<Hashtable<String, Object>>();

		Pool pool = new Pool(poolId);
		TSDesktopProvider provider = (TSDesktopProvider) pool
				.getDesktopProvider();

		Collection<TSSession> sessions = provider.getSessions(filter,
				maxReturnedSessions);

		for (TSSession session : sessions) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			if (session.getUsername() != null) {
				properties.put("TSSessionUsername", session.getUsername());
			}
			if (session.getId() != null) {
				properties.put("TSSessionId", session.getId());
			}
			if (session.getState() != null) {
				properties.put("TSSessionState", session.getState());
			}
			if (session.getServer() != null) {
				properties.put("TSSessionServer", session.getServer());
			}

			results.add(properties);
		}

		return results;
	}

	/**
	 * Builds one entry per recognised property name from the pool's getters. Both
	 * "desktopProviderType" and "type" give the same provider type. Unknown names are skipped, and
	 * an empty list gives an empty table.
	 */
	public Hashtable<String, Object> getInfo(String poolId,
			LinkedList<String> properties) throws ServiceException {
		Hashtable<String, Object> resultProperties;
		Pool pool;
		int count = 0, numberOfAssignedDesktops = 0, numberOfAvailableDesktops = 0;

		resultProperties = new Hashtable<String, Object>();
		try {

			pool = new Pool(poolId);

			for (String property : properties) {
				if (property.equals("id")) {
					resultProperties.put(property, pool.getId());
				} else if (property.equals("name")) {
					resultProperties.put(property, pool.getName());
				} else if (property.equals("description")) {
					// Description and custom spec go through getValue, so a null becomes ""
					// instead of a NullPointerException from the Hashtable.
					resultProperties.put(property,
							getValue(pool.getDescription()));
				} else if (property.equals("desktopProviderId")) {
					resultProperties.put(property, pool.getDesktopProvider()
							.getId());
				} else if (property.equals("desktopProviderName")) {
					resultProperties.put(property, pool.getDesktopProvider()
							.getName());
				} else if (property.equals("desktopProviderType")) {
					resultProperties.put(property, CoreFactory
							.getDesktopProviderType(pool.getDesktopProvider()));
				} else if (property.equals("type")) {
					resultProperties.put(property, CoreFactory
							.getDesktopProviderType(pool.getDesktopProvider()));
				} else if (property.equals("numberOfDesktops")) {
					// The counts are narrowed to int and boxed as Integer in the result.
					resultProperties.put(property, (int) pool
							.getNumberOfDesktops());
				} else if (property.equals("numberOfTemplates")) {
					count = pool.getTemplates().size();
					resultProperties.put(property, count);
				} else if (property.equals("numberOfAvailableDesktops")) {
					numberOfAvailableDesktops = (int) pool
							.getNumberOfAvailableDesktops();
					resultProperties.put(property, numberOfAvailableDesktops);
				} else if (property.equals("numberOfAssignedDesktops")) {
					numberOfAssignedDesktops = (int) pool
							.getNumberOfAssignedDesktops();
					resultProperties.put(property, numberOfAssignedDesktops);
				} else if (property.equals("assignmentType")) {
					resultProperties.put(property, pool.getAssignmentType());
				} else if (property.equals("poolMinDesktops")) {
					resultProperties.put(property, pool.getMinDesktopsCount());
				} else if (property.equals("poolMaxDesktops")) {
					resultProperties.put(property, pool.getMaxDesktopsCount());
				} else if (property.equals("poolPrefDesktops")) {
					resultProperties.put(property, pool
							.getPreferredDesktopsCount());
				} else if (property.equals("poolRecyclePolicy")) {
					resultProperties.put(property, pool.getRecyclePolicy()
							.toString());

				} else if (property.equals("poolIdleTimeout")) {
					resultProperties.put(property, pool.getIdleTimeout());
				} else if (property.equals("poolMaxAge")) {
					resultProperties.put(property, pool.getMaxAge());
				} else if (property.equals("poolCustomSpec")) {
					resultProperties
							.put(property, getValue(pool.getCustomSpec()));
				} else if (property.equals("poolVmPrefix")) {
					resultProperties.put(property, pool.getVMNamePrefix());
				} else if (property.equals("poolDesktopPowerState")) {
					resultProperties.put(property, pool
							.getDesktopPowerState().toString());
				} else if (property.equals("poolApplySysprep")) {
					resultProperties.put(property, pool.getApplySysprepState());
				} else if (property.equals("poolEnableAutoCloning")) {
					resultProperties.put(property, pool
							.getEnableAutomaticCloning());
				} else if (property.equals("poolWindowsRdpEnabled")) {
					resultProperties.put(property, pool
							.getWindowsRdpEnabled());
				} else if (property.equals("poolHostNetworkingEnabled")) {
					resultProperties.put(property, pool
							.isHostNetworkingEnabled());
				} else if (property.equals("poolDisableAssignments")) {
					resultProperties.put(property, pool
							.getDisableAssignments());
				} else if (property.equals("poolMaxCloneJobs")) {
					resultProperties.put(property, pool.getMaxCloneJobs());
				} else if (property.equals("isInUse")) {
					resultProperties.put(property, pool.isInUse());
				} else if (property.equals("poolPrimaryNetworks")) {
					// Checked for null because the Hashtable would reject a null value.
					if (pool.getPrimaryNetwork() != null) {
						resultProperties.put(property, pool.getPrimaryNetwork());
					}
				} else if (property.equals("poolEnabledNetworks")) {
					resultProperties.put(property, pool.getEnabledNetworks());
				} else if (property.equals("TSNumberOfSessions")
						|| property.equals("TSNumberOfDisconnectedSessions")) {
					// Both session-count names share one getSessionCounts call, and putAll copies
					// every entry it returns. The presence check only stops a second call when the
					// first call's map already holds the later name.
					if (!resultProperties.containsKey(property)) { // make sure
																	// we only
																	// do the
																	// get once
						Hashtable<String, Integer> sessionCounts = pool
								.getSessionCounts();
						resultProperties.putAll(sessionCounts);
					}
				} else if (RdpSettings.isRdpKey(property)) {
					Object value = pool.getRdpSetting(property);
					if (value != null) {
						resultProperties.put(property, value);
					}
				} else if (property.equals("poolCardRemovedAction")) {
					resultProperties.put(property, pool.getCardRemovedAction());
				} else if (property.equals("poolCardRemovedActionTimeout")) {
					resultProperties.put(property, pool
							.getCardRemovedActionTimeout());
				} else if (property.equals("poolAvailableRunningDesktops")) {
					resultProperties.put(property, pool
							.getAvailableRunningDesktops());
				}
			}

		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
		return resultProperties;
	}

	/**
	 * Applies every key in the table to the pool and commits once at the end. Keys are handled in
	 * Hashtable iteration order, which is unspecified, and unknown keys are ignored. A persistence
	 * or rollback failure anywhere throws "error_pool_setinfo" and the final commit is not
	 * reached.
	 */
	public void setInfo(String poolId, Hashtable<String, Object> properties)
			throws ServiceException {

		Pool pool;
		String key;
		String value;
		try {
			pool = new Pool(poolId);

			Iterator<String> it = properties.keySet().iterator();

			while (it.hasNext()) {
				key = it.next();
				if (key.equals("name")) {
					pool.rename((String) properties.get(key));
				} else if (key.equals("description")) {
					value = (String) properties.get(key);
					pool.setDescription(value);
				} else if (key.equals("assignmentType")) {
					value = (String) properties.get(key);
					pool.setAssignmentType(value);
				} else if (key.equals("poolMinDesktops")) {
					// Numeric keys accept any value whose toString parses as an int, such as
					// Integer 5 or the string "5". Text like "five" raises NumberFormatException,
					// which is not mapped to a ServiceException.
					int min = Integer.parseInt(properties.get(key).toString());
					pool.setMinDesktopsCount(min);
				} else if (key.equals("poolMaxDesktops")) {
					int max = Integer.parseInt(properties.get(key).toString());
					pool.setMaxDesktopsCount(max);
				} else if (key.equals("poolPrefDesktops")) {
					int pref = Integer.parseInt(properties.get(key).toString());
					pool.setPreferredDesktopsCount(pref);
				} else if (key.equals("poolRecyclePolicy")) {
					value = (String) properties.get(key);
					// The value must be the exact name of a RecyclePolicy constant; Enum.valueOf
					// throws IllegalArgumentException otherwise.
					pool.setRecyclePolicy(Enum.valueOf(PersistentPool.RecyclePolicy.class,
							value));
				} else if (key.equals("poolIdleTimeout")) {
					int idleTimeout = Integer.parseInt(properties.get(key)
							.toString());
					pool.setIdleTimeout(idleTimeout);
				} else if (key.equals("poolMaxAge")) {
					value = (String) properties.get(key);
					pool.setMaxAge(value);
				} else if (key.equals("poolCustomSpec")) {
					value = (String) properties.get(key);
					pool.setCustomSpec(value);
				} else if (key.equals("poolVmPrefix")) {
					value = (String) properties.get(key);
					pool.setVMNamePrefix(value);
				} else if (key.equals("poolDesktopPowerState")) {
					value = (String) properties.get(key);
					pool.setDesktopPowerState(Enum.valueOf(
							PersistentPool.DesktopPowerState.class, value));
				} else if (key.equals("poolApplySysprep")) {
					// Boolean keys must hold Boolean objects; a string fails the cast and a null
					// fails the unboxing.
					Boolean applySysprepState = ((Boolean) properties.get(key));
					pool.setApplySysprepState(applySysprepState.booleanValue());
				} else if (key.equals("poolEnableAutoCloning")) {
					Boolean enableAutoCloning = ((Boolean) properties.get(key));
					pool.setEnableAutomaticCloning(enableAutoCloning
							.booleanValue());
				} else if (key.equals("poolWindowsRdpEnabled")) {
					Boolean windowsRdpEnabled = ((Boolean) properties.get(key));
					pool.setWindowsRdpEnabled(windowsRdpEnabled
							.booleanValue());
				} else if (key.equals("poolHostNetworkingEnabled")) {
					Boolean hostNetworkingEnabled = ((Boolean) properties.get(key));
					pool.setHostNetworkingEnabled(hostNetworkingEnabled
							.booleanValue());
				} else if (key.equals("poolDisableAssignments")) {
					Boolean disableAssignments = ((Boolean) properties
							.get(key));
					pool.setDisableAssignments(disableAssignments
							.booleanValue());
				} else if (key.equals("poolMaxCloneJobs")) {
					
					int maxCloningJobs= Integer.parseInt(properties.get(key)
							.toString());
					pool.setMaxCloneJobs(maxCloningJobs);
				} else if (RdpSettings.isRdpKey(key)) {
					Object rdpValue = properties.get(key);
					pool.setRdpSetting(key, rdpValue);
				} else if (key.equals("poolCardRemovedAction")) {
					pool.setCardRemovedAction((String) properties.get(key));
				} else if (key.equals("poolCardRemovedActionTimeout")) {
					// Unlike the parsed numeric keys, this one must already be an Integer, or the
					// cast fails.
					pool.setCardRemovedActionTimeout((Integer) properties.get(key));
				} else if (key.equals("poolAvailableRunningDesktops")) {
					int availableRunningDesktops = Integer.parseInt(properties.get(key)
							.toString());
					pool.setAvailableRunningDesktops(availableRunningDesktops);
				} else if (key.equals("poolPrimaryNetworks")) {
					pool.setPrimaryNetwork((String) properties.get(key));
				} else if (key.equals("poolEnabledNetworks")) {
					// An unchecked cast: the stored value must be a collection of strings.
					pool.setEnabledNetworks((Collection<String>) properties.get(key));
				}

			}
			pool.commit();
		} catch (PersistenceException e) {
			throw new ServiceException("error_pool_setinfo", e);
		} catch (RollbackException e) {
			throw new ServiceException("error_pool_setinfo", e);
		}
	}

	/**
	 * Returns one property table per resource filter of the pool, in the order the pool returns
	 * them.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<Hashtable<String, Object>> getPreferredResources(
			String poolId, LinkedList<String> propertyNames)
			throws ServiceException {
		Pool pool = null;

		try {
			pool = new Pool(poolId);
			return getResourcesProperties(pool.getResourceFilters(),
					propertyNames);
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Maps each filter to its property table in iteration order; an empty collection gives an
	 * empty list.
	 */
	private static LinkedList<Hashtable<String, Object>> getResourcesProperties(
			Collection<? extends ResourceFilter> filters,
			LinkedList<String> propertyNames) {
		LinkedList<Hashtable<String, Object>> list = new LinkedList<Hashtable<String, Object>>();
		for (ResourceFilter filter : filters) {
			list.add(getResourceProperties(filter, propertyNames));
		}
		return list;
	}

	/**
	 * Only VCResourceFilter is supported. Any other filter type throws
	 * UnsupportedOperationException, which the callers shown here do not catch.
	 */
	private static Hashtable<String, Object> getResourceProperties(
			ResourceFilter filter, LinkedList<String> propertyNames) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();

		if (filter instanceof VCResourceFilter) {
			VCResourceFilter vcfilter = (VCResourceFilter) filter;
			for (String property : propertyNames) {
				if (property.equals("poolResourceName")) {
					properties.put(property, vcfilter.getResourceName());
				} else if (property.equals("poolResourceId")) {
					properties.put(property, vcfilter.getResourceId());
				} else if (property.equals("poolResourceType")) {
					// The type is given as its enum constant name, the same form
					// setPreferredResources passes back to Enum.valueOf.
					properties.put(property, vcfilter.getResourceType()
							.toString());
				} else if (property.equals("poolId")) {
					properties.put(property, vcfilter.getPool().getId());
				}
			}
			return properties;
		} else {
			throw new UnsupportedOperationException(
					"Unsupported resource filter type: " + filter.getClass());
		}
	}

	/**
	 * Replaces the pool's preferred resources. Every existing filter is destroyed first. Then, if
	 * resources is not null, one VCResourceFilter per table is added and the pool is committed.
	 * Passing null therefore only clears the filters, with no update or commit call.
	 */
	public void setPreferredResources(String poolId,
			LinkedList<Hashtable<String, Object>> resources)
			throws ServiceException {

		Pool pool;

		try {
			pool = new Pool(poolId);

			for (ResourceFilter filter : pool.getResourceFilters()) {
				filter.destroy();
			}

			if (resources != null) {
				pool.update();
				for (Hashtable<String, Object> resource : resources) {

					// Each table needs "poolResourceType" as the exact name of a ResourceType
					// constant; any other text makes Enum.valueOf throw IllegalArgumentException.
					VCResourceFilter filter = new VCResourceFilter(
							(String) resource.get("poolResourceName"),
							(String) resource.get("poolResourceId"), Enum
									.valueOf(
											PersistentVCResourceFilter.ResourceType.class,
											(String) resource
													.get("poolResourceType")));
					pool.addResourceFilter(filter);
				}

				pool.commit();

			}
		} catch (PersistenceException e) {
			throw new ServiceException("error_pool_set_preferred_resource", e);
		}

	}

	/**
	 * Only supported for VirtualCenter pools. The pool's VC filters are handed to the provider,
	 * which fills the three lists given to it. Each list is then turned into property tables under
	 * the keys for available, unresponsive and missing resources. Other provider types get
	 * UnsupportedOperationException.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, LinkedList<Hashtable<String, Object>>> getStatusOfResources(
			String poolId) throws ServiceException {
		Hashtable<String, LinkedList<Hashtable<String, Object>>> resultSet = new Hashtable<String, LinkedList<Hashtable<String, Object>>>();

		LinkedList<VCResourceFilter> filters = new LinkedList<VCResourceFilter>();
		LinkedList<VCResourceFilter> availableResources = new LinkedList<VCResourceFilter>();
		LinkedList<VCResourceFilter> unresponsiveResources = new LinkedList<VCResourceFilter>();
		LinkedList<VCResourceFilter> missingResources = new LinkedList<VCResourceFilter>();

		try {
			Pool pool = new Pool(poolId);
			DesktopProvider provider = pool.getDesktopProvider();

			if (!(provider instanceof VCDesktopProvider)) {
				throw new UnsupportedOperationException(
						"checkPreferredResources only implemented for VirtualCenter resources");
			}
			VCDesktopProvider vcProvider = (VCDesktopProvider) provider;

			// build collection
			for (ResourceFilter filter : pool.getResourceFilters()) {
				// Filters of other types are left out, so they never appear in any of the three
				// result lists.
				if (filter instanceof VCResourceFilter) {
					filters.add((VCResourceFilter) filter);
				}
			}

			vcProvider.checkResources(filters, availableResources,
					unresponsiveResources, missingResources);

			// A fixed property set, so every returned table carries id, name, type and pool id.
			LinkedList<String> propertyNames = new LinkedList<String>();
			propertyNames.add("poolResourceId");
			propertyNames.add("poolResourceName");
			propertyNames.add("poolResourceType");
			propertyNames.add("poolId");

			resultSet.put("poolAvailableResources", getResourcesProperties(
					availableResources, propertyNames));

			resultSet.put("poolUnresponsiveResources", getResourcesProperties(
					unresponsiveResources, propertyNames));

			resultSet.put("poolMissingResources", getResourcesProperties(
					missingResources, propertyNames));
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}

		return resultSet;
	}

	/**
	 * Returns null when the pool has no assigned template; otherwise a table with the template's
	 * id, name and external id. The propertyNames argument is not consulted.
	 */
	public Hashtable<String, Object> getTemplate(String poolId,
			LinkedList<String> propertyNames) throws ServiceException {
		Pool pool = null;
		Hashtable<String, Object> value = null;

		try {
			pool = new Pool(poolId);
			if (pool != null) {
				Cloneable vc = pool.getAssignedTemplate();
				if (vc != null) {
					value = new Hashtable<String, Object>();
					value.put("id", vc.getId());
					value.put("name", vc.getName());
					value.put("externalId", vc.getExternalId());
				}
			}
			return value;
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Dispatches on provider type: VirtualBox and Hyper-V pools use setVBTemplate, VirtualCenter
	 * pools use setVCTemplate. For any other provider nothing is changed and no error is raised. A
	 * null properties table clears the pool's template.
	 */
	public void setTemplate(String poolId, Hashtable<String, Object> properties)
			throws ServiceException {
		Pool pool = null;

		try {
			pool = new Pool(poolId);
			if (pool != null) {
				DesktopProvider provider = pool.getDesktopProvider();

				if (provider instanceof VBDesktopProvider
						|| provider instanceof HVDesktopProvider) {
					setVBTemplate(pool, properties);
				} else if (provider instanceof VCDesktopProvider) {
					VCDesktopProvider vcProvider = (VCDesktopProvider) provider;
					setVCTemplate(pool, vcProvider, properties);
				}
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Looks up the cloneable by the "id" entry and rejects it when it is not found or belongs to
	 * another provider, compared by provider id. It then sets it as the pool's clone template and
	 * commits. Inside the inner blocks a PersistenceOLException becomes "error_pool_set_template";
	 * the outer catches cover failures raised by the lookups, which become "error_ole".
	 */
	private void setVBTemplate(Pool pool, Hashtable<String, Object> properties)
			throws ServiceException {
		Cloneable vm = null;

		try {
			if (properties != null) {

				String vmId = (String) properties.get("id");
				vm = CoreFactory.newCloneable(vmId);
				if (vm == null) {
					throw new ServiceException("error_template_not_found",
							new Object[] { vmId });
				}

				// make sure this template belongs to the same desktop
				// provider as the pool

				DesktopProvider vcProvider = vm.getDesktopProvider();
				DesktopProvider poolProvider = pool.getDesktopProvider();

				if (!vcProvider.getId().equals(poolProvider.getId())) {
					throw new ServiceException(
							"error_template_not_available_to_pool",
							new Object[] { vm.getName(), pool.getName() });
				}
				try {
					pool.setCloneTemplate(vm);
					pool.commit();
				} catch (PersistenceOLException e) {
					throw new ServiceException("error_pool_set_template");
				} catch (PersistenceException p) {
					throw new ServiceException("error_internal");
				}
			} else {
				try {
					// Clearing goes through update, then sets a null template and commits.
					pool.update();
					pool.setCloneTemplate(null);
					pool.commit();
				} catch (PersistenceOLException e) {
					throw new ServiceException("error_pool_set_template");
				} catch (PersistenceException p) {
					throw new ServiceException("error_internal");
				}
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Looks for a template already known by the "externalId" entry and the provider's id. If none
	 * exists, the provider builds a new instance from the same table, and the result becomes the
	 * pool's clone template. A missing "externalId" key makes toString throw NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private void setVCTemplate(Pool pool, VCDesktopProvider vcProvider,
			Hashtable<String, Object> properties) throws ServiceException {

		Template template = null;

		try {
			if (properties != null) {

				try {
					template = CoreFactory.newTemplate(properties.get(
							"externalId").toString(), vcProvider.getId());
					if (template == null) {
						template = vcProvider.newTemplateInstance(properties);
					}

					pool.setCloneTemplate(template);
					pool.commit();
				} catch (PersistenceOLException e) {
					throw new ServiceException("error_pool_set_template");
				} catch (PersistenceException p) {
					throw new ServiceException("error_internal");
				}
			} else {
				try {
					pool.update();
					pool.setCloneTemplate(null);
					pool.commit();
				} catch (PersistenceOLException e) {
					throw new ServiceException("error_pool_set_template");
				} catch (PersistenceException p) {
					throw new ServiceException("error_internal");
				}
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * Submits a ConvertToTemplateJob and returns its id. The desktop must exist and must not have
	 * a template id, so a desktop cloned from a template is refused with
	 * "error_desktop_is_cloned". Only VirtualBox and Hyper-V providers are supported.
	 */
	public String convertDesktopToTemplate(String desktopId)
			throws ServiceException {
		Job job = null;

		try {
			Desktop desktop = CoreFactory.newDesktop(desktopId);
			if (desktop == null)
				throw new ServiceException("error_desktop_not_found");

			if (desktop.getTemplateId() != null)
				throw new ServiceException("error_desktop_is_cloned");

			DesktopProvider provider = desktop.getDesktopProvider();
			if (provider instanceof VBDesktopProvider
					|| provider instanceof HVDesktopProvider) {
				job = new ConvertToTemplateJob(desktop);
				JobMgr.getInstance().submitJob(job);
			} else {
				throw new ServiceException("error_pool_unsupported_operation");
			}

		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal", p);
		}

		return job.getId();
	}

	/**
	 * Brings a defective VirtualBox or Hyper-V desktop back into service. It fails when the
	 * desktop is missing, the provider is of another type, or the state is not defective. The new
	 * state depends on the assignment type.
	 */
	public void activateDefectiveDesktop(String desktopId)
			throws ServiceException {
		try {
			Desktop desktop = CoreFactory.newDesktop(desktopId);
			if (desktop == null) {
				throw new ServiceException("error_desktop_not_found");
			}

			DesktopProvider provider = desktop.getDesktopProvider();
			if (!(provider instanceof VBDesktopProvider)
					&& !(provider instanceof HVDesktopProvider)) {
				throw new ServiceException("error_pool_unsupported_operation");
			}

			if (!State.defective.equals(desktop.getState())) {
				throw new ServiceException("error_desktop_not_defective");
			}

			// If the assignment type is permanent set the desktops to
			// 'assigned_idle' otherwise to 'available'
			if ("permanent".equals(desktop.getAssignmentType())) {
				desktop.setState(State.assigned_idle);
			} else {
				desktop.setState(State.available);
			}

			desktop.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal", p);
		}
	}

	/**
	 * Lists the pool's clients as tables holding name, client type and distinguished name. An
	 * empty pool gives an empty list.
	 */
	public LinkedList<Hashtable<String, Object>> getPoolClients(String poolId)
			throws ServiceException {
		LinkedList<Hashtable<String, Object>> clients = new LinkedList<Hashtable<String, Object>>();

		try {
			Pool pool = new Pool(poolId);

			Collection<PoolClient> poolClients = pool.getPoolClients();

			for (PoolClient client : poolClients) {
				Hashtable<String, Object> clientAttrs = new Hashtable<String, Object>();
				clientAttrs.put("name", client.getName());
				clientAttrs.put("PoolClientType", CoreFactory
						.getPoolClientType(client));
				// put throws NullPointerException if a client has no distinguished name, since a
				// Hashtable rejects null values.
				clientAttrs.put("DN", client.getDistinguishedName());
				clients.add(clientAttrs);
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException p) {
			throw new ServiceException("error_internal", p);
		}

		return clients;
	}

	/**
	 * Submits one START job per desktop id. The same externalId is passed to every lookup
	 * alongside each id. Job ids are not returned, so callers cannot follow the jobs through this
	 * method.
	 */
	public void startDesktops(LinkedList<String> desktopIds, String externalId)
			throws ServiceException {
		for (String desktopId : desktopIds) {
			Startable startable = CoreFactory.newStartableById(desktopId, externalId);
			Job job = new DesktopActionJob(startable, DesktopActionJob.Action.START);
			JobMgr.getInstance().submitJob(job);
		}
	}

	/**
	 * Same pattern as startDesktops, with the STOP action.
	 */
	public void stopDesktops(LinkedList<String> desktopIds, String externalId)
			throws ServiceException {
		for (String desktopId : desktopIds) {
			Startable startable = CoreFactory.newStartableById(desktopId, externalId);
			Job job = new DesktopActionJob(startable, DesktopActionJob.Action.STOP);
			JobMgr.getInstance().submitJob(job);
		}
	}

	/**
	 * Same pattern, with SHUTDOWN; jobs are submitted in the order of the ids.
	 */
	public void shutdownDesktops(LinkedList<String> desktopIds,
			String externalId) throws ServiceException {
		for (String desktopId : desktopIds) {
			Startable startable = CoreFactory.newStartableById(desktopId, externalId);
			Job job = new DesktopActionJob(startable, DesktopActionJob.Action.SHUTDOWN);
			JobMgr.getInstance().submitJob(job);
		}
	}

	/**
	 * Same pattern, with RESET.
	 */
	public void resetDesktops(LinkedList<String> desktopIds, String externalId)
			throws ServiceException {
		for (String desktopId : desktopIds) {
			Startable startable = CoreFactory.newStartableById(desktopId, externalId);
			Job job = new DesktopActionJob(startable, DesktopActionJob.Action.RESET);
			JobMgr.getInstance().submitJob(job);
		}
	}

	/**
	 * Same pattern, with SUSPEND. A failure while looking up one id stops the loop, leaving
	 * earlier jobs submitted.
	 */
	public void suspendDesktops(LinkedList<String> desktopIds, String externalId)
			throws ServiceException {
		for (String desktopId : desktopIds) {
			Startable startable = CoreFactory.newStartableById(desktopId, externalId);
			Job job = new DesktopActionJob(startable, DesktopActionJob.Action.SUSPEND);
			JobMgr.getInstance().submitJob(job);
		}
	}

	/**
	 * Turns null into "" so the value can be stored in a Hashtable, which throws
	 * NullPointerException on null values.
	 */
	private String getValue(String value) {
		return value == null ? "" : value;
	}
}
