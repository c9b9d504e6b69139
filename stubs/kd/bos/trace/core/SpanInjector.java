// Stand-in for the platform's trace API: puts a span's context into a carrier.
package kd.bos.trace.core;

public interface SpanInjector<T> {
    void inject(Span span, T carrier);
}
