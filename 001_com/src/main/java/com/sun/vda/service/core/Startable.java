package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;

/**
 * A java interface for starting, stopping and shutdown virtual machines.
 */
public interface Startable extends VirtualMachine {
		
    /**
     * Start this vm.
     * 
     */
    public void start() throws ServiceException;
        
    /**
     * Stop this vm.
     * 
     */
    public void stop() throws ServiceException;
        
    /**
     * Reset this vm.
     * 
     */
    public void reset() throws ServiceException;
        
    /**
     * Shutdown this vm.
     * 
     */
    public void shutdown() throws ServiceException;
        
    /**
     * Suspend this vm.
     * 
     */
    public void suspend() throws ServiceException;
        
    /**
     * Is this vm running?
     * 
     */
    public boolean isRunning() throws ServiceException;
        
    /**
     * Is this vm suspended?
     * 
     */
    public boolean isSuspended() throws ServiceException;
        
    /**
     * Returns the power state of this vm.
     * 
     */
    public PowerState getPowerState() throws ServiceException;

     /**
      * Every constant overrides getHumanReadableState() with its own fixed identifier string.
      */
     public enum PowerState {

      running {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateRunning";
        }
      },

      suspended {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateSuspended";
        }
      },

      poweredOff {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateOff";
        }
      },

      /**
       * paused is a separate state from suspended and returns a different identifier.
       */
      paused {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStatePaused";
        }
      },

      aborted {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateAborted";
        }
      },

      stuck {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateStuck";
        }
      },

      /**
       * starting is a transitional state, distinct from running.
       */
      starting {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateStarting";
        }
      },

      /**
       * unknown is the constant for a power state that is not otherwise known.
       */
      unknown {
        @Override
        public String getHumanReadableState() {
            return "desktopPowerStateUnknown";
        }
      };


    /**
     * No constant shown returns this default, because every constant overrides it.
     */
    public String getHumanReadableState() {
        return "PowerState";
    }

    }

    /**
     * Returns ip address or DNS name of this vm.
     * 
     */
    public String getIpOrDns() throws ServiceException;

    /**
     * Returns port number to connect directly to this vm.
     *
     */
    public int getPort() throws ServiceException;
}
