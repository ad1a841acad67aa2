/*
 * Wraps two persistent desktop updates, removing the assigned desktop client and changing the
 * desktop state, in PersistenceRetryLogic workers. Each worker is handed to
 * PersistenceManager.retry together with an error message. Retry drives the worker's doAction and
 * refresh, and afterwards the public method returns the worker's mDesktop. doAction replaces
 * mDesktop with the instance returned by commit, so callers must use the returned desktop instead
 * of the one they passed in.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.logging.Logger;

public class DesktopHelper
{

    /**
     * Used only to record, at the finest level, that a desktop had no client to unassign.
     */
    private final static Logger LOGGER =
            Logger.getLogger(DesktopHelper.class.getName());

    /**
     * <p>
     * Unassigns the {@link DesktopClient} from the specified Desktop, returning
     * the desktop specified but refreshed into detached form after the
     * operation.
     *
     * <p>
     * If the desktop is not assigned to a client, the operation does nothing
     * and just returns the specified desktop.
     *
     * @param desktop The persisent desktop to unassign from the client.
     * @return The persistent desktop refreshed from the data store, detached.
     * @throws ServiceException
     */
    public static Desktop unassignDesktopClient(Desktop desktop)
            throws ServiceException
    {
        DesktopClient desktopClient = desktop.getAssignedDesktopClient();
        UnassignDesktop impl =
                new UnassignDesktop(desktop, desktopClient);
        // Without an assigned client nothing is retried, so doAction never runs with a null
        // mDesktopClient, and the desktop passed in is returned as it was.
        if (desktopClient != null)
        {
            PersistenceManager.retry(impl,
                    "Could not unassign desktop client [id="
                    + desktopClient.getId() + "] from desktop [id="
                    + desktop.getId() + "] .");
        }
        else
        {
            LOGGER.finest("No desktop client assigned to desktop [id="
                    + desktop.getId() + "].");
        }
        return impl.mDesktop;
    }

    private static class UnassignDesktop implements PersistenceRetryLogic
    {

        public UnassignDesktop(Desktop desktop, DesktopClient desktopClient)
        {
            assert desktop != null : "Desktop must not be null";
            mDesktop = desktop;
            mDesktopClient = desktopClient;
        }

        @Override
        public void doAction()
                throws ServiceException
        {
            mDesktop.unassignDesktopClient();
            // commit returns the stored desktop, and keeping it lets the caller work on that
            // instance; the client is destroyed only after this commit returns, so a commit that
            // throws leaves the client in place.
            mDesktop = (Desktop) mDesktop.commit();
            // After successfully committing, destroy the desktop client
            mDesktopClient.referenceCheckDestroy();
        }

        @Override
        public void refresh()
                throws ServiceException
        {
            // Calls update on both the client and the desktop so that each reflects the stored
            // data.
            mDesktopClient.update();
            mDesktop.update();
        }
        /**
         * Read by unassignDesktopClient once retry finishes; each successful doAction replaces it
         * with the committed instance.
         */
        Desktop mDesktop;
        DesktopClient mDesktopClient;
    }

    public static Desktop setDesktopState(Desktop desktop,
            PersistentVM.State newState)
            throws ServiceException
    {
        SetDesktopState impl =
                new SetDesktopState(desktop, newState);
        PersistenceManager.retry(impl,
                "Could not set state for desktop [id=" + desktop.getId() + "].");
        return impl.mDesktop;
    }

    private static class SetDesktopState implements PersistenceRetryLogic
    {

        public SetDesktopState(Desktop desktop, PersistentVM.State newState)
        {
            assert desktop != null && newState != null : "Desktop and State "
                    + "must not be null";
            mDesktop = desktop;
            // The state read here is the baseline that refresh checks against, for example
            // available when the caller moves the desktop to system_use.
            mInitialState = mDesktop.getState();
            mNewState = newState;
        }

        @Override
        public void doAction()
                throws ServiceException
        {
            mDesktop.setState(mNewState);
            mDesktop = (Desktop) mDesktop.commit();
        }

        @Override
        public void refresh()
                throws ServiceException
        {
            mDesktop.update();
            // If the stored state differs from the one read in the constructor, for example
            // system_use found where available was read, refresh fails with error_internal instead
            // of returning normally.
            if (mDesktop.getState() != mInitialState)
            {
                throw new ServiceException("error_internal");
            }
        }
        Desktop mDesktop;
        PersistentVM.State mInitialState;
        PersistentVM.State mNewState;
    }
}
