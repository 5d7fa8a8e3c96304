/*
 * Immutable command object: the operator string is set once and read by whoever receives the
 * event.
 */
package com.telvolio.webapp.modes;

/**
 * Commands AudioPlayService: "1" play or resume, "2" pause, "3" stop.
 */
public class AudioEventMode {
    private final String operator;

    public AudioEventMode(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}
