/*
 * Stand-in for FastBLE (com.clj.fastble), which no package registry here serves:
 * written from what the app's screens call, not from FastBLE's sources.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** What a scan reports: its start, each device once, and all the devices it found. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
