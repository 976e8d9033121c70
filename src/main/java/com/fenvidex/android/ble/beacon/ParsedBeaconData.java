package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * <div lang="en">
 * One beacon's iBeacon advertisement, with the latest RSSI readings.
 * Equal to another when UUID, major and minor are the same.</div>
 */
/*package*/class ParsedBeaconData extends BeaconId
{
    /** Length of the iBeacon AD structure: type, company id, 02 15, UUID, major, minor, power. */
    private static final int IBEACON_LENGTH = 0x1A;

    /** How many of the latest RSSI readings are kept. */
    private static final int HISTORY_SIZE = 10;

    int mRssi;
    int mMeasuredPower;
    private long mScanTime;
    final ArrayList<Integer> mRssiHistory = new ArrayList<Integer>(HISTORY_SIZE);

    ParsedBeaconData(UUID vProximityUuid, int vMajor, int vMinor, int vRssi, int vMeasuredPower)
    {
        super(vProximityUuid, vMajor, vMinor);
        mRssi = vRssi;
        mMeasuredPower = vMeasuredPower;
        mScanTime = SdkConfig.elapsedRealtime();
        mRssiHistory.add(vRssi);
    }

    /**
     * <div lang="en">
     * Takes the iBeacon AD structure out of a scan record.</div>
     * @return the beacon, or null when the record holds none or is cut short
     */
    static ParsedBeaconData parse(BluetoothDevice vDevice, int vRssi, byte[] vScanRecord)
    {
        if (vScanRecord == null) {
            return null;
        }
        int pos = 0;
        while (pos < vScanRecord.length) {
            final int length = vScanRecord[pos] & 0xff;
            final int end = pos + 1 + length;
            if (length == 0 || vScanRecord.length < end) {
                return null;
            }
            if (IBEACON_LENGTH <= length && (vScanRecord[pos + 1] & 0xff) == 0xff
                    && vScanRecord[pos + 2] == 0x4c && vScanRecord[pos + 3] == 0x00
                    && vScanRecord[pos + 4] == 0x02 && vScanRecord[pos + 5] == 0x15) {
                ByteBuffer buf = ByteBuffer.wrap(vScanRecord, pos + 6, IBEACON_LENGTH - 5);
                UUID uuid = new UUID(buf.getLong(), buf.getLong());
                int major = buf.getShort() & 0xffff;
                int minor = buf.getShort() & 0xffff;
                return new ParsedBeaconData(uuid, major, minor, vRssi, buf.get());
            }
            pos = end;
        }
        return null;
    }

    long getScanTime()
    {
        return mScanTime;
    }

    /**
     * <div lang="en">
     * Takes the readings of the same beacon heard again.</div>
     */
    void update(ParsedBeaconData vNewer)
    {
        mRssi = vNewer.mRssi;
        mMeasuredPower = vNewer.mMeasuredPower;
        mScanTime = vNewer.mScanTime;
        if (mRssiHistory.size() == HISTORY_SIZE) {
            mRssiHistory.remove(0);
        }
        mRssiHistory.add(vNewer.mRssi);
    }

    void clearHistory()
    {
        mRssiHistory.clear();
    }
}
