/*
 * Retrieves every datacenter reachable through VCDatacenter's recursive childEntity folder
 * traversal, fetching only the name property, and requires at least one result, each with a
 * non-null name.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ObjectContent;

import org.junit.Assert;
import org.junit.Test;

public class VCDatacenterTest
    extends VCTestHelper
{
    @Test
    public void testRetrieveDatacenters()
        throws ServiceException
    {
        ObjectContent[] data;

        data = getConnection().retrieveProperties(VCDatacenter.createObjectSpec(),
                                                  VCDatacenter.createPropertySpec());
        Assert.assertNotNull(data);
        Assert.assertTrue(data.length > 0);
        for (ObjectContent objectContent : data) {
            VCDatacenter dc = new VCDatacenter(objectContent);
            Assert.assertNotNull(dc.getName());
        }
    }


};
