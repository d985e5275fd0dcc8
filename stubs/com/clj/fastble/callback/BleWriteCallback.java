/*
 * Stand-in for FastBLE (com.clj.fastble), which no package registry here serves:
 * written from what the app's screens call, not from FastBLE's sources.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** What a write to a characteristic reports. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
