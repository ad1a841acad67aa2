// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the base class of a module that the container (Container) creates, starts and stops.
package com.sun.cacao;

import com.sun.cacao.element.AvailabilityStatusEnum;
import com.sun.cacao.element.OperationalStateEnum;

import java.lang.management.ManagementFactory;
import java.util.EnumSet;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * A module run by the container. The container calls start() once, and stop() on shutdown or
 * when the module reports itself FAILED or DISABLED.
 */
public abstract class Module {
    private final Set<AvailabilityStatusEnum> mAvailabilityStatus =
        EnumSet.noneOf(AvailabilityStatusEnum.class);

    private OperationalStateEnum mOperationalState;

    protected Module(DeploymentDescriptor deploymentDescriptor) {
    }

    protected abstract void start();

    protected abstract void stop();

    public abstract String getDomainName();

    /**
     * The MBean server the module registers its MBeans in; the container serves it to JMX clients.
     */
    protected MBeanServer getMbs() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    protected synchronized void availabilityStatusSetAdd(AvailabilityStatusEnum status) {
        mAvailabilityStatus.add(status);
        notifyAll();
    }

    protected synchronized void setOperationalState(OperationalStateEnum state) {
        mOperationalState = state;
        notifyAll();
    }

    /**
     * Waits until the module reports itself FAILED or DISABLED.
     */
    synchronized void waitForFailure() throws InterruptedException {
        while (!mAvailabilityStatus.contains(AvailabilityStatusEnum.FAILED)
                && mOperationalState != OperationalStateEnum.DISABLED) {
            wait();
        }
    }
}
