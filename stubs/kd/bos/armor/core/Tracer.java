// Stand-in for the platform's armor module: hands exceptions on to Sentinel's tracer.
package kd.bos.armor.core;

public class Tracer {
    public static void trace(Throwable t) {
        com.alibaba.csp.sentinel.Tracer.trace(t);
    }
}
