package com.fenvidex.android.ble.beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * <div lang="en">
 * A beacon found by ranging, as it was when the list was made.</div>
 */
public class Beacon
{
    /**
     * <div lang="en">
     * How near the beacon is.</div>
     */
    public enum Proximity
    {
        Unknown,
        Immediate,
        Near,
        Far
    }

    private final UUID mProximityUuid;
    private final int mMajor;
    private final int mMinor;
    private final int mRssi;
    private final double mAccuracy;

    Beacon(ParsedBeaconData vData)
    {
        mProximityUuid = vData.mProximityUuid;
        mMajor = (int) (vData.mMajorMinor >>> 32);
        mMinor = (int) vData.mMajorMinor;
        mRssi = vData.mRssi;
        if (vData.mRssiHistory.isEmpty()) {
            mAccuracy = -1;
        } else {
            double sum = 0;
            for (int rssi : vData.mRssiHistory) {
                sum += rssi;
            }
            final double meanRssi = sum / vData.mRssiHistory.size();
            mAccuracy = Math.pow(10, (vData.mMeasuredPower - meanRssi) / 20);
        }
    }

    public UUID getProximityUuid()
    {
        return mProximityUuid;
    }

    public int getMajor()
    {
        return mMajor;
    }

    public int getMinor()
    {
        return mMinor;
    }

    public int getRssi()
    {
        return mRssi;
    }

    /**
     * <div lang="en">
     * Distance in metres, or -1 when it is unknown.</div>
     */
    public double getAccuracy()
    {
        return mAccuracy;
    }

    public Proximity getProximity()
    {
        if (mAccuracy < 0) {
            return Proximity.Unknown;
        }
        if (mAccuracy < 0.5) {
            return Proximity.Immediate;
        }
        return (mAccuracy < 4) ? Proximity.Near : Proximity.Far;
    }

    /**
     * <div lang="en">
     * Sorts nearest first, beacons of unknown accuracy last.</div>
     */
    static void sortByAccuracy(ArrayList<Beacon> vBeacons)
    {
        Collections.sort(vBeacons, (a, b) -> {
            if ((a.mAccuracy < 0) != (b.mAccuracy < 0)) {
                return (a.mAccuracy < 0) ? 1 : -1;
            }
            return Double.compare(a.mAccuracy, b.mAccuracy);
        });
    }
}
