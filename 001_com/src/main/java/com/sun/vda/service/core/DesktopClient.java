/*
 * Client-side view of the desktops a user or group holds: assigned desktops are read from the
 * persistent client, wrapped as core desktops, filtered by assignment type and by whether their
 * pool is locked down, and put into a preferred order on request. The preferred desktop is stored
 * on the same persistent client and is hidden when its pool is locked down.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopClient;

import java.util.Collection;
import java.util.LinkedList;

public abstract class DesktopClient extends PoolClient {

    /**
     * A null assignmentType matches every desktop; a desktop in a locked-down pool is never
     * returned, whatever its type.
     */
    private Collection<Desktop> getAssignedDesktops( String assignmentType ) throws ServiceException {
        Collection<PersistentDesktop> pDesktops = getPersistentDesktopClient().getDesktops();
        Collection<Desktop> desktops = new LinkedList<Desktop>();
        for ( PersistentDesktop pd : pDesktops ) {
            Desktop desktop = CoreFactory.newDesktop(pd);
            if ( assignmentType == null || assignmentType.equals( desktop.getAssignmentType() ) ) {
                if ( desktop.getPool().isLockedDown() ) continue;  // exclude locked down pools
                desktops.add( desktop );
            }
        }
        return desktops;
    }
    
    public Collection<Desktop> getTemporaryAssignedDesktops() throws ServiceException {
        return getAssignedDesktops( "temporary" );
    }
    
    public Collection<Desktop> getPermanentAssignedDesktops() throws ServiceException {
        return getAssignedDesktops( "permanent" );
    }
    
    /**
     * Only this overload sorts; the typed variants keep the order the persistent client returns.
     */
    public Collection<Desktop> getAssignedDesktops() throws ServiceException {
        return sortDesktops( getAssignedDesktops( null ) );
    }
    
    // static utility for sorting desktops: permanent ones (the preferred
    // owner's first), then temporary or untyped ones
    public static Collection<Desktop> sortDesktops( Collection<Desktop> unsorted ) throws ServiceException {
        // Permanent desktops whose assigned client is their preferred owner go to the front with
        // addFirst, so among several such desktops the last one seen ends up first; other
        // permanent desktops follow in input order, then temporary and untyped ones. A desktop
        // whose type is neither null, temporary nor permanent is left out.
        LinkedList<Desktop> sorted = new LinkedList<Desktop>();
        LinkedList<Desktop> temporary = new LinkedList<Desktop>();
        for ( Desktop desktop : unsorted ) {
            String assignmentType = desktop.getAssignmentType();
            if (assignmentType == null) {
                temporary.add(desktop);
            }
            else if (assignmentType.equals("temporary")) {
                temporary.add(desktop);
            }
            else if (assignmentType.equals("permanent")) {
                if (desktop.getPreferredOwner() == null) {
                  sorted.add(desktop);
                }
                else {
                    if (desktop.getAssignedDesktopClient() == null) {
                        sorted.add(desktop);
                    }
                    else if (desktop.getAssignedDesktopClient().getId().
                             equals(desktop.getPreferredOwner().getId())) {
                        sorted.addFirst(desktop);
                    } else {
                        sorted.add(desktop);
                    }
                }
            }
        }
        sorted.addAll(temporary);
        return sorted;
    }
    
    public abstract PersistentDesktopClient getPersistentDesktopClient();
    public abstract RdpConnectable acquireDesktop() throws ServiceException;
    public abstract RdpConnectable acquireDesktop( Pool pool ) throws ServiceException;
    public abstract Collection<Pool> getAllApplicablePools() throws ServiceException;    
    
    public Desktop getPreferredDesktop() throws ServiceException {
        // Returns null both when no preferred desktop is registered and when its pool is locked
        // down, so callers cannot tell the two apart.
        if ( getPersistentDesktopClient().getPreferredDesktop() == null ) return null;
        if ( getPersistentDesktopClient().getPreferredDesktop().getPool().isLockedDown() ) return null;
        return CoreFactory.newDesktop( getPersistentDesktopClient().getPreferredDesktop() );
    }
    
    public void setPreferredDesktop( Desktop desktop ) {
        // A null desktop registers null, the same as clearPreferredDesktop.
        PersistentDesktop pd = desktop != null ? (PersistentDesktop)desktop.getPersistenceObject() : null;
        getPersistentDesktopClient().registerPreferredDesktop( pd );
    }
    
    public void clearPreferredDesktop() {
        getPersistentDesktopClient().registerPreferredDesktop( null );
    }

    public static DesktopClient getDesktopClientByDN ( String dn ) throws ServiceException {
        return CoreFactory.newDesktopClient( PersistentDesktopClient.getDesktopClientByDN( dn ) );
    }
    
}
