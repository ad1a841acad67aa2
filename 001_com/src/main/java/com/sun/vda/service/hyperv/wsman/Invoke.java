package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.ws.management.Management;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceState;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * [0] <wsman:Action\> [? <wsman:OptionSet\>...</wsman:OptionSet\>] [?
 * <wsman:Locale xml:lang="xs:string" .../>] [?
 * <wsman:RequestTotalItemsCountEstimate/>] [? <wsman:FragmentTransfer\>
 * xsd:any* </wsman:FragmentTransfer> any ] xmlns:wsman="http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd"
 * http://schemas.microsoft
 * .com/wbem/wsman/1/wmi/root/cimv2/Win32_Service/CHANGEURL
 */
public class Invoke {

    /**
     * Outcome of an Invoke
     */
    public enum ReturnCode {
        /**
         * Values of the method's ReturnValue output. Started means the work goes on as a job that
         * has to be polled.
         */
        Completed(0),
        Started(4096),
        Failed(32768),
        AccessDenied(32769),
        NotSupported(32770),
        Unknown(32771),
        Timeout(32772),
        InvalidParameter(32773),
        SystemInUse(32774),
        InvalidState(32775),
        IncorrectDataType(32776),
        SystemNotAvailable(32777),
        OutofMemory(32778);

        private int mCode;

        ReturnCode(int code) {
            mCode = code;
        }

        public int code() {
            return mCode;
        }

        /**
         * Maps a raw return value to its constant. Any unlisted value throws
         * IllegalArgumentException, so getReturnCode throws too.
         */
        public static ReturnCode valueOf(int code) {
            if (code == Completed.mCode) {
                return Completed;
            } else if (code == Started.mCode) {
                return Started;
            } else if (code == Failed.mCode) {
                return Failed;
            } else if (code == AccessDenied.mCode) {
                return AccessDenied;
            } else if (code == NotSupported.mCode) {
                return NotSupported;
            } else if (code == Unknown.mCode) {
                return Unknown;
            } else if (code == Timeout.mCode) {
                return Timeout;
            } else if (code == InvalidParameter.mCode) {
                return InvalidParameter;
            } else if (code == SystemInUse.mCode) {
                return SystemInUse;
            } else if (code == InvalidState.mCode) {
                return InvalidState;
            } else if (code == IncorrectDataType.mCode) {
                return IncorrectDataType;
            } else if (code == SystemNotAvailable.mCode) {
                return SystemNotAvailable;
            } else if (code == OutofMemory.mCode) {
                return OutofMemory;
            } else {
                throw new IllegalArgumentException("Invalid ReturnCode");
            }
        }
    }
    private WSManConnection mConnection;
    private Resource mResource;
    private ResourceState mOutcome;

    /**
     * Resource being manipulated
     */
    private String mResourceURI;
    /**
     * e.g. Msvm_StateDataRoot
     */
    private String mType;
    /**
     * Method name e.g. CreateKvpItems
     */
    private String mMethodName;

    private String mErrorDescription;

    // Method parameters
    private Map<String, Object> mParameters = new HashMap<String, Object>();

    /**
     * The body of the last invoke. getMethodBody starts a new document each time, so the same
     * instance can be invoked again (as the retries of its callers do).
     */
    private Document mDoc;

    private Logger mLogger;

    public Invoke(WSManConnection conn, Resource resource, String methodName) {
        mDoc = Management.newDocument();
        mLogger = Logger.getLogger(Invoke.class.getName());

        mConnection = conn;

        mResource = resource;
        mResourceURI = resource.getResourceUri();
        // The type is the last path segment of the resource URI, e.g.
        // ".../root/virtualization/Msvm_ComputerSystem" gives "Msvm_ComputerSystem". With no
        // slash, the whole URI is used. It picks the "p" namespace when reading the job id.
        mType = mResourceURI.substring(mResourceURI.lastIndexOf("/") + 1);
        mMethodName = methodName;
    }

    public void addMethodParam(String name, String param) {
        // A later call with the same name replaces the earlier value, whatever its kind.
        mParameters.put(name, param);
    }

    /**
     * @param name
     *            Name of parameter in the Job method e.g. Value
     * @param paramBuilder
     *            Delegate to build the value
     */
    public void addMethodParam(String name, ParamBuilder paramBuilder) {
        mParameters.put(name, paramBuilder);
    }

    /**
     * Add a reference to a WMI object as a method parameter e.g.
     *
     * @param name Name of parameter in the Job method e.g. TargetObject below.
     * @param object WMI reference
     *
     * <CreateKVPItems_INPUT>
     * <TargetObject> <wsa:Address>http://192.168.1.202/WSMAN
     * </wsa:Address> <wsa:ReferenceParameters> <wsman:ResourceURI
     * xsi:type="xsd:AnyURI">
     * http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/
     * Msvm_VirtualSystemSettingData</wsman:ResourceURI>
     * <wsman:SelectorSet> <wsman:Selector Name="InstanceID">Microsoft:Definition\A5E506FF-6CDB-4C47-ADD4-BABF4AF8DCE1\Snapshot\4EC831E0-5B01-4F19-AEEB-2BEF0BDA7850</wsman:Selector>
     * </wsman:SelectorSet> </wsa:ReferenceParameters> </TargetObject>
     * </CreateKVPItems_INPUT>
     */
    public void addMethodParam(String name, WmiReference object) {
        mParameters.put(name, object);
    }

    /**
     * Invoke the Method call 'none',"nonce" </a:MessageID>
     *
     * <s:Body><p:RequestStateChange_INPUT
     * xmlns:p="http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/Msvm_ComputerSystem">
     * <p:RequestedState>3</p:RequestedState> <p:TimeoutPeriod>
     * <cim:Kind>Datetime</cim:Kind> <cim:InnerType>Interval</cim:InnerType>
     * <cim:Value>00000000000000.000000:000</cim:Value>
     * </p:TimeoutPeriod></p:RequestStateChange_INPUT> </s:Body></s:Envelope>
     *
     * @throws ServiceException
     */
    public void invoke() throws ServiceException {
        createSOAPBody();

        try {
            // The action is the resource URI plus "/" plus the method name, e.g.
            // ".../Msvm_ComputerSystem/RequestStateChange". Only the cause's message is kept.
            mOutcome = mResource.invoke(mResourceURI + "/" + mMethodName, mDoc);
        } catch (Exception e) {
            throw new ServiceException("Error invoking " + mMethodName + ": " + e.getMessage());
        }
    }

    /**
     * Execute method and wait for job to complete. If the job does not
     * complete, the error description is set.
     * 
     * @return Return code - error, started or completed
     * @throws ServiceException 
     */
    public ReturnCode invokeAndWait() throws ServiceException {
        invoke();

        // An unlisted numeric return value throws IllegalArgumentException here, not
        // ServiceException.
        ReturnCode result = getReturnCode();
        // Started (4096) means the method runs as a job. Its id is read from the Job reference in
        // the output, and the job is polled until it reaches a final state.
        if (result == ReturnCode.Started) {
            // The job has started, get state
            Job.JobState jobState = Job.JobState.Starting;
            Job job = null;
            try {
                job = getJob();
            } catch (Exception e) {
                throw new ServiceException("Job not available: " + e.getMessage());
            }

            // Wait with timeout
            if (job == null) {
                throw new ServiceException("Job not available");
            }

            try {
                // ad hoc timeout (5mins)
                jobState = job.waitForComplete(5*60*1000);
            } catch (Exception e) {
                throw new ServiceException("Job not completed: " + e.getMessage());
            }
            // Terminated, Killed, Exception, or a still-running state after timeout all end here.
            // The job's ErrorDescription is kept for getErrorDescription.
            if (jobState != Job.JobState.Completed) {
                // Save the error description
                mErrorDescription = job.getErrorDescription();
                throw new ServiceException("Job not completed: " + jobState);
            }
            // A finished job is reported as Completed, so callers see one success value for both
            // direct and job outcomes.
            result = ReturnCode.Completed;
        } else if (result != ReturnCode.Completed){
            throw new ServiceException("Job not completed: " + result);
        }
        return result;
    }

    /**
     * Get the return code.
     * 
     * @return return code of invoke. The Unknown code if the return code cannot be found.
     */
    public int getResult() {
        // Get the return code
        int rc = ReturnCode.Unknown.code();
        // No output (including when invoke was never called), a missing ReturnValue or a
        // non-numeric value all fall back to Unknown (32771) instead of throwing.
        try {
            String content = mOutcome.getWrappedValueText(new QName(mResourceURI, "ReturnValue", ""));
            rc = Integer.valueOf(content);
        } catch (Exception e) {
            mLogger.finest("Error getting result from " + mType + "/" + mMethodName + ", returning -1");
        }

        return rc;
    }

    public ReturnCode getReturnCode() {
        return ReturnCode.valueOf(getResult());
    }

    /**
     * Get the error description - set after a job fails
     * @return error description or Unknown if not set.
     */
    public String getErrorDescription() {
        return mErrorDescription == null ? "Unknown" : mErrorDescription;
    }

    public Job getJob() throws XPathExpressionException, ServiceException {
        return getJob(null);
    }

    /**
     *
     * @param type Msvm_<T>
     * @return Job
     */
    public Job getJob(String type) throws XPathExpressionException, ServiceException {
        // Needs a prior invoke. If the output holds no Job reference, the id is an empty string,
        // which the Job constructor rejects with IllegalArgumentException. A null type becomes
        // Msvm_ConcreteJob in Job.
        String jobId = getJobId(mOutcome.getDocument());
        Job job = new Job(mConnection, jobId, type);
        return job;
    }

    public ResourceState getState() {
        return mOutcome;
    }

    /**
     * Reads one named element of the method output in the resource namespace. Fails if invoke
     * produced no output.
     */
    public String getOutput(String name) throws ServiceException {
        if (mOutcome != null) {
            try {
                return mOutcome.getWrappedValueText(new QName(mResourceURI, name, ""));
            } catch (Exception e) {
                throw new ServiceException(e.getMessage());
            }
        } else {
            throw new ServiceException("No output from command");
        }
    }

    /**
     * <s:Body> <p:CreateKVPItems_OUTPUT
     * xmlns:p="http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/Msvm_VirtualSystemManagementService">
     * <p:Job> <a:Address>http://192.168.1.202/wsman</a:Address>
     * <a:ReferenceParameters> <w:ResourceURI mustUnderstand="true"
     * xml:lang="en-US">http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/Msvm_ConcreteJob</w:ResourceURI>
     * <w:SelectorSet> <w:Selector Name="InstanceID">DBBCCCC1-EF7A-4F47-B4BD-2219C653391A&#xD;
     * Microsoft:A5E506FF-6CDB-4C47-ADD4-BABF4AF8DCE1&#xD;
     * Microsoft:Definition&#xD; 512&#xD; 0_2_13</w:Selector>
     * </w:SelectorSet> </a:ReferenceParameters> </p:Job>
     * <p:ReturnValue>4096</p:ReturnValue> </p:CreateKVPItems_OUTPUT> </s:Body>
     */
    private String getDetails(Node node) {
        return getDetails(node, "");
    }

    /**
     * Recursive dump: each node is written as name=text, and its children are indented two more
     * spaces. getTextContent includes all descendants, so text repeats at every level.
     */
    private String getDetails(Node node, String indent) {

        StringBuilder builder = new StringBuilder();

        builder.append(indent + node.getNodeName() + "=" + node.getTextContent());
        builder.append('\n');
        NodeList list = node.getChildNodes();
        if (list.getLength() != 0) {
            for (int i = 0; i < list.getLength(); i++) {
                builder.append(getDetails(list.item(i), indent + "  "));
            }
        }

        return builder.toString();
    }

    private void createSOAPBody() {
        Element methodElement = getMethodBody();

        // Parameters are written in HashMap iteration order, not the order they were added.
        for (String name : mParameters.keySet()) {
            addParameter(methodElement, name, mParameters.get(name));
        }
    }

    /**
     * <s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"
     * xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing"
     * xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
     * xmlns:w="http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd"
     * xmlns:env="http://www.w3.org/2003/05/soap-envelope"
     * xmlns:p="http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/Msvm_Service">
     * <s:Header> <a:To>http://192.168.1.202/wsman</a:To>
     * <w:ResourceURI
     * s:mustUnderstand="true">http://schemas.microsoft.com/wbem
     * /wsman/1/wmi /root/virtualization/Msvm_Service</w:ResourceURI>
     * <a:ReplyTo> <a:Address
     * s:mustUnderstand="true">http://schemas.xmlsoap.org
     * /ws/2004/08/addressing/role/anonymous</a:Address> </a:ReplyTo>
     * <a:Action
     * s:mustUnderstand="true">http://schemas.microsoft.com/wbem/wsman
     * /1/wmi/root
     * /virtualization/Msvm_Service/ChangeServiceSetting</a:Action>
     * <a:MessageID>uuid:E55BDAB8-119F-42F6-8A27-66FE86EC31E7</a:MessageID>
     * <w:MaxEnvelopeSize s:mustUnderstand="true">153600</w:MaxEnvelopeSize>
     * <w:Locale xml:lang="en-US" s:mustUnderstand="false" /> <env:DataLocale
     * xml:lang="en-US" s:mustUnderstand="false" /> <w:OperationTimeout>PT60S</w:OperationTimeout>
     * </s:Header> <s:Body> <p:ChangeServiceSetting_INPUT>
     * <p:InstallPath>C:\Program Files\Linux Integration Services</p:InstallPath>
     * <p:Begin>true</p:Begin> </p:ChangeServiceSetting_INPUT> </s:Body>
     * </s:Envelope>
     *
     * @return
     */
    private Element getMethodBody() {
        // The element is named <method>_INPUT with prefix p, in the resource URI namespace,
        // matching the body layout shown above.
        String methodName = "p:" + mMethodName + "_INPUT";
        mDoc = Management.newDocument();
        Element element = mDoc.createElementNS(mResourceURI, methodName);
        mDoc.appendChild(element);
        return element;
    }

    /**
     * Add parameter to the <method_INPUT> element
     *
     * @param parent The 'body' element corresponding to the hyperv method
     * @param name Parameter name
     * @param valueObject String, WmiReference or ParamBuilder
     */
    private void addParameter(Element parent, String name, Object valueObject) {
        // Each parameter is a child element in the same namespace as the method element.
        Element element = mDoc.createElementNS(mResourceURI, "p:" + name);
            if (valueObject instanceof String) {
                element.setTextContent((String) valueObject);
            } else if (valueObject instanceof WmiReference) {
                buildParameter((WmiReference) valueObject, element);
            } else if (valueObject instanceof ParamBuilder) {
                ParamBuilder paramBuilder = (ParamBuilder) valueObject;
                paramBuilder.buildParam(mDoc, element);
            } else {
                // A null value given to any addMethodParam overload ends here, since null matches
                // no instanceof test.
                throw new IllegalArgumentException("Cannot process parameter");
            }
        parent.appendChild(element);
    }

    /**
     * Build a parameter
     * <TargetObject> <wsa:Address>http://192.168.1.202/WSMAN
     * </wsa:Address> <wsa:ReferenceParameters> <wsman:ResourceURI
     * xsi:type="xsd:AnyURI">
     * http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/
     * Msvm_VirtualSystemSettingData</wsman:ResourceURI>
     * <wsman:SelectorSet> <wsman:Selector Name="InstanceID">Microsoft:Definition\A5E506FF-6CDB-4C47-ADD4-BABF4AF8DCE1\Snapshot\4EC831E0-5B01-4F19-AEEB-2BEF0BDA7850</wsman:Selector>
     * </wsman:SelectorSet> </wsa:ReferenceParameters> </TargetObject>
     *
     */
    private void buildParameter(WmiReference ref, Element parent) {

        // Set up the Address element using the addressing namespace
        Element addressElement = mDoc.createElementNS(Aliases.WSA, "wsa:Address");
        // The address is always this connection's endpoint.
        addressElement.setTextContent(mConnection.getURI());
        parent.appendChild(addressElement);

        // References - TargetObject and Properties
        Element refsElement = mDoc.createElementNS(Aliases.WSA, "wsa:ReferenceParameters");
        {
            // The resource to manipulate - the url of the object being manipulated
            Element tagElement = mDoc.createElementNS(Aliases.WSMAN, "wsman:ResourceURI");
            tagElement.setTextContent(ref.getResourceURI());
            refsElement.appendChild(tagElement);

            // Set of selector tags
            Element setElement = mDoc.createElementNS(Aliases.WSMAN, "wsman:SelectorSet");
            {
                // One Selector per map entry, written in the map's iteration order.
                Map<String, String> tags = ref.getSelectors();
                for (String tagName : tags.keySet()) {
                    String value = tags.get(tagName);
                    Element tagElement1 = mDoc.createElementNS(Aliases.WSMAN, "wsman:Selector");
                    tagElement1.setAttribute("Name", tagName);
                    tagElement1.setTextContent(value);
                    setElement.appendChild(tagElement1);
                }
            }
            refsElement.appendChild(setElement);

        }
        parent.appendChild(refsElement);
    }

    /**
     * Get the Job instance id from the method invoke result
     *
     * @param result
     * @return
     * @throws XPathExpressionException
     */
    private String getJobId(Document result) throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // p is bound to the virtualization namespace plus mType, so the OUTPUT element must be in
        // that namespace to match.
        xpath.setNamespaceContext(Aliases.getNamespaceContext(mType));

        // //p:ExportSystemDefinition_OUTPUT/p:Job/a:ReferenceParameters/w:SelectorSet/w:Selector[@Name="InstanceID"]
        StringBuilder expr = new StringBuilder();
        expr.append("//p:");
        expr.append(mMethodName);
        expr.append("_OUTPUT");
        expr.append("/p:Job/a:ReferenceParameters/w:SelectorSet/w:Selector[@Name=\"InstanceID\"]");
        // Returns the text of the first matching Selector, or an empty string when nothing
        // matches.
        String jobId = xpath.evaluate(expr.toString(), result);
        return jobId;
    }
}
