/*
 * Drives BeaconLocationManager from the outside, as an app would, on Robolectric with the shadow
 * Bluetooth adapter enabled and LE support switched on in setUp. Scan records go straight into
 * whatever LeScanCallbacks the shadow adapter holds, so a test can hear a beacon only after some
 * scan has started. Time moves on the main looper's simulated clock through advance. Recorder
 * turns each listener callback into a text line. Its await consumes those lines in order through a
 * cursor, so each test states the sequence of events it expects, and every await searches only
 * past the previous match.
 */
package com.fenvidex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the SDK, through BeaconLocationManager as an app calls it, with Robolectric's
 * shadow adapter standing for the phone's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest
{
    /**
     * Two proximity UUIDs, so a region of one can be checked against a beacon of the other;
     * BeaconRulesTest imports both.
     */
    static final UUID UUID_A = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    static final UUID UUID_B = UUID.fromString("5a4bcfce-174e-4bac-a814-092e77f6b7e5");

    private Application mApp;
    private BluetoothAdapter mAdapter;
    private final Recorder mEvents = new Recorder();
    private BeaconLocationManager mManager;

    /** Listener that keeps each callback as a line, such as "state:A:Inside". */
    static class Recorder implements BeaconLocationListener
    {
        /**
         * Synchronized because callbacks arrive on the manager's looper thread while the test
         * thread reads; await and linesWithin read under this list's own lock.
         */
        final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile for the same reason: it is written on the callback thread and read by the test
         * thread.
         */
        volatile ArrayList<Beacon> mLastRange;
        /**
         * Index of the first line await has not consumed; it only moves forward, so a line already
         * passed is never matched again.
         */
        private int mCursor;

        public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r)
        {
            mLines.add("started:" + r.getIdentifier());
        }

        public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r,
                BeaconLocationManager.Error e)
        {
            // The code is the manager's error code, such as -2 or -3 in the tests below.
            mLines.add("failedMon:" + r.getIdentifier() + ":" + e.getErrorCode());
        }

        public void notifyDeterminedStateForRegion(BeaconLocationManager m,
                BeaconRegion.RegionState s, BeaconRegion r)
        {
            mLines.add("state:" + r.getIdentifier() + ":" + s);
        }

        public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion r)
        {
            mLines.add("enter:" + r.getIdentifier());
        }

        public void notifyExitRegion(BeaconLocationManager m, BeaconRegion r)
        {
            mLines.add("exit:" + r.getIdentifier());
        }

        public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> beacons,
                BeaconRegion r)
        {
            // Lists each beacon's major.minor in the order received, e.g. "range:R:2.5 1.1". With
            // no beacons, trim leaves "range:R:", which the tests await as an empty ranging
            // report.
            StringBuilder sb = new StringBuilder("range:" + r.getIdentifier() + ":");
            for (Beacon b : beacons) {
                sb.append(b.getMajor()).append('.').append(b.getMinor()).append(' ');
            }
            mLastRange = beacons;
            mLines.add(sb.toString().trim());
        }

        public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion r,
                BeaconLocationManager.Error e)
        {
            mLines.add("failedRng:" + r.getIdentifier() + ":" + e.getErrorCode());
        }

        /** Waits for the line after the last one awaited; returns the lines passed over. */
        List<String> await(String line) throws InterruptedException
        {
            // Polls for up to 5 s of real time, idling the main looper each round so that posted
            // callbacks get to run.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (mLines) {
                    // Searches only past the cursor; indexOf takes the first match, so an earlier
                    // duplicate is consumed before a later one.
                    int i = mLines.subList(mCursor, mLines.size()).indexOf(line);
                    if (0 <= i) {
                        // Copies the skipped lines before moving the cursor past the match, so a
                        // caller can check what came between, as with no enter:A before the first
                        // Inside.
                        List<String> passed = new ArrayList<String>(mLines.subList(mCursor, mCursor + i));
                        mCursor += i + 1;
                        return passed;
                    }
                }
                Thread.sleep(20);
            }
            // fail throws, so the null return is never reached.
            fail("no " + line + " in " + mLines);
            return null;
        }

        /** The lines that arrive within the given time, after the last one awaited. */
        List<String> linesWithin(long millis) throws InterruptedException
        {
            // Sleeps in real time, then idles the looper once; the cursor is left alone, so the
            // returned lines stay available to a later await.
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mLines) {
                return new ArrayList<String>(mLines.subList(mCursor, mLines.size()));
            }
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // A new app process has no shared Agent yet.
        Field agent = BeaconLocationManager.class.getDeclaredField("sAgent");
        // The field is static, so without clearing it, a value left by an earlier test in the same
        // JVM would carry into this one.
        agent.setAccessible(true);
        agent.set(null, null);

        mApp = RuntimeEnvironment.getApplication();
        // The feature must be on before the constructor runs;
        // availabilityFollowsBluetoothLeFeature shows that construction throws without it.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mManager = new BeaconLocationManager(mApp);
        mManager.setListener(mEvents);
    }

    /**
     * Builds 30 bytes: a flags structure of length 2, then a structure of length 0x1a (27 bytes
     * with its length byte) holding type 0xff, bytes 4c 00 02 15, the UUID's 16 bytes, then major
     * and minor as big-endian shorts and the power byte; 3 + 27 fills the buffer exactly.
     */
    static byte[] iBeaconRecord(UUID uuid, int major, int minor, int power)
    {
        ByteBuffer buf = ByteBuffer.allocate(30);
        buf.put(new byte[] { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 });
        buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        buf.putShort((short) major).putShort((short) minor).put((byte) power);
        return buf.array();
    }

    private void waitScanning(boolean scanning) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        // Waits until the shadow adapter holds at least one callback (scanning true) or none
        // (false), and fails after 5 s.
        while (shadowOf(mAdapter).getLeScanCallbacks().isEmpty() == scanning) {
            assertTrue("scanning should be " + scanning, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void hear(UUID uuid, int major, int minor, int rssi) throws InterruptedException
    {
        waitScanning(true);
        BluetoothDevice device = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        // Delivers the record to each registered callback with -59 as the measured power; the
        // accuracy in ranging follows from it.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, iBeaconRecord(uuid, major, minor, -59));
        }
    }

    private static void advance(Duration duration)
    {
        // Runs the tasks that fall due on the main looper within the duration, so that timers
        // posted there fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void availabilityFollowsBluetoothLeFeature()
    {
        assertTrue(BeaconLocationManager.isRegionMonitoringAvailable(mApp));
        assertTrue(BeaconLocationManager.isRangingAvailable(mApp));

        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BeaconLocationManager.isRegionMonitoringAvailable(mApp));
        assertFalse(BeaconLocationManager.isRangingAvailable(mApp));
        try {
            new BeaconLocationManager(mApp);
            fail("constructed without Bluetooth LE");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void monitoringReportsInsideExitAndEnter() throws Exception
    {
        // A takes major 1 of UUID_A with any minor; B takes every beacon of UUID_B.
        BeaconRegion a = new BeaconRegion(UUID_A, 1, -1, "A");
        BeaconRegion b = new BeaconRegion(UUID_B, -1, -1, "B");
        mManager.startMonitoringForRegion(a);
        mManager.startMonitoringForRegion(b);
        mEvents.await("started:A");
        mEvents.await("started:B");
        assertEquals(2, mManager.getMonitoredRegions().size());

        hear(UUID_A, 1, 7, -60);
        // The first sighting is reported as state Inside, with no enter line before it.
        assertFalse(mEvents.await("state:A:Inside").contains("enter:A"));

        // B hears nothing and is settled Outside 3 s after it starts.
        advance(Duration.ofSeconds(3));
        mEvents.await("state:B:Outside");

        // Past the beacon's expiry however the 1 s sweeps fell on the simulated clock.
        advance(Duration.ofSeconds(11));
        mEvents.await("exit:A");
        mEvents.await("state:A:Outside");

        // Heard again after exit, the region reports enter before Inside.
        hear(UUID_A, 1, 7, -60);
        mEvents.await("enter:A");
        mEvents.await("state:A:Inside");

        mManager.stopMonitoringForRegion(b);
        assertEquals(Collections.singleton(a), mManager.getMonitoredRegions());
    }

    @Test
    public void rangingListsRegionBeaconsNearestFirst() throws Exception
    {
        BeaconRegion r = new BeaconRegion(UUID_A, -1, -1, "R");
        mManager.startRangingBeaconsInRegion(r);
        assertEquals(Collections.singleton(r), mManager.getRangedRegions());

        hear(UUID_A, 1, 1, -80);
        hear(UUID_A, 2, 5, -50);
        hear(UUID_B, 3, 3, -40);
        // The UUID_B beacon is left out. The -50 reading ranks first because accuracy 10^((-59 -
        // rssi)/20) grows as rssi falls: -50 gives about 0.35 m and -80 about 11.2 m.
        mEvents.await("range:R:2.5 1.1");
        ArrayList<Beacon> beacons = mEvents.mLastRange;
        assertEquals(UUID_A, beacons.get(0).getProximityUuid());
        assertEquals(UUID_A, beacons.get(1).getProximityUuid());

        advance(Duration.ofSeconds(11));
        // Once the beacons expire, the region is still reported, with an empty list.
        mEvents.await("range:R:");
        // The empty report is not repeated within linesWithin's 1500 ms wait.
        assertFalse(mEvents.linesWithin(1500).contains("range:R:"));

        mManager.stopRangingBeaconsInRegion(r);
        assertTrue(mManager.getRangedRegions().isEmpty());
        // Stopping the only ranged region ends the scan.
        waitScanning(false);
    }

    @Test
    public void requestStateAnswersInsideOrOutside() throws Exception
    {
        mManager.requestStateForRegion(new BeaconRegion(UUID_A, 1, 2, "A"));
        hear(UUID_A, 1, 2, -60);
        mEvents.await("state:A:Inside");

        mManager.requestStateForRegion(new BeaconRegion(UUID_B, 1, 2, "B"));
        waitScanning(true);
        // With nothing heard, 3 s of simulated time settle B as Outside, after which the scan is
        // gone.
        advance(Duration.ofSeconds(3));
        mEvents.await("state:B:Outside");
        waitScanning(false);
    }

    @Test
    public void startingWithBluetoothOffFails() throws Exception
    {
        shadowOf(mAdapter).setEnabled(false);
        mManager.startMonitoringForRegion(new BeaconRegion(UUID_A, -1, -1, "A"));
        mManager.startRangingBeaconsInRegion(new BeaconRegion(UUID_A, -1, -1, "R"));
        // Error -2 is the Bluetooth-off code; neither region is kept after the failure.
        mEvents.await("failedMon:A:-2");
        mEvents.await("failedRng:R:-2");
        assertTrue(mManager.getMonitoredRegions().isEmpty());
        assertTrue(mManager.getRangedRegions().isEmpty());
    }

    @Test
    public void bluetoothTurnedOffWhileScanningFails() throws Exception
    {
        mManager.startMonitoringForRegion(new BeaconRegion(UUID_A, -1, -1, "A"));
        mManager.startRangingBeaconsInRegion(new BeaconRegion(UUID_A, -1, -1, "R"));
        mEvents.await("started:A");
        waitScanning(true);

        // Sends the broadcast the system sends when the adapter turns off; both regions then fail
        // with -2 and the scan ends.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        mEvents.await("failedMon:A:-2");
        mEvents.await("failedRng:R:-2");
        waitScanning(false);
    }

    @Test
    public void scanStopsItselfAfterThirtyMinutes() throws Exception
    {
        mManager.startMonitoringForRegion(new BeaconRegion(UUID_A, -1, -1, "A"));
        mEvents.await("started:A");
        advance(Duration.ofMinutes(30));
        // Error -3 is the automatic-stop code, reached once 30 min of simulated time pass.
        mEvents.await("failedMon:A:-3");
        waitScanning(false);

        // A scan stopped before its deadline reports no automatic stop when the deadline passes.
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        ScanWorker worker = new ScanWorker(mApp, new IScanCallback() {
            public void update(ParsedBeaconData beaconData) {}
            public void sweep() {}
            public void notifyError(BeaconRegion region, int errorId) { errors.add(errorId); }
            public void notifyOnDisplay() {}
        }, new Handler(Looper.getMainLooper()));
        // An any-major filter on UUID_B, so no beacon from the tests above matches it.
        BeaconId id = new BeaconId(UUID_B, -1, -1);
        assertEquals(0, worker.startScan(id));
        advance(Duration.ofMinutes(5));
        assertFalse(worker.stopScan(id));
        advance(Duration.ofMinutes(30));
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void regionsSharingAFilterKeepTheScan() throws Exception
    {
        // Both regions are UUID_A with major 1, so their BeaconId filters are equal; stopping the
        // monitored one must not end the scan that the ranged one still needs.
        BeaconRegion monitored = new BeaconRegion(UUID_A, 1, -1, "A");
        BeaconRegion ranged = new BeaconRegion(UUID_A, 1, -1, "R");
        mManager.startMonitoringForRegion(monitored);
        mManager.startRangingBeaconsInRegion(ranged);
        mEvents.await("started:A");

        mManager.stopMonitoringForRegion(monitored);
        hear(UUID_A, 1, 4, -60);
        mEvents.await("range:R:1.4");

        mManager.stopRangingBeaconsInRegion(ranged);
        waitScanning(false);
    }

    @Test
    public void nullListenerEndsCallbacks() throws Exception
    {
        Recorder other = new Recorder();
        // A second manager with its own Recorder also reports started:A for a region started only
        // on mManager.
        BeaconLocationManager otherManager = new BeaconLocationManager(mApp);
        otherManager.setListener(other);
        mManager.startMonitoringForRegion(new BeaconRegion(UUID_A, -1, -1, "A"));
        mEvents.await("started:A");
        other.await("started:A");

        mManager.setListener(null);
        hear(UUID_A, 1, 1, -60);
        other.await("state:A:Inside");
        // Once its listener is null, mEvents receives nothing, while the other manager still gets
        // state:A:Inside.
        assertEquals(Collections.emptyList(), mEvents.linesWithin(0));

        // A manager that the app drops with its listener still set is not kept by the agent.
        WeakReference<BeaconLocationManager> dropped = new WeakReference<BeaconLocationManager>(otherManager);
        // Dropping the only strong reference and calling System.gc up to 100 times lets the weak
        // reference clear if nothing else holds the manager.
        otherManager = null;
        for (int i = 0; i < 100 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dropped.get());
    }
}
