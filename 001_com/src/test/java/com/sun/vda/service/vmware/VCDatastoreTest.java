/*
 * Retrieves all datastores through VCDatastore's folder-to-datacenter traversal and requires at
 * least one, each with a non-null summary name, free space and capacity.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ObjectContent;

import org.junit.Assert;
import org.junit.Test;

public class VCDatastoreTest
    extends VCTestHelper
{
    @Test
    public void testRetrieveDatastores()
        throws ServiceException
    {
        ObjectContent[] data;

        data = getConnection().retrieveProperties(VCDatastore.createObjectSpec(),
                                                  VCDatastore.createPropertySpec());
        Assert.assertNotNull(data);
        Assert.assertTrue(data.length > 0);
        for (ObjectContent objectContent : data) {
            // The one-argument constructor is used, so no host is attached and isReadOnly stays
            // false; only the summary properties are checked.
            VCDatastore datastore = new VCDatastore(objectContent);
            Assert.assertNotNull(datastore.getName());
            Assert.assertNotNull(datastore.getFreeSpace());
            Assert.assertNotNull(datastore.getCapacity());
        }
    }


};
