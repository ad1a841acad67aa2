/*
 * Stand-in for the VirtualBox web service, which no package registry serves: the client side of
 * one web-service endpoint, which each API generation's port type extends. Calls run on the
 * host model of the endpoint's URL, one at a time.
 */
package org.virtualbox.standin;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Binds an endpoint URL and its request context (the JAX-WS user name and password keys) to the
 * host model, and the web session once logged on.
 */
public abstract class Endpoint {

    private static final String USERNAME_KEY = "javax.xml.ws.security.auth.username";
    private static final String PASSWORD_KEY = "javax.xml.ws.security.auth.password";

    private final HostModel mModel;
    private final Map<String, Object> mContext;
    private WebSession mWebSession;

    protected Endpoint(String url, Map<String, Object> context) {
        mModel = HostModel.forUrl(url);
        mContext = context;
    }

    /** Turns a fault of the model into the fault of this API generation. */
    protected abstract RuntimeException toFault(ModelFault fault);

    public HostModel getModel() {
        return mModel;
    }

    public WebSession getWebSession() {
        if (mWebSession == null) {
            throw toFault(new ModelFault(ModelFault.E_INVALIDARG, "IWebsessionManager",
                    "Invalid managed object reference: not logged on"));
        }
        return mWebSession;
    }

    /**
     * Logs on; a null user or password is taken from the request context.
     * @return the reference of the IVirtualBox object
     */
    public String logon(final String user, final String password) {
        return call(new Supplier<String>() {
            public String get() {
                String u = user != null ? user : (mContext == null ? null : (String) mContext.get(USERNAME_KEY));
                String p = password != null ? password : (mContext == null ? null : (String) mContext.get(PASSWORD_KEY));
                mWebSession = mModel.logon(u, p);
                return mWebSession.ref(mModel);
            }
        });
    }

    public void logoff() {
        run(new Runnable() {
            public void run() {
                mModel.logoff(getWebSession());
            }
        });
    }

    /** Runs a call on the model under its lock, after due operations have been applied. */
    public <T> T call(Supplier<T> body) {
        try {
            synchronized (mModel) {
                mModel.advance();
                return body.get();
            }
        } catch (ModelFault fault) {
            throw toFault(fault);
        }
    }

    public void run(final Runnable body) {
        call(new Supplier<Object>() {
            public Object get() {
                body.run();
                return null;
            }
        });
    }

    public <T> T resolve(String ref, Class<T> type) {
        return getWebSession().resolve(ref, type);
    }

    public String ref(Object object) {
        return getWebSession().ref(object);
    }

    /**
     * Waits outside the model lock until the progress completes or the timeout (milliseconds,
     * negative for none) runs out.
     */
    public void waitFor(final Progress progress, long timeout) {
        long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (true) {
            // Every poll is a call on the model, and it is these calls that apply the due
            // operations and let the progress finish. In VirtualBox, a progress advances on the
            // server by itself, whatever the client does.
            long remaining = call(new Supplier<Long>() {
                public Long get() {
                    return progress.getCompleted() ? 0L : progress.getRemainingMillis();
                }
            });
            long now = System.currentTimeMillis();
            if (remaining == 0 || now >= deadline) {
                return;
            }
            try {
                Thread.sleep(Math.max(1, Math.min(remaining, Math.min(deadline - now, 50))));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
