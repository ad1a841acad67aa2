/*
 * Resolves which desktop a "start" client request should connect to and returns its address,
 * either alone or as a property string with RDP settings. execute tries the request's token, then
 * the token's user, then a user id looked up in the user directory, and each attempt goes through
 * discoverDesktop. discoverDesktop prefers an already assigned desktop and otherwise acquires one
 * from an applicable pool. Persistent desktops must pass isUsableDesktop, which sets their state
 * to preparation through SetDesktopState and PersistenceManager.retry, then prepares them.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopClient;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.Collection;
import java.util.logging.Logger;

public class StartDesktop implements ClientRequestHandler {
	private static final String PORT_SEPARATOR = ":";

	public static final String COMMAND = "start";

	private Logger mLogger = Logger.getLogger(getClass().getName());

	/**
	 * {@inheritDoc}
	 */
	public String execute(ClientRequest request) throws ServiceException {
		// Any of these arguments may be null. A missing pool or desktop name widens the search,
		// and a missing token or user skips that lookup.
		String token = request.getArgument("token");
		String userId = request.getArgument("user");
		String poolName = request.getArgument("pool");
		String desktopName = request.getArgument("desktop");
		String ipOnly = request.getArgument("ipOnly");

		RdpConnectable connectableDesktop = null;

		// The token itself is searched first and its user only if that finds nothing, so desktops
		// tied directly to the token win.
		if (token != null) {
			Token t = new Token(token, null);
			if (t != null) {
				connectableDesktop = discoverDesktop(t, poolName, desktopName);
				if (connectableDesktop == null) {
					User u = t.getUser();
					if (u != null) {
						connectableDesktop = discoverDesktop(u, poolName, desktopName);
					}
				}
			}
		}

		// The user id is a fallback that runs only when the token gave no desktop. Without a user
		// directory or a DN for the id it stays null, and the method throws below.
		if (userId != null && connectableDesktop == null) {
			UserDirectory ud = UserDirectory.loadUserDirectory();
			String dn = ud != null ? ud.getDnFromUserId(userId) : null;
			if (dn != null) {
				User user = new User(dn, null);
				user.registerUserDirectory(ud);
				connectableDesktop = discoverDesktop(user, poolName,
						desktopName);
			}
		}

		String result = null;

		if (connectableDesktop != null) {
			StringBuilder ipPort = new StringBuilder();
			String ipOrDns = connectableDesktop.getIpOrDns();
			if (ipOrDns != null) {
				ipPort.append(ipOrDns);
				int port = connectableDesktop.getPort();
				// A negative port is left out, so address "host" with port 5000 gives "host:5000",
				// while port -1 gives just "host".
				if (port > -1) {
					ipPort.append(PORT_SEPARATOR);
					ipPort.append(port);
				}

				// Boolean.valueOf is true only for "true" in any letter case, so a null or other
				// ipOnly value produces the full property string.
				if (!Boolean.TRUE.equals(Boolean.valueOf(ipOnly))) {
					PropertiesBuilder pb = new PropertiesBuilder();
					pb.append("desktop", ipPort.toString());
					pb.append("id", connectableDesktop.getId());

					Pool pool = connectableDesktop.getPool();
					String rdpSettings = pool.getRdpSettingsCommandLine();
					// rdpConfig is written only when the pool has RDP settings. The timeout is
					// always written.
					if (rdpSettings != null) {
						pb.append("rdpConfig", rdpSettings);
					}

					pb.append("cardRemovedActionTimeout",
							String.valueOf(pool.getCardRemovedActionTimeout()));

					result = pb.toString();
				} else {
					result = ipPort.toString();
				}
			} else {
				Object[] args = new Object[1];
				// The error names the token when one was given, otherwise the user id, which may
				// be null.
				args[0] = token != null ? token : userId;
				throw new ServiceException("Desktop found for {0} does not return valid IP",
						args);
			}
		} else {
			Object[] args = new Object[1];
			args[0] = token != null ? token : userId;
			throw new ServiceException("No desktop found for {0}", args);
		}

		return result;
	}

	/**
	 * Returns the first usable desktop for the client that matches the optional pool and desktop
	 * filters, or null. Assigned desktops are checked before any new one is acquired.
	 */
	private RdpConnectable discoverDesktop(DesktopClient dc, String poolName,
			String desktopName) throws ServiceException {
		RdpConnectable result = null;

		Collection<Desktop> desktops = dc.getAssignedDesktops();

		for (Desktop d : desktops) {
			Pool p = d.getPool();
			if ((poolName == null || poolName.equals(p.getName()))
			&& (desktopName == null || desktopName.equals(d.getId()))
			&& !p.getDisableAssignments()
			&& isUsableDesktop(d)) {
				result = d;
				break;
			}
		}

		// Acquiring a new desktop only makes sense when no specific desktop id was asked for.
		if (result == null && desktopName == null) {
			Collection<Pool> pools = dc.getAllApplicablePools();
			RdpConnectable tempDesktop = null;
			for (Pool p : pools) {
				if (poolName == null || poolName.equals(p.getName())) {
					if (!p.getDisableAssignments()) {
						tempDesktop = null;

						tempDesktop = dc.acquireDesktop(p);
						if (tempDesktop != null) {
							// Only persistent desktops need to be prepared before use
							if (!tempDesktop.isPersistent() || isUsableDesktop((Desktop) tempDesktop)) {
								// A persistent desktop that fails preparation is passed over, and
								// the loop goes on to the next matching pool.
								result = tempDesktop;
								break;
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
		}

		return result;
	}

	/**
	 * Returns false for defective or system_use desktops. Otherwise it persists the
	 * assigned_preparation state and calls prepareForUse, returning true only if both succeed. On
	 * any ServiceException it logs, tries to restore the earlier state and returns false.
	 */
	private boolean isUsableDesktop(Desktop d) {
		PersistentVM.State prevState = null;
		try {
			// The state is read before anything changes so the catch block can put it back.
			prevState = d.getState();
			if (prevState == PersistentVM.State.defective
					|| prevState == PersistentVM.State.system_use) {
				return false;
			}

			SetDesktopState r =
					new SetDesktopState(d, PersistentVM.State.assigned_preparation);
			PersistenceManager.retry(r,
					"Could not set preparation state for desktop '" + d.getName() + "'.");
			// Commit hands back a fresh desktop object, so the refreshed copy replaces d before
			// preparation.
			d = r.getDesktop();

			d.prepareForUse();
		} catch (ServiceException se) {
			mLogger.warning("Error preparing desktop '" + d.getName() +"' for use: " +
					se.getMessage());
			// The revert happens only if the desktop is still in preparation. A failed revert is
			// only logged and still yields false.
			if (d.getState() == PersistentVM.State.assigned_preparation) {
				try {
					PersistenceManager.retry(new SetDesktopState(d, prevState),
							"Could not revert preparation state for desktop '" + d.getName() + "'.");
				} catch (ServiceException se2) {
					mLogger.warning(se2.getMessage());
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean requiresAuthentication(ClientRequest request) {
		return true;
	}

	/**
	 * Retry logic that moves a desktop to a new state and commits it, keeping the newest committed
	 * desktop in mDesktop for getDesktop.
	 */
	class SetDesktopState implements PersistenceRetryLogic {
		private Desktop mDesktop;
		private PersistentVM.State mPreviousDesktopState;
		private PersistentVM.State mNewDesktopState;

		public SetDesktopState(Desktop desktop, PersistentVM.State newDesktopState) {
			mDesktop = desktop;
			mNewDesktopState = newDesktopState;
			// The state at construction is what refresh compares against later.
			mPreviousDesktopState = mDesktop.getState();
		}

		/**
		 * {@inheritDoc}
		 */
		public void doAction() throws ServiceException {
			// Moving a desktop to available first drops its client assignment and commits that
			// before the state is set.
			if ((mNewDesktopState == PersistentVM.State.available)
					&& (mDesktop.getAssignedDesktopClient() != null)) {
				mDesktop.unassignDesktopClient();
				mDesktop = mDesktop.commit();
			}

			// A null target state leaves the stored state unchanged.
			if (mNewDesktopState != null) {
				mDesktop.setState(mNewDesktopState);
				mDesktop = mDesktop.commit();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void refresh() throws ServiceException {
			// Reloads the desktop and throws if its stored state is no longer the one seen at
			// construction.
			mDesktop = mDesktop.update();
			if (mDesktop.getState() != mPreviousDesktopState) {
				throw new ServiceException("Could not set new state for desktop '" +
						mDesktop.getName() + "'.");
			}
		}

		public Desktop getDesktop() {
			return mDesktop;
		}
	}
}
