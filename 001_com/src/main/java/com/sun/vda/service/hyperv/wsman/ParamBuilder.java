/*
 * Callback that fills a parameter element using the given document.
 */
package com.sun.vda.service.hyperv.wsman;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builder of parameter
 */
public interface ParamBuilder {

    public void buildParam(Document doc, Element parent);
}
