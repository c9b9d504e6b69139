// Stand-in for the platform's circuit-breaker SPI.
package kd.bos.mservice.spi.circuitbreaker;

import java.util.function.Supplier;

public interface Circuitbreaker extends AutoCloseable {
    Circuitbreaker withName(String name);

    Circuitbreaker begin();

    Object call(Supplier<?> supplier);

    @Override
    void close();
}
