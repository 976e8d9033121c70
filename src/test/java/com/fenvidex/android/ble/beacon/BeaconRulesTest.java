/*
 * Checks the package-private rules below the manager, without any scanning. BeaconId.covers and
 * ScanFilter.matches must agree on which heard beacons a filter takes. ParsedBeaconData.parse must
 * read the record from BeaconLocationManagerTest.iBeaconRecord and return null for broken records.
 * Beacon must turn an RSSI history into accuracy, proximity and sort order.
 */
package com.fenvidex.android.ble.beacon;

import static com.fenvidex.android.ble.beacon.BeaconLocationManagerTest.UUID_A;
import static com.fenvidex.android.ble.beacon.BeaconLocationManagerTest.UUID_B;
import static com.fenvidex.android.ble.beacon.BeaconLocationManagerTest.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that monitoring and ranging rest on: the filter, the record and the distance. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest
{
    @Test
    public void filterTakesAnyMajorOneMajorOrOneBeacon()
    {
        BeaconId[] heard = {
            new BeaconId(UUID_A, 5, 7), new BeaconId(UUID_A, 5, 8),
            new BeaconId(UUID_A, 6, 7), new BeaconId(UUID_B, 5, 7),
        };
        // Each expected string has one digit per heard beacon, in order: "1100" means the major-5
        // filter takes 5.7 and 5.8 but not 6.7 or the UUID_B beacon.
        Object[][] cases = {
            { new BeaconId(UUID_A, -1, -1), "1110" },
            { new BeaconId(UUID_A, 5, -1), "1100" },
            { new BeaconId(UUID_A, 5, 7), "1000" },
        };
        for (Object[] c : cases) {
            BeaconId region = (BeaconId) c[0];
            ScanFilter filter = new ScanFilter();
            filter.add(region);
            StringBuilder covered = new StringBuilder();
            StringBuilder matched = new StringBuilder();
            for (BeaconId beacon : heard) {
                covered.append(region.covers(beacon) ? '1' : '0');
                matched.append(filter.matches(beacon) ? '1' : '0');
            }
            assertEquals(region.toString(), c[1], covered.toString());
            assertEquals(region.toString(), c[1], matched.toString());
        }
    }

    @Test
    public void parseTakesIBeaconRecordAndRejectsOthers()
    {
        // Major 0xfffe is written as a negative short and must come back as 65534 through the &
        // 0xffff in parse.
        byte[] record = iBeaconRecord(UUID_A, 0xfffe, 513, -59);
        ParsedBeaconData data = ParsedBeaconData.parse(null, -70, record);
        assertEquals(new BeaconId(UUID_A, 0xfffe, 513), data);
        assertEquals(-59, data.mMeasuredPower);
        assertEquals(-70, data.mRssi);

        byte[] otherCompany = record.clone();
        // Changes the first company byte of the second structure, so parse skips it, runs off the
        // end and returns null.
        otherCompany[5] = 0x59;
        byte[] zeroLength = record.clone();
        // A zero length in the first structure makes parse give up at once.
        zeroLength[0] = 0;
        assertNull(ParsedBeaconData.parse(null, -70, otherCompany));
        assertNull(ParsedBeaconData.parse(null, -70, zeroLength));
        // Cut to 29 bytes, the second structure would end at 3 + 1 + 26 = 30, past the array.
        assertNull(ParsedBeaconData.parse(null, -70, Arrays.copyOf(record, 29)));
        assertNull(ParsedBeaconData.parse(null, -70, new byte[] { 0x02, 0x01, 0x06 }));
    }

    @Test
    public void accuracyFollowsMeanRssiAndIsUnknownWithoutHistory()
    {
        ParsedBeaconData near = new ParsedBeaconData(UUID_A, 1, 1, -59, -59);
        near.update(new ParsedBeaconData(UUID_A, 1, 1, -39, -59));
        Beacon nearBeacon = new Beacon(near);
        // Mean RSSI -49 against -59 at 1 m: 10^(-10/20) m.
        assertEquals(0.316, nearBeacon.getAccuracy(), 0.001);
        assertEquals(Beacon.Proximity.Immediate, nearBeacon.getProximity());
        // -79 alone gives 10^((-59 + 79)/20) = 10 m, at least 4, so Far.
        assertEquals(Beacon.Proximity.Far,
                new Beacon(new ParsedBeaconData(UUID_A, 1, 2, -79, -59)).getProximity());

        ParsedBeaconData silent = new ParsedBeaconData(UUID_A, 1, 3, -40, -59);
        // An empty history makes accuracy -1, hence Unknown.
        silent.clearHistory();
        Beacon unknown = new Beacon(silent);
        assertEquals(Beacon.Proximity.Unknown, unknown.getProximity());

        ArrayList<Beacon> list = new ArrayList<Beacon>(Arrays.asList(unknown, nearBeacon));
        // Unknown accuracy sorts last even though -1 is below 0.316.
        Beacon.sortByAccuracy(list);
        assertEquals(Arrays.asList(nearBeacon, unknown), list);
    }
}
