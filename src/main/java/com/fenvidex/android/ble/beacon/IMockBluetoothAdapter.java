package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * <div lang="en">
 * A stand-in for the Bluetooth adapter that debug code may hand to DebugUtils.</div>
 */
/*package*/interface IMockBluetoothAdapter
{
    boolean isEnabled();

    boolean startLeScan(BluetoothAdapter.LeScanCallback vCallback);

    void stopLeScan(BluetoothAdapter.LeScanCallback vCallback);
}
