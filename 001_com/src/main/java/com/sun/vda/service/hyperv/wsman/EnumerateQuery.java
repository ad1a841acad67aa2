package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.ws.management.client.EnumerableResource;
import com.sun.ws.management.client.EnumerationCtx;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceState;
import com.sun.ws.management.server.EnumerationItem;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.dmtf.schemas.wbem.wsman._1.wsman.MixedDataType;
import org.w3c.dom.Node;

/**
 * Query looks like [0] <wsen:Enumerate>
 * <wsman:OperationTimeout>PT0.000S</wsman:OperationTimeout>
 * <wsman:ResourceURI mustUnderstand="true"> xsd:anyURI </wsman:ResourceURI>
 * <wsman:SelectorSet mustUnderstand="true"> <wsman:Selector Name="xs:string">
 * xs:string </wsman:Selector> </wsman:SelectorSet> [ <wsen:EndTo
 * mustUnderstand="true"> endpoint-reference </wsen:EndTo> [1] <wsen:Expires>
 * [xs:dateTime | xs:duration] </wsen:Expires> [?
 * <wsen:Filter
 * Dialect="xs:anyURI"?>...</wsen:Filter> [? <wen:Filter Dialect="xs.anyURI"?>
 * xs:String </wen:Filter>] [ <w32w:FieldList Dialect="xpath">...</w32w:FieldList>
 * ] [ <wsen:FilterData Dialect="xs:string" mustUnderstand="true"> ...
 * </wsen:FilterData> ] any [? Optimize] </wsen:Enumerate>
 */
public class EnumerateQuery extends Query {

    /**
     * Filter dialects for the enumerate request. XPath is the default when the three-argument
     * constructor is used.
     */
    public static final String WQL_DIALECT = "http://schemas.microsoft.com/wbem/wsman/1/WQL";
    public static final String XPATH_DIALECT = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    private boolean mOptimized = false;
    private String mFilter;
    private String mDialect;

    /**
     * No filter is set, so every instance is enumerated unless setFilter is called.
     */
    public EnumerateQuery(WSManConnection conn, String base, String resource) {
        super(conn, base, resource);
        // Set the default dialect
        mDialect = XPATH_DIALECT;
    }

    public EnumerateQuery(WSManConnection conn, String base, String resource, String dialect, String filter) {
        super(conn, base, resource);
        mFilter = filter;
        // The dialect is stored as given, with no fallback to XPath.
        mDialect = dialect;
    }

    /**
     * Note, optimized requests require a result processor to be set; the
     * pulled items are handed to it as XML nodes.
     * 
     * @param optimized
     *            true if the request is optimized for fast enumeration
     */
    public void setOptimized(boolean optimized) {
        mOptimized = optimized;
    }

    /**
     * In optimized mode this enumeration requires a resultProcessor to be set
     * to process the digged out XML content - the pulled items are not
     * processed into Maps
     */
    @Override
    public void execute() throws ServiceException {
        // Results from an earlier run are dropped. In optimized mode the list stays empty, because
        // items go only to the processor.
        clearResult();
        try {

            ResourceState state;

            EnumerableResource enumResource = (EnumerableResource) getResource();
            if (!mOptimized) {
                // Each pulled entry is a resource reference that needs its own get, which costs
                // one round trip per instance.
                EnumerationCtx ctx = enumResource.enumerate(mFilter, null, mDialect, true, false);
                int maxActiveAttempts = 5;
                
                // Continue to enumerate until done
                while (!enumResource.isEndOfSequence()) {
                    Resource[] resources = null;
                    try {
                        resources = enumResource.pullResources(ctx, (int) getTimeout(), maxActiveAttempts, 0, getURI());
                    } catch (Exception e) {
                        // The outer catch wraps this again, so callers see this fixed message with
                        // this exception as the cause.
                        throw new ServiceException("WS-Management resource unavailable");
                    }
                    // An empty or missing batch ends the enumeration even if the end-of-sequence
                    // flag was not set, so the loop cannot spin without progress.
                    if (resources == null || resources.length == 0) {
                        // Done
                        return;
                    }

                    for (Resource resource : resources) {
                        resource.setMessageTimeout(getTimeout());
                        state = resource.get();

                        // When a processor is set, it gets the whole document and no map row is
                        // added.
                        if (getResultProcessor() != null) {
                            getResultProcessor().process(state.getDocument());
                        } else {
                            Map<String, String> props = getProperties(state);
                            addResult(props);
                        }
                    }
                }
            } else {
                // The resultProcessor is required as we are parsing the XML content
                ResultProcessor resultProcessor = getResultProcessor();
                if (resultProcessor == null) {
                    throw new ServiceException("Cannot process results of WMI enumerate query");
                }

                // Item content is taken straight from the pulled items instead of fetching each
                // resource. Pulls continue until the end of the sequence.
                EnumerationCtx ctx = enumResource.enumerate(mFilter, null, mDialect, false, false, false, false, getTimeout(), 1L);
                while (!enumResource.isEndOfSequence()) {
                    List<EnumerationItem> list = enumResource.pullItems(ctx, (int) getTimeout(), 1, 0, false);
                    if (list == null || list.isEmpty()) {
                        // Done
                        break;
                    }
                    for (EnumerationItem item : list) {
                        // Each item must wrap a MixedDataType. Any other shape throws
                        // ClassCastException, which the catch below reports.
                        MixedDataType objectType = (MixedDataType) ((JAXBElement) item.getItem()).getValue();
                        List<Object> content = objectType.getContent();
                        for (Object object : content) {
                            // Only DOM nodes are passed on. Text content such as whitespace between
                            // elements is skipped.
                            if (object instanceof Node) {
                                Node node = (Node) object;
                                resultProcessor.process(node);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A message naming InvalidResourceURI means the class or namespace is absent on the
            // host. It maps to ResourceNotFoundException so callers can tell it from other
            // failures.
            String msg = e.getMessage();
            if (msg == null) {
                msg = "Unable to execute WSMan enumerate query";
            } else if (msg.contains("InvalidResourceURI")) {
                throw new ResourceNotFoundException();
            }
            throw new ServiceException(msg, e);
        }
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

    public String getDialect() {
        return mDialect;
    }

    public void setDialect(String dialect) {
        mDialect = dialect;
    }

}
