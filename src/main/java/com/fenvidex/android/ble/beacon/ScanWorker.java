/*
 * Runs one shared BLE LE scan for every beacon ID registered through startScan, and stops it when
 * stopScan removes the last registration or the auto-stop deadline passes. Each advertisement from
 * onLeScan is parsed and checked against ScanFilter. A match is cached in BeaconPool and reported
 * to the callback. While the pool holds beacons, a daemon Timer posts MSG_SWEEP, and the handler
 * then expires old entries. All timed and broadcast work (sweep, auto-stop, Bluetooth off, screen
 * on, LE scan restarts) goes through BeaconHandler on the caller's looper. mScanning,
 * mInRestartDelay and mAutoStopTime are shared between the scan callback, the handler and the
 * timer.
 */
package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final /*package*/class ScanWorker
{
    // デバッグコードON/OFF(Android Studioでのビルドではfalseにしておくこと) ##########
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean ERROR_LOG = true;

    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = ScanWorker.class.getSimpleName() + ".";

    // ##########################################################################
    // 仕様対応フラグ
    // LEスキャン回復対策
    // 一定時間ビーコンがスキャンされなければ、一旦LEスキャンを切って、少し待ってから再度LEスキャンを開始する
    private static final boolean NEED_LESCAN_RECOVERY = SdkConfig.NEED_LESCAN_RECOVERY;
    /**
     * Watchdog message: parseScannedRecord pushes it back on every matched beacon, so it only
     * fires when no matched beacon arrives within the LE scan callback timeout. Handling it
     * restarts the LE scan.
     */
    private static final int MSG_LESCAN_RESTART = 1010;
    /**
     * Restart request queued by a sweep that finds stale beacons, or by startScan while scanning;
     * handling it also drops any pending MSG_LESCAN_RESTART.
     */
    private static final int MSG_LESCAN_RESTART_IN_SWEEP = 1011;
    /**
     * True from the moment leScanRestart stops the LE scan until the delayed restart runs or a
     * fresh startScanInternal clears it; further restart requests are ignored meanwhile.
     */
    private volatile boolean mInRestartDelay = false; // 同時にLESCAN再開が走らないようにする

    // ##########################################################################
    // 定数

    /**
     * キャッシュの有効期限(ms)
     */
    private static final long BEACON_EXPIRED_TIME = SdkConfig.BEACON_EXPIRED_TIME;

    /**
     * Proximityあり/なしの判定用(ms)
     * これより長い時間ビーコンが更新されない場合、履歴をクリアする
     */
    private static final long BEACON_PROXIMITY_TIMEOUT = SdkConfig.BEACON_PROXIMITY_TIMEOUT;

    /**
     * スイープ間隔(ms)
     */
    private static final long BEACON_SWEEP_INTERVAL = SdkConfig.BEACON_SWEEP_INTERVAL;  // 1sec

    /**
     * Default for mAutoStopTimeout, the span each startScan call adds to the current time to form
     * the auto-stop deadline.
     */
    private static final long LESCAN_AUTOSTOP_TIMEOUT = SdkConfig.LESCAN_AUTOSTOP_TIMEOUT; // 30分

    // ##########################################################################
    // Mesasges

    private static final int MSG_SWEEP = 1002;
    private static final int MSG_SCREEN_ON = 1003;
    private static final int MSG_BLUETOOTH_DISABLED = 1004;
    private static final int MSG_AUTOSTOP = 1005;

    // ##########################################################################
    // メンバ変数

    private final Context mContext;
    private final BluetoothAdapterWrapper mWrapper;
    private final PowerManager mPowerManager;

    private final Handler mHandler;
    private final IScanCallback mCallback;

    private final ScanFilter mFilter = new ScanFilter();
    private final BeaconPool mBeaconPool = new BeaconPool();

    /**
     * True only between a successful startLeScan in startScanInternal and the next
     * stopScanInternal.
     */
    private boolean mScanning;
    private long mAutoStopTimeout = LESCAN_AUTOSTOP_TIMEOUT;

    /**
     * Absolute elapsed-realtime deadline; autostop and the countdown in onLeScan compare against
     * it.
     */
    private long mAutoStopTime;
    private BeaconExpireTask mExpireTask;

    private HandsetEventReceiver mHandsetEventReceiver;

    // ##########################################################################
    // 初期化

    ScanWorker(Context vContext, IScanCallback vCallback, Handler vHandler)
    {
        // Checked only when Java assertions are enabled.
        assert (vContext != null);

        mContext = vContext;
        mWrapper = new BluetoothAdapterWrapper(vContext);
        if (mWrapper == null) {
            throw new RuntimeException("BluetoothAdapter not available.");
        }

        mPowerManager = (PowerManager) vContext.getSystemService(Context.POWER_SERVICE);

        mCallback = vCallback;
        // Built on the looper of the supplied handler, so every MSG_ case below runs serially on
        // that thread.
        mHandler = new BeaconHandler(vHandler.getLooper());
    }

    // ##########################################################################
    // スキャン開始/終了
    int startScan(BeaconId vBeaconId)
    {
        // ///////////////////////////////////////////////////////////////////
        // スキャン開始時刻の更新
        mAutoStopTime = SdkConfig.elapsedRealtime() + mAutoStopTimeout;

        // ///////////////////////////////////////////////////////////////////
        // BLEスキャンの開始
        if (!mScanning) {
            // The deadline was already extended above, even when the scan is running. For example,
            // with a 30-minute timeout, a call at minute 10 moves the stop time to minute 40, and
            // the pending MSG_AUTOSTOP re-posts itself for the remainder.
            if (!this.startScanInternal()) {
                // If the start fails, nothing is added to the filter, and the result reports
                // Bluetooth off when the adapter is disabled, else a generic error.
                return !mWrapper.isEnabled() ? BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF
                        : BeaconLocationManager.Error.ERROR_OTHER;
            }
        } else if (NEED_LESCAN_RECOVERY) {
            // A registration made while scanning requests an LE scan restart; hasMessages keeps at
            // most one request queued.
            if (!mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
                mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
            }
        }

        // ///////////////////////////////////////////////////////////////////
        // フィルタへの登録
        mFilter.add(vBeaconId);
        // Zero signals success, and the ID is now in the filter.
        return 0;
    }

    boolean stopScan(BeaconId vBeaconId)
    {
        // The LE scan is stopped only once no registrations remain; the result tells the caller
        // whether scanning continues.
        mFilter.remove(vBeaconId);
        if (mFilter.isEmpty()) {
            stopScanInternal();
        }

        return mScanning;
    }

    // ##########################################################################
    // LEスキャンの開始/停止

    private synchronized boolean startScanInternal()
    {
        // Repeated starts are no-ops while a scan runs.
        if (mScanning) {
            return true;
        }

        if (!mWrapper.isEnabled()) {
            Log.w(LOG_TAG, "startLeScan - BT device not enabled.");
            return false;
        }

        try {

            // The receiver is registered before the scan starts, so Bluetooth-off and screen-on
            // events are seen. The finally block unregisters it again on every path that leaves
            // mScanning false, whether by a false return or by an exception.
            this.startHandsetEventReceiver();

            // ///////////////////////////////////////////////////////////////////
            // 自動停止対策のストップ時刻設定

            mHandler.removeMessages(MSG_AUTOSTOP);
            // Removing first keeps a single auto-stop message pending; autostop re-posts it if the
            // deadline has since moved.
            mHandler.sendEmptyMessageDelayed(MSG_AUTOSTOP, mAutoStopTimeout);

            // ///////////////////////////////////////////////////////////////////
            // BLEスキャンの開始

            if (!mWrapper.startLeScan(mLeScanCallback)) {
                Log.w(LOG_TAG, "startScanInternal - failed.");
                return false;
            }

            mScanning = true;

            // ///////////////////////////////////////////////////////////////////
            // LESCAN_RECOVERY
            if (NEED_LESCAN_RECOVERY && mInRestartDelay) {
                // Clearing the flag makes the delayed restart Runnable from leScanRestart do
                // nothing, so a fresh start is not followed by a second startLeScan.
                mInRestartDelay = false;
                mHandler.removeMessages(MSG_LESCAN_RESTART);
            }

            return true;

        } catch (Exception e) {
            Log.e(LOG_TAG, "startScanInternal - caught " + e, e);
        } finally {
            if (!mScanning) {
                stopHandsetEventReceiver();
            }
        }

        // Reached only after an exception inside the try block.
        return mScanning;
    }

    private synchronized void stopScanInternal()
    {
        if (!mScanning) {
            return;
        }

        try {
            mWrapper.stopLeScan(mLeScanCallback);
            mScanning = false;
            // No automatic stop stays pending for a scan that has already stopped.
            mHandler.removeMessages(MSG_AUTOSTOP);

            if (mExpireTask != null) {
                mExpireTask.stop();
                mExpireTask = null;
            }
            // Locks the same monitor that BeaconPool's synchronized methods use. Clearing the pool
            // keeps beacons from this scan from being reported after the next start.
            synchronized (mBeaconPool) {
                mBeaconPool.clear();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopScanInternal - caught " + e, e);
        } finally {
            // Runs even if stopping the LE scan throws, so the receiver never outlives the scan.
            stopHandsetEventReceiver();
        }
    }

    // ##########################################################################

    private void startHandsetEventReceiver()
    {
        // Drops any earlier receiver, so at most one is registered at a time.
        if (mHandsetEventReceiver != null) {
            this.stopHandsetEventReceiver();
        }

        try {

            mHandsetEventReceiver = new HandsetEventReceiver();
            // Registered on the application context, which is also used to unregister it in
            // stopHandsetEventReceiver.
            mContext.getApplicationContext().registerReceiver(mHandsetEventReceiver,
                    mHandsetEventReceiver.getIntentFilter()
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "startHandsetEventReceiver(): " + e, e);
        }
    }

    private void stopHandsetEventReceiver()
    {
        if (mHandsetEventReceiver == null) {
            return;
        }

        try {
            mContext.getApplicationContext().unregisterReceiver(mHandsetEventReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_NAME + "stopHandsetEventReceiver(): " + e, e);
        } finally {
            // Cleared even when unregistering throws, so the next start registers a new receiver.
            mHandsetEventReceiver = null;
        }
    }

    // ##########################################################################
    // 自動LEスキャン終了のチェック

    private static final int AUTOSTOP_CHECK_INTERVAL_COUNT = 64;

    /**
     * The deadline is compared only once every 64 callbacks, not on each advertisement.
     */
    private int mAutoStopCheckCountdown = AUTOSTOP_CHECK_INTERVAL_COUNT;

    // ##########################################################################
    // LEスキャン・コールバック

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice vDevice, final int vRssi,
                        final byte[] vScanRecord)
                {
                    // Runs before the mScanning check. Once the stop time has passed,
                    // mAutoStopCheckCountdown is not reset. Every later callback then posts
                    // MSG_AUTOSTOP until scanning stops.
                    if (--mAutoStopCheckCountdown <= 0) {
                        if (mAutoStopTime < SdkConfig.elapsedRealtime()) {
                            Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
                            mHandler.sendEmptyMessage(MSG_AUTOSTOP);
                            return;
                        }
                        mAutoStopCheckCountdown = AUTOSTOP_CHECK_INTERVAL_COUNT;
                    }

                    // Backward compatible null checking for ScanRecord
                    if (!mScanning || vScanRecord == null) {
                        return;
                    }
                    // Passing true keeps the scan record array without copying it.
                    ScannedRecordInfo record = new ScannedRecordInfo(
                            vDevice, vRssi, vScanRecord, true
                    );
                    parseScannedRecord(record);
                }
            };

    // ##########################################################################
    // コールバック引数

    private class ScannedRecordInfo
    {
        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        ScannedRecordInfo(BluetoothDevice vDevice, int vRssi, byte[] vScanRecord, boolean
                vImmediate)
        {
            this.device = vDevice;
            this.rssi = vRssi;
            // The false path copies the record into a new array.
            if (vImmediate) {
                this.scanRecord = vScanRecord;
            } else {
                this.scanRecord = new byte[vScanRecord.length];
                System.arraycopy(vScanRecord, 0, scanRecord, 0, vScanRecord.length);
            }
        }
    }

    //
    // BLE機器のスキャン結果の解析
    //
    private void parseScannedRecord(ScannedRecordInfo vRecord)
    {
        // Checked again because stopScanInternal may have run since the callback's own check.
        if (!mScanning) {
            return;
        }

        // Beaconのパース
        ParsedBeaconData beaconData = ParsedBeaconData.parse(vRecord.device, vRecord.rssi,
                vRecord.scanRecord);
        // Advertisements that fail to parse or do not match the filter neither reset the watchdog
        // nor reach the pool or the callback.
        if (beaconData != null && mFilter.matches(beaconData)) {

            // LESCAN_RECOVERY
            if (NEED_LESCAN_RECOVERY) {
                // Removing and re-posting pushes the watchdog back by the full timeout on each
                // matched beacon.
                mHandler.removeMessages(MSG_LESCAN_RESTART);

                mHandler.sendEmptyMessageDelayed(
                        MSG_LESCAN_RESTART,
                        SdkConfig.getLeScanCallbackTimeout()
                );
            }

            // ///////////////////////////////////////////////////////
            mBeaconPool.add(beaconData);
            // The beacon is already cached at this point, even when no callback is set.
            if (mCallback != null) {
                mCallback.update(beaconData);
            }

            // ///////////////////////////////////////////////////////
            // タイマーのON/OFF
            this.switchTimer();
        }
    }

    // ##########################################################################
    // 回避 - LEスキャン再開

    private void leScanRestart()
    {
        // Locks this, as startScanInternal and stopScanInternal do, so a restart cannot interleave
        // with a start or a stop.
        synchronized (this) {
            if (!mScanning || mWrapper == null) {
                return;
            }

            // 再開動作を始終実行しないようにする
            if (mInRestartDelay) {
                // A restart is already pending, so this request is dropped.
                return;
            }
            mInRestartDelay = true;   // LESCAN再開中は、再開指示を送らないようにする

            // The watchdog is cancelled because this restart will post a new one.
            mHandler.removeMessages(MSG_LESCAN_RESTART);

            // いったん止める
            mWrapper.stopLeScan(mLeScanCallback);

            // 再開のディレイ
            final long scanTimeout = SdkConfig.getLeScanCallbackTimeout();
            final long restartDelay = SdkConfig.getLeScanRestartDelay();
            // A delay of zero or more restarts through the handler after that delay; a negative
            // delay restarts at once in the else branch.
            if (0L <= restartDelay) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run()
                    {
                        synchronized (ScanWorker.this) {
                            // 再開動作を抜ける
                            // startScanInternal等で既に解除されている場合がある
                            if (mInRestartDelay) {
                                // The flag is checked and cleared under the lock. If
                                // startScanInternal has already cleared it, this Runnable does
                                // nothing.
                                mInRestartDelay = false;

                                if (mScanning && mWrapper != null) {
                                    // After the restart, the watchdog is armed again. If still no
                                    // matched beacon arrives within scanTimeout, another restart
                                    // follows, and this repeats until beacons come back.
                                    mWrapper.startLeScan(mLeScanCallback);
                                    // 回復失敗の確認ポーリング
                                    mHandler.sendEmptyMessageDelayed(
                                            MSG_LESCAN_RESTART,
                                            scanTimeout
                                    );
                                }
                            }
                        }
                    }
                }, restartDelay);
            } else {
                mInRestartDelay = false;
                mWrapper.startLeScan(mLeScanCallback);
                // 回復失敗の確認ポーリング
                mHandler.sendEmptyMessageDelayed(
                        MSG_LESCAN_RESTART,
                        scanTimeout
                );
            }
        }
    }

    // ##########################################################################
    // Bluetooth Wapper

    /*
     * LEスキャン開始時刻の記録とMOCKへの切り替え
     */
    private class BluetoothAdapterWrapper
    {
        /**
         * Read once at construction. Each call then fetches the mock adapter and falls back to the
         * real adapter when none is returned.
         */
        private final boolean mUSE_MOCK;

        private final BluetoothAdapter mAdapter;
        /**
         * Stays -1 until the first startLeScan, and getElapsedFromLastLeScan then returns -1.
         */
        private volatile long mLastStartLeScanTime = -1L;

        BluetoothAdapterWrapper(Context vContext)
        {
            mUSE_MOCK = DebugUtils.isUseMock();
            if (mUSE_MOCK) {
                Log.i(LOG_TAG, LOG_NAME + "::::: USE_MOCK :::::");
            }

            final BluetoothManager btManager = (BluetoothManager) vContext.getSystemService(Context
                    .BLUETOOTH_SERVICE);
            if (btManager == null) {
                throw new RuntimeException("Bluetooth not available.");
            }
            mAdapter = btManager.getAdapter();
        }

        public boolean isEnabled()
        {
            if (mUSE_MOCK) {
                // MOCK用
                IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
                if (mock != null) {
                    return mock.isEnabled();
                }
            }
            return mAdapter.isEnabled();
        }

        public boolean startLeScan(BluetoothAdapter.LeScanCallback callback)
        {
            // Recorded before the start is attempted, so a failed start or a mock start also
            // resets it.
            mLastStartLeScanTime = SdkConfig.elapsedRealtime();

            if (mUSE_MOCK) {
                // MOCK用
                IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
                if (mock != null) {
                    return mock.startLeScan(callback);
                }
            }

            return mAdapter.startLeScan(callback);
        }

        public void stopLeScan(BluetoothAdapter.LeScanCallback callback)
        {
            if (mUSE_MOCK) {
                // MOCK用
                IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
                if (mock != null) {
                    mock.stopLeScan(callback);
                    return;
                }
            }

            mAdapter.stopLeScan(callback);
        }

        public long getElapsedFromLastLeScan()
        {
            // For example, a start at 1000 ms and a current time of 6000 ms give 5000 ms.
            return (mLastStartLeScanTime < 0) ?
                    -1L : (SdkConfig.elapsedRealtime() - mLastStartLeScanTime);
        }
    }

    // ##########################################################################
    // ハンドセットのイベントのフック

    private class HandsetEventReceiver extends BroadcastReceiver
    {
        public IntentFilter getIntentFilter()
        {
            // Only Bluetooth state changes and screen on/off reach onReceive.
            IntentFilter ret = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            ret.addAction(Intent.ACTION_SCREEN_ON);
            ret.addAction(Intent.ACTION_SCREEN_OFF);
            return ret;
        }

        @Override
        public void onReceive(Context vContext, Intent vIntent)
        {
            String action = vIntent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the extra is missing, MIN_VALUE matches no case and the broadcast is ignored.
                final int currentState = vIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        Integer.MIN_VALUE);

                switch (currentState) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth ON
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        // Bluetooth ON 中
                        break;

                    // Falls through, so both OFF and TURNING_OFF post MSG_BLUETOOTH_DISABLED; the
                    // receiver does no scan work itself.
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth OFF
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Bluetooth OFF 中
                        mHandler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
                        break;

                    case BluetoothAdapter.STATE_CONNECTING:
                    case BluetoothAdapter.STATE_CONNECTED:
                    case BluetoothAdapter.STATE_DISCONNECTING:
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        break;
                }
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Posted to the handler so that screenTurnedOn runs on the handler thread.
                mHandler.sendEmptyMessage(MSG_SCREEN_ON);
                return;
            }

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 画面OFF時は何もしない
            }
        }
    }

    // ##########################################################################
    // Handlerインターフェース

    private class BeaconHandler extends Handler
    {
        public BeaconHandler(Looper vLooper)
        {
            super(vLooper);
        }

        @Override
        public void handleMessage(Message vMessage)
        {
            try {
                // Each message type returns after its handler. Exceptions are caught and logged,
                // so one failure does not reach the looper.
                if (vMessage.what == MSG_SWEEP) {
                    sweepBeacons();
                    return;
                }

                if (vMessage.what == MSG_BLUETOOTH_DISABLED) {
                    bluetoothDisabled();
                    return;
                }

                if (vMessage.what == MSG_SCREEN_ON) {
                    screenTurnedOn();
                    return;
                }

                if (vMessage.what == MSG_AUTOSTOP) {
                    autostop();
                    return;
                }

                // LESCAN_RECOVERY
                if (NEED_LESCAN_RECOVERY) {
                    // With recovery enabled, both restart messages lead to leScanRestart, and
                    // unknown codes return. With recovery disabled, any other code is ignored.
                    switch (vMessage.what) {
                        case MSG_LESCAN_RESTART:
                            break;

                        case MSG_LESCAN_RESTART_IN_SWEEP:
                            // Drops the pending watchdog so the same stall does not trigger a
                            // second restart.
                            this.removeMessages(MSG_LESCAN_RESTART);
                            break;

                        default: {
                            return;
                        }
                    }

                    leScanRestart();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "handler caught " + e, e);
            }
        }

        private void autostop()
        {
            // For example, a deadline at 100000 ms and a current time of 80000 ms give dt = 20000,
            // so the check is re-posted 20 s later; a dt of zero or less stops the scan.
            long dt = mAutoStopTime - SdkConfig.elapsedRealtime();
            if (dt <= 0) {
                Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
                if (mCallback != null) {
                    // The error callback is made before the scan is stopped.
                    mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_TIMEOUT);
                }
                stopScanInternal();
            } else {
                this.sendEmptyMessageDelayed(MSG_AUTOSTOP, dt);
            }
        }

        private void sweepBeacons()
        {
            // 期限切れのキャッシュを削除
            mBeaconPool.sweep(SdkConfig.elapsedRealtime());

            // The callback is told after expired entries are removed.
            if (mCallback != null) {
                mCallback.sweep();
            }

            // キャッシュが空になった場合は、タイマーを停止
            if (mBeaconPool.isEmpty()) {
                // An empty pool cancels the timer; parseScannedRecord calls switchTimer again when
                // a new beacon arrives.
                switchTimer();
            }
        }

        private void bluetoothDisabled()
        {
            // Reports the error and stops only if a scan is running.
            if (mScanning) {
                mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
                stopScanInternal();
            }
        }

        private void screenTurnedOn()
        {
            // Checked again because the screen may have turned off before this message was
            // handled.
            final boolean screenOn = mPowerManager.isScreenOn();
            if (!screenOn) {
                return;
            }

            if (!mScanning) {
                return;
            }

            mCallback.notifyOnDisplay();
        }
    }

    private synchronized void switchTimer()
    {
        // After each call, a timer exists exactly when the pool is non-empty.
        if (!mBeaconPool.isEmpty()) {
            if (mExpireTask == null) {
                // A new task is created each time because a cancelled Timer and its TimerTask
                // cannot be scheduled again.
                mExpireTask = new BeaconExpireTask();
                mExpireTask.start();
            }
        } else if (mExpireTask != null) {
            mExpireTask.stop();
            mExpireTask = null;
        }
    }

    // ##########################################################################

    private class BeaconExpireTask extends TimerTask
    {
        private Timer mTimer;

        public void start()
        {
            // A daemon thread, so the timer does not keep the process alive.
            mTimer = new Timer("BeaconExpiredTimer" + this.hashCode(), true);
            // The first sweep comes one interval after start.
            mTimer.scheduleAtFixedRate(this, BEACON_SWEEP_INTERVAL, BEACON_SWEEP_INTERVAL);
        }

        public void stop()
        {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
        }

        /**
         * Runs on the Timer thread and only posts MSG_SWEEP, so the sweep itself runs on the
         * handler's looper.
         */
        @Override
        public void run()
        {
            // Handlerに処理を委譲
            mHandler.sendEmptyMessage(MSG_SWEEP);
        }
    }

    // ##########################################################################
    // キャッシュ

    private class BeaconPool extends HashMap<UUID, ArrayList<ParsedBeaconData>>
    {
        synchronized void add(ParsedBeaconData vParsedData)
        {
            final UUID uuid = vParsedData.mProximityUuid;
            ArrayList<ParsedBeaconData> list = this.get(uuid);
            if (list == null) {
                list = new ArrayList<ParsedBeaconData>();
                list.add(vParsedData);
                put(uuid, list);
                return;
            }

            // Whether an entry already exists is decided by ParsedBeaconData.equals.
            int i = list.indexOf(vParsedData);
            if (i < 0) {
                list.add(vParsedData);
                return;
            }

            ParsedBeaconData data = list.get(i);
            // The cached entry is updated in place rather than replaced.
            data.update(vParsedData);
        }

        /*
         * SWEEP
         */
        synchronized void sweep(final long vCurrentTime)
        {
            // Stays -1 unless recovery is on, a scan is running, and the last LE scan start is at
            // least the sweep timeout ago; while it is -1, no restart is requested.
            long leRestartTimeoutElapsed = -1L; // この時間以上経って継続していたら、再開を促す
            boolean leScanRestartReserved = false;
            if (NEED_LESCAN_RECOVERY && mScanning && mWrapper != null) {
                final long timeout = SdkConfig.getLeScanCallbackTimeoutInSweep();
                // getElapsedFromLastLeScan returns -1 before any start, which is below any
                // non-negative timeout.
                if (timeout <= mWrapper.getElapsedFromLastLeScan()) {
                    leRestartTimeoutElapsed = timeout;
                }
            }

            ArrayList<UUID> emptyList = null;
            for (UUID key : this.keySet()) {
                ArrayList<ParsedBeaconData> list = this.get(key);
                if (list == null) {
                    continue;
                }

                Iterator<ParsedBeaconData> it = list.iterator();
                while (it.hasNext()) {
                    final ParsedBeaconData parsedData = it.next();
                    final long dt = vCurrentTime - parsedData.getScanTime();

                    // Entries older than BEACON_EXPIRED_TIME are removed; younger ones older than
                    // BEACON_PROXIMITY_TIMEOUT keep their place but have their history cleared.
                    if (BEACON_EXPIRED_TIME < dt) {
                        it.remove();
                    } else if (BEACON_PROXIMITY_TIMEOUT < dt) {
                        parsedData.clearHistory();
                    }

                    // LESCAN_RECOVERY
                    // ビーコンが一定時間以上更新されていなければ、再開指示を出す。
                    if (NEED_LESCAN_RECOVERY && !leScanRestartReserved && 0L <=
                            leRestartTimeoutElapsed && leRestartTimeoutElapsed < dt) {

                        // At most one restart is queued per sweep. The age test uses each entry
                        // seen, including entries removed just above.
                        if (!mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
                            leScanRestartReserved = true;
                            mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
                        }
                    }
                }

                // Empty UUIDs are collected here and removed after the loop, because removing keys
                // while iterating keySet would throw ConcurrentModificationException.
                if (list.isEmpty()) {
                    if (emptyList == null) {
                        emptyList = new ArrayList<UUID>();
                    }
                    emptyList.add(key);
                }
            }

            if (emptyList != null) {
                for (UUID key : emptyList) {
                    this.remove(key);
                }
            }
        }

        /*
         * 該当するビーコンがあるか
         */
        synchronized boolean hasBeacon(BeaconId vBeaconId)
        {
            // A null ID asks whether any beacon at all is cached.
            if (vBeaconId == null) {
                return !isEmpty();
            }

            ArrayList<ParsedBeaconData> list = this.get(vBeaconId.mProximityUuid);
            if (list != null) {
                for (ParsedBeaconData data : list) {
                    if (vBeaconId.covers(data)) {
                        return true;
                    }
                }
            }
            return false;
        }

        synchronized ArrayList<Beacon> getBeacons(BeaconId vBeaconId)
        {
            ArrayList<Beacon> ret = new ArrayList<Beacon>();
            // Unlike hasBeacon, a null ID returns an empty list.
            if (vBeaconId == null) {
                return ret;
            }
            ArrayList<ParsedBeaconData> list = this.get(vBeaconId.mProximityUuid);
            if (list != null) {
                for (ParsedBeaconData data : list) {
                    if (vBeaconId.covers(data)) {
                        // Callers receive new Beacon objects rather than the pooled entries.
                        ret.add(new Beacon(data));
                    }
                }
            }
            return ret;
        }
    }

    boolean hasBeacon(BeaconId vBeaconId)
    {
        // Locks on the pool through its synchronized method.
        return mBeaconPool.hasBeacon(vBeaconId);
    }

    ArrayList<Beacon> getBeacons(BeaconId vBeaconId)
    {
        return mBeaconPool.getBeacons(vBeaconId);
    }
}
