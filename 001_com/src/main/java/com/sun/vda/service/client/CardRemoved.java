/*
 * Handles the client's card-removed command by applying the action configured on the desktop's
 * pool: recycle, shut down or suspend the desktop named in the request. The desktop id is resolved
 * through CoreFactory, the pool's action is read, and one of three branches runs. Any other action
 * value leaves the desktop untouched, and the desktop id is still returned. Shutdown and suspend
 * failures are only logged, while lookup and recycle failures reach the caller as
 * ServiceException.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.RecycleJob;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.logging.Logger;

public class CardRemoved
    implements ClientRequestHandler
{
    private Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * The dispatcher compares this against ClientRequest.getCommand() to pick this handler.
     */
    public final static String COMMAND = "cardRemoved";
    
    @Override
    public String execute(ClientRequest request) throws ServiceException
    {
        // Get the desktop id
        String desktopId = request.getArgument(ClientRequest.DESKTOP);
        if (desktopId == null) {
            throw new ServiceException("No desktop id specified");
        }
        
        // Get the specified desktop
        Desktop desktop = CoreFactory.newDesktop(desktopId);
        if (desktop == null) {
            throw new ServiceException("Unable to find desktop with id '" + 
                                       desktopId + "'");
        }
        
        // Determine the action that should be taken
        String cardRemovedAction = desktop.getPool().getCardRemovedAction();
        if ("recycle".equals(cardRemovedAction)) {
            // A desktop with a permanent assignment is never recycled, so for it the recycle
            // action does nothing.
            if (!"permanent".equals(
                desktop.getAssignmentType())) {
                // Recycle desktop
                mLogger.finest("Recycling desktop '" + desktopId + "'");
                recycleDesktop(desktop);
            }
        }
        else if ("shutdown".equals(cardRemovedAction)) {
            try {
                // Shutdown desktop
                mLogger.finest("Shutting down desktop '" + desktopId + "'");
                desktop.shutdown();
            }
            catch (Exception e) {
                // The failure is swallowed, so the client still receives the desktop id as its
                // reply.
                mLogger.warning("Failed to shutdown desktop '" + desktopId + "'\n" + e);
            }
        }
        else if ("suspend".equals(cardRemovedAction)) {
            try {
                // Suspend desktop
                mLogger.finest("Suspending desktop '" + desktopId + "'");
                desktop.suspend();
            }
            catch (Exception e) {
                mLogger.warning("Failed to suspend desktop '" + desktopId + "'\n" + e);
            }
        }
        return desktopId;
    }
    
    @Override
    public boolean requiresAuthentication(ClientRequest request)
    {
        // Always asks for a login; the dispatcher still skips it when client authentication is
        // globally disabled.
        return true;
    }
    
    private void recycleDesktop(Desktop desktop) throws ServiceException
    {
        // The system_use state is persisted before the job is queued. The recycle itself runs
        // later on JobMgr, so execute returns without waiting for it.
        desktop.setState(PersistentVM.State.system_use);
        desktop.commit();
        Pool pool = desktop.getPool();
        JobMgr.getInstance().submitJob(new RecycleJob(desktop, 
                                                      pool.getRecyclePolicy(), 
                                                      pool.getDesktopPowerState()));
    }
}
