/*
 * Stand-in for the VirtualBox web service, which no package registry serves: one logged-on web
 * session and its table of managed object references.
 */
package org.virtualbox.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out a new reference for every object it returns; a reference stays valid until it is
 * released or the web session logs off.
 */
public class WebSession {

    private final HostModel mModel;
    private final String mId;
    private final Map<String, Object> mRefs = new HashMap<String, Object>();
    private final List<Session> mSessions = new ArrayList<Session>();
    private long mNextRef = 1;
    private boolean mLoggedOn = true;

    WebSession(HostModel model, String id) {
        mModel = model;
        mId = id;
    }

    public HostModel getModel() {
        return mModel;
    }

    public String ref(Object object) {
        if (object == null) {
            return null;
        }
        checkLoggedOn();
        String ref = String.format("%s-%016x", mId, mNextRef++);
        mRefs.put(ref, object);
        return ref;
    }

    public <T> T resolve(String ref, Class<T> type) {
        checkLoggedOn();
        Object object = mRefs.get(ref);
        if (!type.isInstance(object)) {
            // A bad, released or wrongly typed reference fails here as a runtime fault with
            // E_INVALIDARG, where the VirtualBox web service reports an InvalidObjectFault.
            throw new ModelFault(ModelFault.E_INVALIDARG, "ManagedObjectRef",
                    "Invalid managed object reference \"" + ref + "\"");
        }
        return type.cast(object);
    }

    public void release(String ref) {
        checkLoggedOn();
        if (mRefs.remove(ref) == null) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "ManagedObjectRef",
                    "Invalid managed object reference \"" + ref + "\"");
        }
    }

    /** A new session object, closed, that belongs to this web session. */
    public Session newSession() {
        checkLoggedOn();
        Session session = new Session();
        mSessions.add(session);
        return session;
    }

    /** Closes the session objects of this web session and drops every reference. */
    void logoff() {
        checkLoggedOn();
        for (Session session : mSessions) {
            session.closeOnLogoff();
        }
        mSessions.clear();
        mRefs.clear();
        mLoggedOn = false;
    }

    private void checkLoggedOn() {
        if (!mLoggedOn) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "IWebsessionManager",
                    "Invalid managed object reference: web session " + mId + " has logged off");
        }
    }
}
