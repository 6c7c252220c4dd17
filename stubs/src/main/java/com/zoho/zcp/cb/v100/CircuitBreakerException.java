package com.zoho.zcp.cb.v100;

/**
 * Stand-in for the circuit breaker's exception: thrown while a pool's circuit is open.
 */
public class CircuitBreakerException extends RuntimeException {

    public CircuitBreakerException(String message) {
        super(message);
    }
}
