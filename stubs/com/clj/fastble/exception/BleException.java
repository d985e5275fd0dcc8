/*
 * Stand-in for FastBLE (com.clj.fastble), which no package registry here serves:
 * written from what the app's screens call, not from FastBLE's sources.
 */
package com.clj.fastble.exception;

/** Why a connection or a write failed. */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
