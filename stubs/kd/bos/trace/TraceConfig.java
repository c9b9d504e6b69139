// Stand-in for the platform's trace settings: tracing is on when system property trace.enable is true.
package kd.bos.trace;

public class TraceConfig {
    public static boolean isTraceEnable() {
        return Boolean.getBoolean("trace.enable");
    }
}
