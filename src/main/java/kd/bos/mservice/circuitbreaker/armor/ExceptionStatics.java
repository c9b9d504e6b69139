package kd.bos.mservice.circuitbreaker.armor;

/**
 * Counts a call's result as an exception of the circuit breaker where it is one.
 */
public interface ExceptionStatics {
    void execution(Object result);
}
