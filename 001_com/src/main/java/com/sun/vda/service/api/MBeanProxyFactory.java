/*
 * Hands out JMX client proxies for the service's MBeans, all sharing one MBeanServerConnection.
 * Setting the connection creates an ObjectNameFactory for the com.sun.vda.service domain, then
 * builds one proxy per MBean interface up front, and the getters return those proxies unchanged.
 * Until a connection is set, the name factory and every proxy field stay null, so the no-argument
 * constructor must be followed by setMBeanServerConnection before use. isAuthorized asks the cacao
 * access control MBean on the same connection whether the caller may invoke the AuthUserMgr MBean.
 */
package com.sun.vda.service.api;

import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlMBean;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanProxyFactory {

    /**
     * Domain of every object name built here; both createProxy and isAuthorized resolve names
     * under it.
     */
    public static final String DOMAIN = "com.sun.vda.service";
    
    /**
     * Created together with the connection; createProxy resolves names through it, so it must
     * exist before any proxy is built.
     */
    private ObjectNameFactory mNameFactory;
    private MBeanServerConnection mbeanServerConnection;

    /**
     * Filled by createSingletonProxies, one per interface; each forwards method calls over
     * mbeanServerConnection to the MBean whose name carries only the type property for that
     * interface.
     */
    private UserDirMBean mUserDirMBean;
    private UserDirMgrMBean mUserDirMgrMBean;
    private DesktopMBean mDesktopMBean;
    private PoolMBean mPoolMBean;
    private PoolMgrMBean mPoolMgrMBean;
    private PoolDesktopClientMBean mPoolDesktopClientMBean;
    private TemplateMBean mTemplateMBean;
    private DesktopProviderMgrMBean mDesktopProviderMgrMBean;
    private VCDesktopProviderMBean mVCDesktopProviderMBean;
    private VBDesktopProviderMBean mVBDesktopProviderMBean;
    private HVDesktopProviderMBean mHVDesktopProviderMBean;
    private TSDesktopProviderMBean mTSDesktopProviderMBean;
    private JobMgrMBean mJobMgrMBean;
    private TokenMgrMBean mTokenMgrMBean;
    private GlobalPropertyMBean mGlobalPropertyMBean;
    private AuthUserMgrMBean mAuthUserMgrMBean;

    /**
     * Parts of the cacao access control MBean name, which is built as com.sun.cacao:type= followed
     * by the AccessControlMBean class name.
     */
    private static final String CACAO_DOMAIN = "com.sun.cacao";
    private static final String CACAO_TYPE_KEY = "type";

    /**
     * Leaves the connection unset, so every getter returns null until setMBeanServerConnection
     * runs.
     */
    public MBeanProxyFactory() {
    }

    public MBeanProxyFactory(MBeanServerConnection conn) {
        setMBeanServerConnection(conn);
    }

    protected void setMBeanServerConnection(MBeanServerConnection conn) {
        mbeanServerConnection = conn;
        // The name factory is made before the proxies because createProxy depends on it; calling
        // this again replaces the factory and every proxy.
        mNameFactory = new ObjectNameFactory(DOMAIN);
        createSingletonProxies();
    }

    /**
     * Building a JMX proxy is local and does not contact the server, so a missing MBean shows up
     * only when a proxy method is first called. None of these proxies implements
     * NotificationEmitter. A malformed name skips the remaining assignments and surfaces as an
     * unchecked IllegalArgumentException from the constructor or setter.
     */
    private void createSingletonProxies() {
        try {
            mUserDirMBean =
                (UserDirMBean) createProxy(UserDirMBean.class, false);
            mUserDirMgrMBean =
                (UserDirMgrMBean) createProxy(UserDirMgrMBean.class, false);
            mDesktopMBean =
                (DesktopMBean) createProxy(DesktopMBean.class, false);
            mPoolMBean =
                (PoolMBean) createProxy(PoolMBean.class, false);
            mPoolMgrMBean =
                (PoolMgrMBean) createProxy(PoolMgrMBean.class, false);
            mPoolDesktopClientMBean =
                (PoolDesktopClientMBean) createProxy(PoolDesktopClientMBean.class, false);
            mTemplateMBean =
                (TemplateMBean) createProxy(TemplateMBean.class, false);
            mDesktopProviderMgrMBean =
                (DesktopProviderMgrMBean) createProxy(DesktopProviderMgrMBean.class, false);
            mVCDesktopProviderMBean =
                (VCDesktopProviderMBean) createProxy(VCDesktopProviderMBean.class, false);
            mVBDesktopProviderMBean =
                (VBDesktopProviderMBean) createProxy(VBDesktopProviderMBean.class, false);
            mHVDesktopProviderMBean =
                (HVDesktopProviderMBean) createProxy(HVDesktopProviderMBean.class, false);
            mTSDesktopProviderMBean =
                (TSDesktopProviderMBean) createProxy(TSDesktopProviderMBean.class, false);
            mJobMgrMBean =
                (JobMgrMBean) createProxy(JobMgrMBean.class, false);
            mTokenMgrMBean =
                (TokenMgrMBean) createProxy(TokenMgrMBean.class, false);
            mGlobalPropertyMBean =
                (GlobalPropertyMBean) createProxy(GlobalPropertyMBean.class, false);
            mAuthUserMgrMBean =
                (AuthUserMgrMBean) createProxy(AuthUserMgrMBean.class, false);
        } catch (MalformedObjectNameException monex) {
            throw new IllegalArgumentException("Can not create proxy objects",
                monex);
        }
    }

    /**
     * Builds a fresh proxy to the cacao access control MBean on each call and returns its verdict
     * for INVOKE on the AuthUserMgr object name, passing null as the second argument.
     */
    public boolean isAuthorized() {
        boolean ret = false;
        AccessControlMBean amb = null;
        ObjectName on = null;
        try {
            // Create the interface for the cacao auth mbean and its interface
            on = new ObjectName(CACAO_DOMAIN, CACAO_TYPE_KEY, 
                AccessControlMBean.class.getName());
            amb = (AccessControlMBean)
                MBeanServerInvocationHandler.newProxyInstance(mbeanServerConnection,
                on, AccessControlMBean.class, false);
        } catch (MalformedObjectNameException monex) {
            throw new IllegalArgumentException(
                "Can not create cacao access control proxy object", monex);
        }

        // call cacao mbean to check if the user is authorized to use Authenticate
        if (amb != null) {
            ret = amb.isAuthorized(mNameFactory.getObjectName(
                AuthUserMgrMBean.class),
                null, AccessControlActionEnum.INVOKE);
        }
        
        return ret;
    }

    /**
     * Names the MBean from the interface alone, with no instance name, and wraps it in a proxy.
     * The result is cast unchecked to whatever T the caller assigns it to, so a mismatched type
     * fails with ClassCastException at the caller. Passing true makes the proxy also implement
     * NotificationEmitter.
     */
    public <T> T createProxy(Class mbeanInterface, boolean notificationEmitter)
        throws MalformedObjectNameException {
        ObjectName on = mNameFactory.getObjectName(mbeanInterface);
        return (T)
            MBeanServerInvocationHandler.newProxyInstance(mbeanServerConnection,
            on, mbeanInterface, notificationEmitter);
    }

    /**
     * These getters return the proxies built by the latest setMBeanServerConnection call and never
     * create new ones.
     */
    public UserDirMBean getUserDir() {
        return mUserDirMBean;
    }

    public UserDirMgrMBean getUserDirMgr() {
        return mUserDirMgrMBean;
    }

    public DesktopMBean getDesktop() {
        return mDesktopMBean;
    }

    public PoolMBean getPool() {
        return mPoolMBean;
    }

    public PoolMgrMBean getPoolMgr() {
        return mPoolMgrMBean;
    }

    public PoolDesktopClientMBean getPoolDektopClient() {
        return mPoolDesktopClientMBean;
    }

    public TemplateMBean getTemplateMBean() {
        return mTemplateMBean;
    }

    public DesktopProviderMgrMBean getDesktopProviderMgr() {
        return mDesktopProviderMgrMBean;
    }

    public VCDesktopProviderMBean getVCDesktopProvider() {
        return mVCDesktopProviderMBean;
    }

    public VBDesktopProviderMBean getVBDesktopProvider() {
        return mVBDesktopProviderMBean;
    }

    public HVDesktopProviderMBean getHVDesktopProvider() {
        return mHVDesktopProviderMBean;
    }

    public TSDesktopProviderMBean getTSDesktopProvider() { return mTSDesktopProviderMBean; }
    
    public JobMgrMBean getJobMgr() {
        return mJobMgrMBean;
    }

    public TokenMgrMBean getTokenMgr() {
        return mTokenMgrMBean;
    }

    public GlobalPropertyMBean getGlobalProperty() {
        return mGlobalPropertyMBean;
    }

    public AuthUserMgrMBean getAuthUserMgr() {
        return mAuthUserMgrMBean;
    }
}
