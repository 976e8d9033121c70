package com.fenvidex.android.ble.beacon;

/**
 * <div lang="en">
 * Events that ScanWorker hands to its owner.</div>
 */
/*package*/interface IScanCallback
{
    /**
     * <div lang="en">
     * A beacon that the filter accepts has been heard.</div>
     */
    void update(ParsedBeaconData vBeaconData);

    /**
     * <div lang="en">
     * The beacon cache has been swept of expired entries.</div>
     */
    void sweep();

    /**
     * <div lang="en">
     * Scanning stopped: -2 Bluetooth off, -3 auto-stop timeout.</div>
     */
    void notifyError(BeaconRegion vRegion, int vErrorId);

    /**
     * <div lang="en">
     * The screen has been turned on while scanning.</div>
     */
    void notifyOnDisplay();
}
