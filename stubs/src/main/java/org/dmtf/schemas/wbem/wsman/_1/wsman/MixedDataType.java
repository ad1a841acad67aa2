/*
 * Stand-in for the WS-Management schema types (org.dmtf.schemas.wbem.wsman._1.wsman) of the
 * WS-Management client library, which no package registry serves: mixed XML content, such as an
 * XmlFragment of selected properties.
 */
package org.dmtf.schemas.wbem.wsman._1.wsman;

import java.util.ArrayList;
import java.util.List;

public class MixedDataType {

    protected List<Object> content;

    /**
     * The live list of DOM nodes and text of the content.
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return content;
    }
}
