/*
 * Performs a WS-Management Get against one resource, addressed by a base URI plus resource name
 * and optional selectors. getResource finds it through ResourceFactory.find with the connection
 * URI and timeout; execute clears earlier results, fetches the state, then either hands the
 * document to a ResultProcessor or turns it into a property map. getResult works only once a
 * result list exists. EnumerateQuery reuses clearResult, addResult, getProperties and the timeout.
 */
package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceFactory;
import com.sun.ws.management.client.ResourceState;
import com.sun.ws.management.client.exceptions.NoMatchFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Query looks like
 * [0] <wsman:Get> [? <wsman:FragmentTransfer\>...</wsman:FragmentTransfer\>
 * any ]
 */
public class Query {

    private WSManConnection mConnection;
    private String mBaseURI;
    private String mResource;

    // Optional fields - list of field names being queried e.g.
    // Win32_OperatingSystem.ProductType
    private List<String> mFields = new ArrayList<String>();

    // Optional selector set to filter the get
    private Map<String, String> mSelectors = new HashMap<String, String>();

    /**
     * Result of a run query
     */
    private ArrayList<Map<String, String>> mResult = null;

    /**
     * Held in milliseconds; the default is 30 seconds.
     */
    private long mTimeout = 30 * 1000;

    private ResultProcessor mResultProcessor;

    public interface ResultProcessor {

        public void process(Node node) throws ServiceException;
    }

    public Query(WSManConnection conn, String base, String resource) {
        mConnection = conn;
        mBaseURI = base;
        mResource = resource;
    }

    String getURI() {
        return mConnection.getURI();
    }

    /**
     * @return resultProcessor or null if not set
     */
    public ResultProcessor getResultProcessor() {
        return mResultProcessor;
    }

    /**
     * set the resultProcessor to use for results
     *
     * @param resultProcessor or null to use default processor
     */
    public void setResultProcessor(ResultProcessor resultProcessor) {
        mResultProcessor = resultProcessor;
    }

    public void addField(String fieldName) {
        mFields.add(fieldName);
    }

    public void addSelector(String name, String value) {
        mSelectors.put(name, value);
    }

    /**
     * Set the timeout of the query
     * @param timeout timeout in seconds.
     */
    public void setTimeout(int timeout) {
        // Seconds become milliseconds, so 45 gives 45000; the int multiplication wraps negative
        // for values above 2147483.
        mTimeout = timeout * 1000;
    }

    long getTimeout() {
        return mTimeout;
    }

    public Resource getResource() throws ServiceException {
        // Create the resource
        Resource resources[] = null;
        try {
            // The resource URI is the plain concatenation, e.g. Aliases.VIRTUALIZATION +
            // "Msvm_ConcreteJob".
            resources = ResourceFactory.find(getURI(), mBaseURI + mResource, getTimeout(), mSelectors);
        } catch (Exception exc) {
            throw new ServiceException("Error creating WS-Management resource: " + exc.getMessage(), exc);
        }

        if (resources == null || resources.length == 0) {
            throw new ServiceException("WS-management resource not found");
        }
        // When several resources match, only the first is used.
        return resources[0];
    }

    /**
     * Execute the query
     *
     * @throws ServiceException
     */
    public void execute() throws ServiceException {

        // Clearing first means a failed run leaves an empty list rather than the rows of an
        // earlier run.
        clearResult();

        try {

            Resource resource = getResource();
            ResourceState state = resource.get();

            // With a processor set nothing is stored, so getResult then yields an empty iterator.
            if (getResultProcessor() != null) {
                getResultProcessor().process(state.getDocument());
            } else {
                Map<String, String> props = getProperties(state);
                mResult.add(props);
            }
        } catch (Exception e) {
            // Every failure, including one thrown by the processor, ends here; a message
            // containing "InvalidResourceURI" becomes ResourceNotFoundException without the cause,
            // and a null message gets a generic text.
            String msg = e.getMessage();
            if (msg == null) {
                msg = "Unable to execute WSMan query";
            } else if (msg.contains("InvalidResourceURI")) {
                throw new ResourceNotFoundException();
            }
            throw new ServiceException(msg, e);
        }
    }

    /**
     * Get query result
     *
     * @return iterator over a list of rows, where each row is a map of property
     * name to value pairs
     * @throws ServiceException if there is no result.
     */
    public Iterator<Map<String, String>> getResult() throws ServiceException {

        // The list is null only until execute, clearResult or addResult first runs.
        if (mResult == null) {
            throw new ServiceException("Query has not been run");
        }

        return mResult.iterator();
    }

    void clearResult() {
        if (mResult == null) {
            mResult = new ArrayList<Map<String, String>>();
        } else {
            mResult.clear();
        }
    }

    /**
     * The list is created on demand, so rows can be added without clearing first.
     */
    void addResult(Map<String, String> props) {
        if (mResult == null) {
            mResult = new ArrayList<Map<String, String>>();
        }
        mResult.add(props);
    }

    /**
     * Keys are local names only, so fields from different namespaces with the same local name
     * overwrite each other; any lookup failure aborts the whole map.
     */
    Map<String, String> getAllProperties(ResourceState state) throws ServiceException {

        Map<String, String> properties = new HashMap<String, String>();

        for (QName qName : state.getWrappedFieldNames()) {
            String fieldName = qName.getLocalPart();
            String value = "";
            try {
                value = state.getWrappedValueText(qName);
            } catch (XPathExpressionException xpe) {
                throw new ServiceException(xpe.getMessage(), xpe);
            } catch (NoMatchFoundException nmfe) {
                throw new ServiceException(nmfe.getMessage(), nmfe);
            }
            properties.put(fieldName, value);
        }

        return properties;
    }

    Map<String, String> getProperties(ResourceState state) throws ServiceException {

        // An empty field list means every field in the response is returned.
        if (mFields.isEmpty()) {
            return getAllProperties(state);
        }

        Map<String, String> properties = new HashMap<String, String>();

        for (String prop : mFields) {
            String value = "";
            try {
                // Fields are looked up in the namespace of base plus resource; a missing field
                // maps to "" instead of failing, e.g. absent "ProductType" gives "ProductType" →
                // "".
                value = state.getWrappedValueText(new QName(mBaseURI + mResource, prop, ""));
            } catch (XPathExpressionException xpe) {
                throw new ServiceException(xpe.getMessage(), xpe);
            } catch (NoMatchFoundException nmfe) {
                // ignore and return an empty string
            }
            properties.put(prop, value);
        }

        return properties;
    }
}
