package com.fenvidex.android.ble.beacon;

import java.util.ArrayList;

/**
 * <div lang="en">
 * Receives the monitoring, ranging and state events of a BeaconLocationManager.
 * The methods are called on the manager's own looper thread.</div>
 */
public interface BeaconLocationListener
{
    /**
     * <div lang="en">
     * Monitoring of the region has started.</div>
     */
    void notifyStartedMonitoringForRegion(BeaconLocationManager vManager, BeaconRegion vRegion);

    /**
     * <div lang="en">
     * Monitoring of the region failed or was stopped by an error.</div>
     */
    void failedMonitoringForRegion(BeaconLocationManager vManager, BeaconRegion vRegion,
            BeaconLocationManager.Error vError);

    /**
     * <div lang="en">
     * The state of the region has been determined.</div>
     */
    void notifyDeterminedStateForRegion(BeaconLocationManager vManager,
            BeaconRegion.RegionState vState, BeaconRegion vRegion);

    /**
     * <div lang="en">
     * The device has entered the region.</div>
     */
    void notifyEnterRegion(BeaconLocationManager vManager, BeaconRegion vRegion);

    /**
     * <div lang="en">
     * The device has left the region.</div>
     */
    void notifyExitRegion(BeaconLocationManager vManager, BeaconRegion vRegion);

    /**
     * <div lang="en">
     * The beacons of the ranged region, nearest first.</div>
     */
    void notifyRangeBeaconsInRegion(BeaconLocationManager vManager, ArrayList<Beacon> vBeacons,
            BeaconRegion vRegion);

    /**
     * <div lang="en">
     * Ranging of the region failed or was stopped by an error.</div>
     */
    void failedRangingBeaconsInRegion(BeaconLocationManager vManager, BeaconRegion vRegion,
            BeaconLocationManager.Error vError);
}
