package com.fenvidex.android.ble.beacon;

import java.util.Objects;
import java.util.UUID;

/**
 * <div lang="en">
 * A region of beacons: one proximity UUID, one major of it, or one beacon.
 * A major or minor of -1 means any.</div>
 */
public class BeaconRegion implements Cloneable
{
    /**
     * <div lang="en">
     * The state of a device in relation to a region.</div>
     */
    public enum RegionState
    {
        Unknown,
        Inside,
        Outside
    }

    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private final String mIdentifier;
    private boolean mNotifyOnEntry = true;
    private boolean mNotifyOnExit = true;

    /**
     * <div lang="en">
     * Creates a region.</div>
     * @param vProximityUuid proximity UUID of the beacons
     * @param vMajor major value, or -1 for any
     * @param vMinor minor value, or -1 for any
     * @param vIdentifier name that identifies the region
     */
    public BeaconRegion(UUID vProximityUuid, int vMajor, int vMinor, String vIdentifier)
    {
        mUuid = vProximityUuid;
        mMajor = vMajor;
        mMinor = vMinor;
        mIdentifier = vIdentifier;
    }

    public UUID getUuid()
    {
        return mUuid;
    }

    public int getMajor()
    {
        return mMajor;
    }

    public int getMinor()
    {
        return mMinor;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public boolean getNotifyOnEntry()
    {
        return mNotifyOnEntry;
    }

    /**
     * <div lang="en">
     * Whether entering the region is reported to notifyEnterRegion. On by default.</div>
     */
    public void setNotifyOnEntry(boolean vNotifyOnEntry)
    {
        mNotifyOnEntry = vNotifyOnEntry;
    }

    public boolean getNotifyOnExit()
    {
        return mNotifyOnExit;
    }

    /**
     * <div lang="en">
     * Whether leaving the region is reported to notifyExitRegion. On by default.</div>
     */
    public void setNotifyOnExit(boolean vNotifyOnExit)
    {
        mNotifyOnExit = vNotifyOnExit;
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object vObject)
    {
        if (!(vObject instanceof BeaconRegion)) {
            return false;
        }
        BeaconRegion other = (BeaconRegion) vObject;
        return mMajor == other.mMajor && mMinor == other.mMinor
                && Objects.equals(mIdentifier, other.mIdentifier) && Objects.equals(mUuid, other.mUuid);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mIdentifier, mUuid, mMajor, mMinor);
    }

    @Override
    public String toString()
    {
        return mIdentifier + "[" + mUuid + "," + mMajor + "," + mMinor + "]";
    }
}
