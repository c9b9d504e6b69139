// Stand-in for the platform's metric system: gauges in the Dropwizard registry named "kd".
package kd.bos.metric;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.SharedMetricRegistries;

public class MetricSystem {
    public static <T> void registerGauge(String name, Gauge<T> gauge) {
        SharedMetricRegistries.getOrCreate("kd").register(name, gauge);
    }
}
