/*
 * Holds millisecond timing constants for beacon scanning and region monitoring, plus workarounds
 * chosen by device model. The model name is read once at class load, and a model starting with
 * "NEXUS 4" or "NEXUS 7" sets NEED_LESCAN_RECOVERY, which doubles beacon expiry and enables the
 * rotating timeout and delay getters. Those getters step static counters through fixed tables and
 * return -1 on other devices. Static fields initialize in textual order, so each value must be
 * declared after what it reads.
 */
package com.fenvidex.android.ble.beacon;

import android.os.Build;
import android.os.SystemClock;

// This class is under internal use.
class SdkConfig {
    // Time unit
	private static final long TIMEUNIT_SEC      = 1000L;            // 1 sec.
	private static final long TIMEUNIT_MIN      = 1000L * 60;       // 1 min. 
	private static final long TIMEUNIT_HOUR     = 1000L * 60 * 60;  // 1 hour.
    
    // BeaconScanner 
    public static final long BEACON_SWEEP_INTERVAL      = TIMEUNIT_SEC;
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    public static final long LESCAN_AUTOSTOP_TIMEOUT    = TIMEUNIT_MIN * 30; 
    
    // BeaconRegion
    public static final long REGION_REQUEST_STATE_TIMEOUT = 3 * TIMEUNIT_SEC;
    public static final long MONITORING_EXPIRATION_TIMEOUT = 10 * TIMEUNIT_SEC;

	
    // Device Model name		
    private static final String MODEL       = Build.MODEL.toUpperCase();

    // Nexus 4 workaround
    public static boolean isNexus4() { 
        return MODEL.startsWith("NEXUS 4");  
    }
    public static boolean isNexus7() {
        return MODEL.startsWith("NEXUS 7");
    }
    private static final boolean shouldLeScanRecovery() {
        return isNexus4() || isNexus7();
    }
    /**
     * Evaluated once during class initialization; it reads MODEL, which is declared above and
     * therefore already set.
     */
    public static final boolean NEED_LESCAN_RECOVERY = shouldLeScanRecovery();    
    
    // to invalidate expired Beacon (must be initialized after NEED_LESCAN_RECOVERY)
	public static final long BEACON_EXPIRED_TIME       = SdkConfig.NEED_LESCAN_RECOVERY ? (20 * TIMEUNIT_SEC) : (10 * TIMEUNIT_SEC);

	// to fire Proximity event
	public static final long BEACON_PROXIMITY_TIMEOUT  = BEACON_EXPIRED_TIME - (9000);
    
    // Active Scan workaround for Nexus4
    
    private static final long     LESCAN_CALLBACK_TIMEOUT_DEFAULT = 800L;
    /**
     * Cycled by getLeScanCallbackTimeout as 800, 1000, 700, 1200, 1100 ms.
     */
    static final long[] LESCAN_CALLBACK_TIMEOUT = new long[] { 
          LESCAN_CALLBACK_TIMEOUT_DEFAULT
        , LESCAN_CALLBACK_TIMEOUT_DEFAULT + 200
        , LESCAN_CALLBACK_TIMEOUT_DEFAULT - 100
        , LESCAN_CALLBACK_TIMEOUT_DEFAULT + 400 
        , LESCAN_CALLBACK_TIMEOUT_DEFAULT + 300 
    };

    private static volatile int sLeScanCallbackTimeoutCounter = -1;
    public static final long getLeScanCallbackTimeout() {
        if (!NEED_LESCAN_RECOVERY) {
            // Without the workaround no table is used, and -1 is returned instead of a duration.
            return -1;
        }
        // The counter starts at -1, so the first call uses index 0 (800 ms); after index 4 it
        // wraps back to 0.
        sLeScanCallbackTimeoutCounter = (sLeScanCallbackTimeoutCounter + 1) % LESCAN_CALLBACK_TIMEOUT.length;
        return LESCAN_CALLBACK_TIMEOUT[sLeScanCallbackTimeoutCounter]; 
    }
    

    private static final long     LESCAN_RESTART_DELAY_DEFAULT    = 200L;
    /**
     * Gives delays of 200, 70, 130 and 110 ms in rotation.
     */
    static final long[] LESCAN_RESTART_DELAY = new long[] {
          LESCAN_RESTART_DELAY_DEFAULT
        , LESCAN_RESTART_DELAY_DEFAULT -130
        , LESCAN_RESTART_DELAY_DEFAULT -70
        , LESCAN_RESTART_DELAY_DEFAULT -90
    };
    
    private static volatile int sLeScanRestartDelayCounter = -1;
    public static final long getLeScanRestartDelay() {
        if (!NEED_LESCAN_RECOVERY) {
            return -1;
        }
        // Same rotation as the callback timeout: 200, 70, 130, 110, then 200 again.
        sLeScanRestartDelayCounter = (sLeScanRestartDelayCounter + 1) % LESCAN_RESTART_DELAY.length;
        return LESCAN_RESTART_DELAY[sLeScanRestartDelayCounter]; 
    }
    
    public static final long getLeScanCallbackTimeoutInSweep() {
        if (!NEED_LESCAN_RECOVERY) {
            return -1;
        }
        final long LESCAN_TIMEOUT_BUFFER = 100L; 
        // Calling getLeScanRestartDelay here advances the counter shared with direct callers; the
        // first call yields 800 + 100 + 200 = 1100 ms, the next 970 ms.
        return LESCAN_CALLBACK_TIMEOUT_DEFAULT + LESCAN_TIMEOUT_BUFFER + getLeScanRestartDelay(); // ~ 1 sec.
    }
    
    //
    // Logcat
    // 
    private static final String LOG_NAME = SdkConfig.class.getSimpleName() + ".";
    private static final String LOG_TAG = "BeaconSdk";
	private static final boolean DEBUG = false;    // DEBUG: output logcat in debug mode
    private static final boolean VERBOSE = false;  // VERBOSE: output logcat in verbose mode
	
    // 
    // SystemClock
    //
	public static long elapsedRealtime() {
        // Milliseconds since boot, including deep sleep, unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

}
