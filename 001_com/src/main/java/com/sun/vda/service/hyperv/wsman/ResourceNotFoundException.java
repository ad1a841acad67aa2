/*
 * ServiceException with a fixed message, thrown when a query reports InvalidResourceURI.
 */
package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;

public class ResourceNotFoundException extends ServiceException {

    public ResourceNotFoundException() {
        super("The WSMan Resource was not found.");
    }
}
