/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the performance collector.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.List;

import javax.xml.ws.Holder;

import org.virtualbox.VboxPortType;

/**
 * Both methods throw here and leave the Holders unfilled; the SDK wrapper fills them from the
 * reply.
 */
public class IPerformanceCollector extends IUnknown {

    public IPerformanceCollector(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setupMetrics(List<String> metricNames, List<IUnknown> objects, Long period, Long count) {
        throw port.unsupported("IPerformanceCollector.setupMetrics");
    }

    public List<Integer> queryMetricsData(List<String> metricNames, List<IUnknown> objects, Holder<List<String>> returnMetricNames, Holder<List<IUnknown>> returnObjects, Holder<List<String>> returnUnits, Holder<List<Long>> returnScales) {
        throw port.unsupported("IPerformanceCollector.queryMetricsData");
    }
}
