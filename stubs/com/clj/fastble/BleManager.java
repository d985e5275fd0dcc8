/*
 * Stand-in for FastBLE (com.clj.fastble), which no package registry here serves:
 * written from what the app's screens call, not from FastBLE's sources.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for, connects to and writes to BLE devices through android.bluetooth. Connections are
 * kept by MAC address, since the screens hand a device to each other as a parcelled copy.
 * Every callback reaches the caller on the main thread.
 */
public class BleManager {

    private static final long SCAN_TIME_MS = 10_000;
    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Runnable scanTimeout = this::cancelScan;
    private Application application;
    private BluetoothAdapter adapter;
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    /** Reports each device found once, and all of them when the scan times out or is cancelled. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        scan = new Scan(scanner, callback);
        callback.onScanStarted(scanner != null);
        // With Bluetooth off or no scanner, this stub reports onScanStarted(false) and then,
        // through cancelScan, onScanFinished with an empty list, whereas FastBLE reports only
        // onScanStarted(false) and returns.
        if (scanner == null) {
            cancelScan();
            return;
        }
        scanner.startScan(scan);
        mainHandler.postDelayed(scanTimeout, SCAN_TIME_MS);
    }

    public void cancelScan() {
        Scan finished = scan;
        if (finished == null) {
            return;
        }
        scan = null;
        mainHandler.removeCallbacks(scanTimeout);
        if (finished.scanner != null && isBlueEnable()) {
            finished.scanner.stopScan(finished);
        }
        finished.callback.onScanFinished(finished.found);
    }

    /** Connects, discovers the services, and only then reports success. */
    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        device.getDevice().connectGatt(application, false, new Connection(device, callback));
    }

    public boolean isConnected(BleDevice device) {
        return connections.containsKey(device.getMac());
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.remove(device.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    /** Writes to a characteristic of a connected device; every failure goes to the callback. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection connection = device == null ? null : connections.get(device.getMac());
        if (connection == null) {
            callback.onWriteFailure(new BleException("device not connected"));
            return;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("characteristic " + characteristicUuid + " not found"));
            return;
        }
        connection.writeCallback = callback;
        // This stub sends the whole array in one write, and on success reports packet 1 of 1;
        // FastBLE by default splits the data into 20-byte packets and reports each packet's index
        // and the total.
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            callback.onWriteFailure(new BleException("write refused"));
        }
    }

    public void destroy() {
        cancelScan();
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
            connection.gatt.close();
        }
    }

    private static class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (BleDevice device : found) {
                if (device.getMac().equals(result.getDevice().getAddress())) {
                    return;
                }
            }
            BleDevice device = new BleDevice(result.getDevice());
            found.add(device);
            callback.onScanning(device);
        }
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean activeDisconnect;
        BleWriteCallback writeCallback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail(gatt, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                mainHandler.post(() -> {
                    if (this.gatt == null) {
                        callback.onConnectFail(device, new BleException("connection failed, status " + status));
                    } else {
                        connections.remove(device.getMac(), this);
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt, status);
                return;
            }
            mainHandler.post(() -> {
                this.gatt = gatt;
                connections.put(device.getMac(), this);
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        private void fail(BluetoothGatt gatt, int status) {
            gatt.close();
            mainHandler.post(() -> callback.onConnectFail(device,
                    new BleException("service discovery failed, status " + status)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            BleWriteCallback done = writeCallback;
            writeCallback = null;
            if (done == null) {
                return;
            }
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    done.onWriteSuccess(1, 1, written);
                } else {
                    done.onWriteFailure(new BleException("write failed, status " + status));
                }
            });
        }
    }
}
