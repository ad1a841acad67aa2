/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: a class resource that can be enumerated (WS-Enumeration enumerate and pull)
 * on the in-memory stand-in host.
 */
package com.sun.ws.management.client;

import com.sun.ws.management.server.EnumerationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnumerableResource extends Resource {

    private boolean mEndOfSequence = false;

    EnumerableResource(HostModel host, String destination, String resourceUri,
                       Map<String, String> selectors, WmiObject pulled) {
        super(host, destination, resourceUri, selectors, pulled);
    }

    /**
     * Starts an enumeration of the instances of this class, or, for the class "*" with the WQL
     * dialect, of the instances the WQL query selects.
     *
     * @param filter the filter, null for all instances
     * @param namespaces prefix bindings of an XPath filter, or null
     * @param dialect filter dialect URI
     * @param useEprs true to pull resources, false to pull items
     * @param totalItemsCount true to ask for an estimate of the item count
     */
    public EnumerationCtx enumerate(String filter, Map<String, String> namespaces, String dialect,
                                    boolean useEprs, boolean totalItemsCount) throws Exception {
        mEndOfSequence = false;
        return mHost.enumerate(this, filter, dialect);
    }

    /**
     * As above, with the optimize, object-and-reference, timeout and maximum-elements options of
     * an optimized enumeration.
     */
    public EnumerationCtx enumerate(String filter, Map<String, String> namespaces, String dialect,
                                    boolean useEprs, boolean totalItemsCount, boolean optimize,
                                    boolean objectAndEpr, long timeout, long maxElements)
        throws Exception {
        mEndOfSequence = false;
        return mHost.enumerate(this, filter, dialect);
    }

    /**
     * True once a pull has returned the last instance of the enumeration.
     */
    public boolean isEndOfSequence() {
        return mEndOfSequence;
    }

    /**
     * Pulls up to maxElements instances as resources whose get returns the pulled instance.
     */
    public Resource[] pullResources(EnumerationCtx ctx, int timeout, int maxElements,
                                    int maxCharacters, String destination) throws Exception {
        List<Resource> resources = new ArrayList<Resource>();
        for (WmiObject object : pull(ctx, maxElements)) {
            resources.add(new EnumerableResource(mHost, destination, object.uri(),
                                                 object.keySelectors(), object));
        }
        return resources.toArray(new Resource[0]);
    }

    /**
     * Pulls up to maxElements instances as items; each item wraps an XmlFragment of the
     * instance's properties (the ones a WQL select named, or all).
     */
    public List<EnumerationItem> pullItems(EnumerationCtx ctx, int timeout, int maxElements,
                                           int maxCharacters, boolean includeEpr) throws Exception {
        List<EnumerationItem> items = new ArrayList<EnumerationItem>();
        for (WmiObject object : pull(ctx, maxElements)) {
            items.add(new EnumerationItem(mHost.fragment(object, ctx.mFields, mDestination)));
        }
        return items;
    }

    private List<WmiObject> pull(EnumerationCtx ctx, int maxElements) {
        int end = Math.min(ctx.mItems.size(), ctx.mPosition + Math.max(1, maxElements));
        List<WmiObject> batch = new ArrayList<WmiObject>(ctx.mItems.subList(ctx.mPosition, end));
        ctx.mPosition = end;
        mEndOfSequence = ctx.mPosition >= ctx.mItems.size();
        return batch;
    }
}
