/*
 * Describes a connectable desktop endpoint by host and port, together with its pool, its id, and
 * whether it is persistent and runnable.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.core.Pool;

public interface RdpConnectable
{
    public String getIpOrDns();
    public void setIpOrDns(String ip);
    public int getPort();
    public void setPort(int port);
    public void setPool(Pool pool);
    public Pool getPool();
    public String getId();
    public boolean isPersistent();
    public boolean isRunnable();
}
