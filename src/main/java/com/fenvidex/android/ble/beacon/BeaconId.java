package com.fenvidex.android.ble.beacon;

import java.util.UUID;

/**
 * <div lang="en">
 * A proximity UUID with a joined major/minor value, as a filter or as one beacon.
 * The value -1L means any major, and a value whose low 32 bits are all ones means any minor of
 * the major in its high 32 bits.</div>
 */
/*package*/class BeaconId
{
    private static final long LOW_BITS = 0xffffffffL;

    final UUID mProximityUuid;
    final long mMajorMinor;

    BeaconId(UUID vProximityUuid, int vMajor, int vMinor)
    {
        mProximityUuid = vProximityUuid;
        mMajorMinor = joinMajorMinor(vMajor, vMinor);
    }

    static long joinMajorMinor(int vMajor, int vMinor)
    {
        if (vMajor < 0) {
            return -1L;
        }
        if (vMinor < 0) {
            return ((long) vMajor << 32) | LOW_BITS;
        }
        return ((long) vMajor << 32) | vMinor;
    }

    static boolean isMajorGroup(long vMajorMinor)
    {
        return (vMajorMinor & LOW_BITS) == LOW_BITS;
    }

    /**
     * <div lang="en">
     * Whether this filter takes in the given beacon, by the rule of ScanFilter.matches.</div>
     */
    boolean covers(BeaconId vBeacon)
    {
        if (vBeacon == null || !mProximityUuid.equals(vBeacon.mProximityUuid)) {
            return false;
        }
        return mMajorMinor == -1L || mMajorMinor == vBeacon.mMajorMinor
                || mMajorMinor == (vBeacon.mMajorMinor | LOW_BITS);
    }

    /**
     * <div lang="en">
     * Equal across subclasses, so that a monitored, ranged or requested region finds the others
     * that share its filter.</div>
     */
    @Override
    public boolean equals(Object vObject)
    {
        if (!(vObject instanceof BeaconId)) {
            return false;
        }
        BeaconId other = (BeaconId) vObject;
        return mMajorMinor == other.mMajorMinor && mProximityUuid.equals(other.mProximityUuid);
    }

    @Override
    public int hashCode()
    {
        return mProximityUuid.hashCode() * 31 + Long.hashCode(mMajorMinor);
    }

    @Override
    public String toString()
    {
        return mProximityUuid + ":" + Long.toHexString(mMajorMinor);
    }
}
