package com.fenvidex.android.ble.beacon;

/**
 * <div lang="en">
 * Debug switches of the package. By default no mock adapter is set and the real
 * BluetoothAdapter is used.</div>
 */
/*package*/class DebugUtils
{
    /**
     * <div lang="en">
     * Mock adapter that debug code of the package may set.</div>
     */
    static volatile IMockBluetoothAdapter sMockBluetoothAdapter;

    static boolean isUseMock()
    {
        return sMockBluetoothAdapter != null;
    }

    static IMockBluetoothAdapter getMockBluetoothAdapter()
    {
        return sMockBluetoothAdapter;
    }
}
