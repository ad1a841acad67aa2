/*
 * Builds a CIM-XML INSTANCE element naming a class, carrying a fixed "dynamic" qualifier and the
 * added properties, and writes it as a string into a WSMan parameter. Callers construct it with
 * the class name, add Property objects, then call buildParam; properties appear in the order they
 * were added. Qualifier and Property each create their own DOM element, and Property embeds a
 * Qualifier recording its CIM type.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.hyperv.wsman.ParamBuilder;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for constructing SettingData objects to be used
 * in WSMan calls.
 */
public class SettingData implements ParamBuilder {

    private String mType;
    /**
     * Every instance gets the qualifier dynamic of type boolean with value TRUE and the extra
     * attribute TOSUBCLASS="false".
     */
    private Qualifier mQualifier;
    private ArrayList<Property> mProperties = new ArrayList<Property>();
    private Logger mLogger = Logger.getLogger(SettingData.class.getName());

    public SettingData(String type) {
        // The type becomes the CLASSNAME attribute, so a null type is refused at construction.
        if (type == null) {
            throw new NullPointerException();
        }
        mType = type;
        mQualifier = new Qualifier("dynamic", "boolean", "TRUE");
        mQualifier.setAttribute("TOSUBCLASS", "false");
    }

    public void addProperty(Property property) {
        mProperties.add(property);
    }

    @Override
    public void buildParam(Document doc, Element root) {
        Element instance = doc.createElement("INSTANCE");
        instance.setAttribute("CLASSNAME", mType);
        instance.appendChild(mQualifier.createElement(doc));

        for (Property property : mProperties) {
            instance.appendChild(property.createElement(doc));
        }

        // The instance is serialized to a string without an XML
        // declaration and set as the text content of the root element.
        String xml = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(new DOMSource(instance), result);
            xml = writer.toString();
        } catch (Exception e) {
            mLogger.warning("Error creating SettingData xml: "+e.getMessage());
        }
        // Setting text content makes the serialized instance escaped text inside root rather than
        // child elements; if the transform failed, only a warning is logged and root gets no
        // instance markup.
        root.setTextContent(xml);
    }

    static class Qualifier {
        private String mName;
        private String mType;
        private String mValue;
        private Hashtable<String, String> mAttributes;
        private boolean mPropagated = true;
        private boolean mToInstance = true;

        public Qualifier(String name, String type, String value) {
            mName = name;
            mType = type;
            mValue = value;
            mAttributes = new Hashtable<String, String>();
        }

        public void setAttribute(String key, String value) {
            mAttributes.put(key, value);
        }

        public void setValue(String value) {
            mValue = value;
        }

        public void setPropagated(boolean propagated) {
            mPropagated = propagated;
        }

        public void setToInstance(boolean toInstance) {
            mToInstance = toInstance;
        }

        public Element createElement(Document doc) {
            Element qualifier = doc.createElement("QUALIFIER");
            qualifier.setAttribute("NAME", mName);
            qualifier.setAttribute("PROPAGATED", mPropagated ? "true" : "false");
            qualifier.setAttribute("TYPE", mType);
            qualifier.setAttribute("TOINSTANCE", mToInstance ? "true" : "false");
            // Extra attributes are set after the fixed ones, so a key equal to NAME, PROPAGATED,
            // TYPE or TOINSTANCE overwrites it; Hashtable gives no fixed order.
            for (String key : mAttributes.keySet()) {
                qualifier.setAttribute(key, mAttributes.get(key));
            }

            Element value = doc.createElement("VALUE");
            value.setTextContent(mValue);
            qualifier.appendChild(value);

            return qualifier;
        }
    }

    static class Property {
        private String mName;
        private String mClassOrigin;
        private String mType;
        private boolean mIsArray = false;
        private Qualifier mQualifier;
        private ArrayList<String> mValues;

        public Property(String name, String classOrigin, String type) {
            mName = name;
            mClassOrigin = classOrigin;
            mType = type;
            // Each property carries a CIM_TYPE qualifier whose value repeats its type, so a
            // property of type "uint64" gets a CIM_TYPE qualifier with VALUE uint64.
            mQualifier = new Qualifier("CIM_TYPE", "string", type);
            mValues = new ArrayList<String>();
        }

        public void addValue(String value) {
            mValues.add(value);
        }

        public void setIsArray(boolean isArray) {
            mIsArray = isArray;
        }

        public Element createElement(Document doc) {
            // Array properties list every added value inside VALUE.ARRAY; scalar properties emit a
            // single VALUE.
            String elementName = (mIsArray) ? "PROPERTY.ARRAY" : "PROPERTY";
            Element property = doc.createElement(elementName);
            property.setAttribute("NAME", mName);
            property.setAttribute("CLASSORIGIN", mClassOrigin);
            property.setAttribute("TYPE", mType);
            property.appendChild(mQualifier.createElement(doc));

            if (mIsArray) {
                Element valueArray = doc.createElement("VALUE.ARRAY");
                for (String value : mValues) {
                    Element valueElement = doc.createElement("VALUE");
                    valueElement.setTextContent(value);
                    valueArray.appendChild(valueElement);
                }
                property.appendChild(valueArray);
            } else {
                // A scalar property needs at least one addValue before this call, otherwise get(0)
                // throws IndexOutOfBoundsException; values after the first are ignored.
                String value = mValues.get(0);
                Element valueElement = doc.createElement("VALUE");
                valueElement.setTextContent(value);
                property.appendChild(valueElement);
            }
            return property;
        }
    }
}
