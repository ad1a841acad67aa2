/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the host's performance collector.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.virtualbox.standin.HostModel;
import org.virtualbox_3_0.VboxPortType;

/**
 * Metrics are collected for the host object only; a filter of objects that holds no host object
 * selects nothing.
 */
public class IPerformanceCollector extends IUnknown {

    public IPerformanceCollector(String _this, VboxPortType port) {
        super(_this, port);
    }

    private boolean selectsHost(List<IUnknown> objects) {
        if (objects == null || objects.isEmpty()) {
            return true;
        }
        for (IUnknown object : objects) {
            if (port.resolve(object.getRef(), Object.class) instanceof HostModel.Host) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param metricNames comma-separated metric names, '*' for any text
     * @param period not used: one sample is kept, taken when queried
     * @param count not used: one sample is kept
     */
    public void setupMetrics(List<String> metricNames, List<IUnknown> objects, Long period, Long count) {
        run(() -> {
            object(HostModel.Collector.class);
            if (selectsHost(objects)) {
                // Period and count are ignored here. VirtualBox itself samples every period
                // seconds and keeps the last count samples of each metric.
                port.getModel().setupMetrics(metricNames);
            }
        });
    }

    /**
     * @return the values; the holders get, for each value, the metric name, object, unit,
     *         scale, sequence number, index and length (1) in the value list
     */
    public List<Integer> queryMetricsData(List<String> metricNames, List<IUnknown> objects,
            Holder<List<String>> returnMetricNames, Holder<List<IUnknown>> returnObjects,
            Holder<List<String>> returnUnits, Holder<List<Long>> returnScales,
            Holder<List<Long>> returnSequenceNumbers, Holder<List<Long>> returnDataIndices,
            Holder<List<Long>> returnDataLengths) {
        return call(() -> {
            object(HostModel.Collector.class);
            HostModel model = port.getModel();
            List<HostModel.MetricValue> metrics = selectsHost(objects) ? model.queryMetrics(metricNames)
                : new ArrayList<HostModel.MetricValue>();
            List<Integer> values = new ArrayList<Integer>();
            returnMetricNames.value = new ArrayList<String>();
            returnObjects.value = new ArrayList<IUnknown>();
            returnUnits.value = new ArrayList<String>();
            returnScales.value = new ArrayList<Long>();
            returnSequenceNumbers.value = new ArrayList<Long>();
            returnDataIndices.value = new ArrayList<Long>();
            returnDataLengths.value = new ArrayList<Long>();
            for (HostModel.MetricValue metric : metrics) {
                returnMetricNames.value.add(metric.mName);
                returnObjects.value.add(new IUnknown(ref(model.getHost()), port));
                returnUnits.value.add(metric.mUnit);
                returnScales.value.add(metric.mScale);
                // This stub always reports 0. In VirtualBox the sequence number advances with each
                // sample, and the data length is the number of samples kept rather than a fixed 1.
                returnSequenceNumbers.value.add(0L);
                returnDataIndices.value.add((long) values.size());
                returnDataLengths.value.add(1L);
                values.add(metric.mValue);
            }
            return values;
        });
    }
}
