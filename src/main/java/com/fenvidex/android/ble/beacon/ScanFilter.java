/*
 * Records which beacons the scanner should report, keyed by proximity UUID, each key holding a
 * list of major/minor keys. ScanWorker adds and removes entries through add and remove, uses
 * isEmpty from HashMap to decide when to stop scanning, and calls matches on every parsed
 * advertisement. In each list, -1 comes first, then major-group keys, then exact keys. All
 * mutating and querying methods lock on this map.
 */
package com.fenvidex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/*package*/class ScanFilter extends HashMap<UUID, ArrayList<Long>> {

    // デバッグコードON/OFF(Android Studioでのビルドではfalseにしておくこと) ##########
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean ERROR_LOG = true;

    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = ScanFilter.class.getSimpleName() + ".";

    // ##########################################################################
    // ScanWorker内部からの呼び出し

    /*package*/boolean add(BeaconId vBeaconId)
    {
        // Delegates to the synchronized overload, so this call is locked even though the method
        // itself is not synchronized.
        return this.add(vBeaconId.mProximityUuid, vBeaconId.mMajorMinor);
    }

    /*package*/synchronized boolean add(UUID vProximityUuid, int vMajor, int vMinor)
    {
        return this.add(vProximityUuid, BeaconId.joinMajorMinor(vMajor, vMinor));
    }

    /*package*/synchronized boolean add(UUID vProximityUuid, long vMajorMinor)
    {
        // A stored list is never empty: it is created holding one key, and remove drops the UUID
        // once its list empties. That is why list.get(0) below cannot fail.
        ArrayList<Long> list = super.get(vProximityUuid);
        if (list == null) {
            list = new ArrayList<Long>();
            list.add(vMajorMinor);
            super.put(vProximityUuid, list);
            return true;
        }

        if (list.contains(vMajorMinor)) {
            return false;
        }

        // -1 is inserted first and major-group keys go after it, so the loop in matches sees the
        // broadest keys early; exact keys are appended.
        if (vMajorMinor == -1L) {
            list.add(0, vMajorMinor);
        } else if (BeaconId.isMajorGroup(vMajorMinor)) {
            if (list.get(0) == -1L) {
                list.add(1, vMajorMinor);
            } else {
                list.add(0, vMajorMinor);
            }
        } else {
            list.add(vMajorMinor);
        }

        return true;
    }

    /*package*/synchronized boolean remove(BeaconId vBeaconId)
    {
        UUID proximityUuid = vBeaconId.mProximityUuid;

        ArrayList<Long> list = super.get(proximityUuid);
        if (list == null) {
            return false;
        }
        // The long key is boxed, so this removes by value rather than by index.
        if (list.remove(vBeaconId.mMajorMinor)) {
            if (list.isEmpty()) {
                super.remove(proximityUuid);
            }
            return true;
        }
        return false;
    }

    /*package*/synchronized boolean contains(BeaconId vBeaconId)
    {
        ArrayList<Long> list = super.get(vBeaconId.mProximityUuid);
        if (list != null) {
            return list.contains(vBeaconId.mMajorMinor);
        }
        return false;
    }

    /*package*/synchronized boolean matches(BeaconId vBeaconId)
    {
        ArrayList<Long> list = super.get(vBeaconId.mProximityUuid);
        if (list != null) {
            final long major_minor = vBeaconId.mMajorMinor;
            // Sets the low 32 bits: for example 0x0000000500000007L becomes 0x00000005FFFFFFFFL,
            // so a stored major-group key matches every minor under that major, while -1 matches
            // any key under the UUID.
            final long major = major_minor | 0xffffffffL;
            for (long val : list) {
                if (val == major_minor || val == major || val == -1L) {
                    return true;
                }
            }
        }
        return false;
    }
}
