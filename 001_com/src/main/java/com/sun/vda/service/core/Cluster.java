/*
 * A fixed address and port for a pool, usable as an RDP connection target. Its id is always empty,
 * it is never persistent and it always reports itself runnable.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.client.RdpConnectable;

public class Cluster implements RdpConnectable {

    private Pool mPool;
    private String mIpOrDns;
    private int mPort;

    public Cluster(String address, int port, Pool pool) {
        mIpOrDns = address;
        mPort = port;
        mPool = pool;
    }

    public String getIpOrDns() {
        return mIpOrDns;
    }

    public void setIpOrDns(String ipOrDns) {
        mIpOrDns = ipOrDns;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public Pool getPool() {
        return mPool;
    }

    public void setPool(Pool pool) {
        mPool = pool;
    }

    public String getId() {
        return "";
    }

    /**
     * Returning false makes StartDesktop accept it without the preparation step used for
     * persistent desktops.
     */
    public boolean isPersistent() {
        return false;
    }

    public boolean isRunnable() {
        return true;
    }
}
