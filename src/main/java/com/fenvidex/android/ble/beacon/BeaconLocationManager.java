package com.fenvidex.android.ble.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvidex.android.ble.beacon.BeaconRegion.RegionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <div lang="en">
 * Provides methods used to start monitoring and receive beacons in a particular region.
 */
public final class BeaconLocationManager
{
	private final static boolean DEBUG = false;

	private static final boolean ERROR_LOG = true;

	private final static boolean VERBOSE = false;

	private final static String LOG_TAG = "BeaconSdk";

	private final static String sLOG_NAME = BeaconLocationManager.class.getSimpleName() + ".-.";

	private static int sId = 0;

	/**
	 * Numbers instances in creation order for log names.
	 */
	private final int mId = ++sId;

	@SuppressWarnings("unused")
	private final String LOG_NAME = BeaconLocationManager.class.getSimpleName() + "." + mId + ".";

	/**
	 * <div lang="en">
	 * Monitoring Request state timeout is millisecond
	 *
	 * A request state is erased from tracing list After timeout is elapsed since a start time.
	 */
	private final static long REGION_REQUEST_STATE_TIMEOUT = SdkConfig.REGION_REQUEST_STATE_TIMEOUT;

	/**
	 * <div lang="en">
	 * Monitoring region state timeout is millisecond
	 *
	 * A monitoring region is erased from tracing list If a beacon to match with a filter is not
	 * detected for timeout period.</div>
	 */
	private final static long MONITORING_EXPIRATION_TIMEOUT = SdkConfig.MONITORING_EXPIRATION_TIMEOUT;

	private final String mString = super.toString() + "[" + mId + "]";

	private final Agent mAgent;

	private BeaconLocationListener mListener;

	private static volatile Agent sAgent;

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * <div lang="en">
	 * detailed error informations for location manager.
	 */
	public static class Error
	{
		/**
		 * <div lang="en">
		 * Other error that is not Bluetooth LE Off and TIMEOUT.
		 */
		public static final int ERROR_OTHER = -1;
		/**
		 * <div lang="en">
		 * Bluetooth LE is Off.
		 */
		public static final int ERROR_BLUETOOTH_OFF = -2;

		/**
		 * <div lang="en">
		 * A beacon filter or request state timed out.
		 */
		public static final int ERROR_TIMEOUT = -3;

		private final int mCode;

		Error(int aErrorId)
		{
			this.mCode = aErrorId;
		}

		/**
		 * <div lang="en">
		 * get Error code.
		 * @return Error code
		 */
		public int getErrorCode()
		{
			return mCode;
		}
	}

	public BeaconLocationManager(Context aContext)
	{
		super();

		// Construction fails with RuntimeException on devices without Bluetooth LE.
		if (!isBluetoothLeAvailable(aContext)) {
			throw new RuntimeException("Bluetooth LE not available");
		}
		// The application context is kept because the shared Agent outlives any one caller.
		mAgent = getAgent(aContext.getApplicationContext());
	}

	/**
	 * <div lang="en">
	 * Test whether Bluetooth is available.
	 * @param aContext context of application.
	 * @return true if available
	 */
	public static boolean isRegionMonitoringAvailable(Context aContext)
	{
		return isBluetoothLeAvailable(aContext);
	}

	/**
	 * <div lang="en">
	 * Test whether Bluetooth is available.
	 * @param aContext context of application.
	 * @return true if available
	 */
	public static boolean isRangingAvailable(Context aContext)
	{
		return isBluetoothLeAvailable(aContext);
	}

	private static boolean isBluetoothLeAvailable(Context aContext)
	{
		return aContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * <div lang="en">
	 * Asigns the delegate that receives the beacon monitoring event messages.
	 * @param listener object to notify at load time.
	 */
	public void setListener(BeaconLocationListener listener)
	{
		mListener = listener;
		// A non-null listener adds this manager to the callback list and null removes it. The
		// change is posted, so messages already queued still see the old list.
		mAgent.modifyManagers(this, (listener != null));
	}

	/**
	 * <div lang="en">
	 * Starts monitoring the specified region.
	 *
	 * If you starts the monitoring in an area where start the monitoring in an overlap areas
	 * within the region for discrimination only by major seems to be the same area you are
	 * currently monitored, the information for the monitoring of the area will update.
	 * In addition, it will stop monitoring to the other region.
	 *</div>
	 * @param region specified region
	 */
	public void startMonitoringForRegion(BeaconRegion region)
	{
		// Stored as a copy, so later changes to the caller's region do not alter what is
		// monitored.
		BeaconRegion r = (BeaconRegion) region.clone();
		mAgent.startMonitor(r);
	}

	/**
	 * <div lang="en">
	 * Stops monitoring the specified region.
	 * @param region specified region
	 */
	public void stopMonitoringForRegion(BeaconRegion region)
	{
		mAgent.stopMonitor(region);
	}

	/**
	 * <div lang="en">
	 * Starts ranging beacons in the specified region.
	 *
	 * After you start ranging a region, your delegate object’s {@code BeaconLocationListener.notifyRangeBeaconsInRegion(BeaconLocationManager, ArrayList, BeaconRegion)}
	 * method is periodically called with the beacons that match the specified region.
	 *
	 * And should not be executed many times in different beacons filters.
	 *
	 * @param region specified region
	 */
	public void startRangingBeaconsInRegion(BeaconRegion region)
	{
		BeaconRegion r = (BeaconRegion) region.clone();
		mAgent.startRange(this, r);
	}

	/**
	 * <div lang="en">
	 * Stops ranging beacons in the specified region.
	 * @param region specified region
	 */
	public void stopRangingBeaconsInRegion(BeaconRegion region)
	{
		mAgent.stopRange(this, region);
	}

	/**
	 * <div lang="en">
	 * Asks the manager to tell you the present state of a region.
	 * @param region specified region
	 */
	public void requestStateForRegion(BeaconRegion region)
	{
		// The manager is passed only for logging. The answer goes to every registered manager.
		mAgent.requestState(this, (BeaconRegion)region.clone());
	}

	/**
	 * <div lang="en">
	 * Gets currently monitored regions.
	 * @return a set including regions currently monitored.
	 */
	public Set<BeaconRegion> getMonitoredRegions()
	{
		// Monitored regions are shared by all managers, unlike ranged regions, which are per
		// manager.
		return mAgent.getMonitoredRegions();
	}

	/**
	 * <div lang="en">
	 * Gets currently ranged regions by this manager.
	 * @return a set including regions currently ranged.
	 */
	public Set<BeaconRegion> getRangedRegions()
	{
		return mAgent.getRangedRegions(this);
	}

	/**
	 * One Agent serves every manager in the process. Only the first caller's context is used to
	 * build it.
	 */
	private static synchronized Agent getAgent(Context aContext)
	{
		if (sAgent == null) {
			sAgent = new Agent(aContext);
		}
		return sAgent;
	}

	private static final class Agent
	{
		private final static String LOG_NAME = Agent.class.getSimpleName() + ".";

		private final static int REQ_START_MON = 1;

		private static final int REQ_STOP_MON = 3;

		private final static int REQ_START_RNG = 4;

		private final static int REQ_STOP_RNG = 5;

		private final static int REQ_GET_STATE = 6;

		private final static int REQ_CHECK_STATE = 7;

		private final static int RES_UPDATE = 9;

		private final static int RES_SWEEP = 10;

		private final static int RES_ON_DISPLAY = 13;

		private final static int RES_ERROR = 14;

		private final static int REQ_MGR_LIST = 15;

		private final static long TIMEOUT_CREATE_HANDLER = 500L;

		private final ScanWorker mWorker;

		private final AgentHandler mHandler;

		/** Held weakly, so a manager that the app drops can still be finalized. */
		private final Set<BeaconLocationManager> mMonitoringMgrs =
				Collections.newSetFromMap(new WeakHashMap<BeaconLocationManager, Boolean>());

		/**
		 * <div lang="en">
		 * Monitored Region info
		 */
		private static class MonitorInfo extends BeaconId
		{
			private static final int CALLBACK_MON_DETERMINED = 2;

			private static final int CALLBACK_MON_ENTERED = 3;

			private static final int CALLBACK_MON_EXITED = 4;

			/**
			 * <div lang="en">
			 * The last state of the monitoing area
			 */
			BeaconRegion.RegionState mRegionState = BeaconRegion.RegionState.Unknown;

			final BeaconRegion mRegion;

			private long mExpirationTime;

			int mReservedCallback;

			public MonitorInfo(BeaconRegion region)
			{
				super(region.getUuid(), region.getMajor(), region.getMinor());

				mReservedCallback = 0;
				mRegion = region;
				// A new entry first expires after the 3 s request-state timeout, not the 10 s
				// monitoring timeout.
				mExpirationTime = SdkConfig.elapsedRealtime() + REGION_REQUEST_STATE_TIMEOUT;
			}

			@Override
			public String toString()
			{
				return super.toString();
			}

			/**
			 * <div lang="en">
			 * Update the State of Monitoring beacon info
			 *
			 * @param beaconData Beacon data forming a region
			 * @return true only if the state has been changed
			 */
			boolean update(ParsedBeaconData beaconData)
			{
				// This path only moves a region toward Inside. A region already Inside, or data
				// the filter does not cover, changes nothing, so EXITED can never come from here.
				if (mRegionState == RegionState.Inside || !covers(beaconData)) {
					return false;
				}

				// Entered is reported only for an Outside to Inside move with entry notification
				// on. Unknown to Inside, or entry notification off, reports only the determined
				// state.
				if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
					mReservedCallback = CALLBACK_MON_ENTERED;
				}
				else {
					mReservedCallback = CALLBACK_MON_DETERMINED;
				}
				mRegionState = RegionState.Inside;

				// Math.max only ever extends the deadline. Example: deadline 5000 and a scan at
				// 8000 give 8000 + 10000 = 18000.
				mExpirationTime = Math.max(mExpirationTime, beaconData.getScanTime() + MONITORING_EXPIRATION_TIMEOUT);

				return true;
			}

			/**
			 * <div lang="en">
			 * Update the State of Monitoring beacon info
			 *
			 * @param currentTime Elapsed real time in milliseconds
			 * @param hasBeacon True  : when the beacon matches the monitoring condition has been detected.
			 *                  False : if the beacon matches the monitoring condition is not detected.
			 * @return True if the state has changed.
			 */
			boolean refresh(long currentTime, boolean hasBeacon)
			{
				if (hasBeacon) {
					// A beacon seen now keeps the region alive for at least another 10 s from
					// currentTime.
					mExpirationTime = Math.max(mExpirationTime, currentTime + MONITORING_EXPIRATION_TIMEOUT);
					if (mRegionState == RegionState.Inside) {
						return false;
					}

					if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
						mReservedCallback = CALLBACK_MON_ENTERED;
					}
					else {
						mReservedCallback = CALLBACK_MON_DETERMINED;
					}
					mRegionState = RegionState.Inside;
				}
				else {
					// Without a beacon the state holds until currentTime reaches the deadline
					// (inclusive). Until then nothing changes and nothing is reported.
					if (!(mExpirationTime <= currentTime)) {
						return false;
					}

					if (mRegionState == RegionState.Outside) {
						return false;
					}

					// Inside to Outside with exit notification on gives EXITED. Unknown to Outside
					// gives only a determined-state callback.
					if (mRegionState == RegionState.Inside && mRegion.getNotifyOnExit()) {
						mReservedCallback = CALLBACK_MON_EXITED;
					}
					else {
						mReservedCallback = CALLBACK_MON_DETERMINED;
					}
					mRegionState = RegionState.Outside;
				}

				return true;
			}

			void resetReservedCallback()
			{
				mReservedCallback = 0;
			}
		}

		private class MonitorInfoPool
			extends HashMap<String, MonitorInfo>
		{
			private long mNextExpirationTime = Long.MAX_VALUE;

			synchronized MonitorInfo[] putMonitoredRegion(BeaconRegion region)
			{
				MonitorInfo info = new MonitorInfo(region);
				MonitorInfo old = put(region.getIdentifier(), info);
				// Pool keyed by region identifier. Returns {new}, or {new, replaced} when the
				// identifier was already monitored.
				return (old == null)
						? new MonitorInfo[] { info }
						: new MonitorInfo[] { info, old };
			}

			/**
			 * <div lang="en">
			 * Update monitroing info
			 *
			 * Called when beacons scanned at callback.
			 * This is executed synchronized.
			 */
			synchronized ArrayList<MonitorInfo> updateMonitoredRegion(ParsedBeaconData beaconData)
			{
				if (isEmpty()) {
					return null;
				}

				long currentTime = SdkConfig.elapsedRealtime();

				ArrayList<MonitorInfo> updatedList = null;
				long nextExpirationTime = Long.MAX_VALUE;
				for (MonitorInfo info: values()) {

					if (info.update(beaconData)) {
						if (updatedList == null) updatedList = new ArrayList<MonitorInfo>();

						updatedList.add(info);
					}

					// Tracks the earliest deadline still in the future. Long.MAX_VALUE means none
					// is pending, and the sweep then schedules nothing.
					if (currentTime < info.mExpirationTime && info.mExpirationTime < nextExpirationTime) {
						nextExpirationTime = info.mExpirationTime;
					}
				}

				mNextExpirationTime = nextExpirationTime;

				return updatedList;
			}

			/**
			 * <div lang="en">
			 * Refresh monitroing info
			 *
			 * This is executed synchronized.
			 */
			synchronized ArrayList<MonitorInfo> refresh(long currentTime)
			{
				if (isEmpty()) {
					return null;
				}

				ArrayList<MonitorInfo> updatedList = null;
				long nextExpirationTime = Long.MAX_VALUE;
				for (MonitorInfo info: values()) {

					boolean hasBeacon = mWorker.hasBeacon(info);
					if (info.refresh(currentTime, hasBeacon)) {

						if (updatedList == null) updatedList = new ArrayList<MonitorInfo>();
						updatedList.add(info);
					}

					if (currentTime < info.mExpirationTime && info.mExpirationTime < nextExpirationTime) {
						nextExpirationTime = info.mExpirationTime;
					}
				}
				mNextExpirationTime = nextExpirationTime;

				return updatedList;
			}
		}

		/**
		 * <div lang="en">
		 * to determin state of the region.
		 */
		private class ReqStateInfoPool
			extends ArrayList<MonitorInfo>
		{
			/**
			 * <div lang="en">
			 * Judges whether the beacon data has met the conditions.
			 *
			 * @param beaconData Beacon data for matching
			 * @return MonitorInfo list to match with newly detected beacon
			 */
			ArrayList<MonitorInfo> pickupInfos(ParsedBeaconData beaconData)
			{
				if (isEmpty()) {
					return null;
				}

				ArrayList<MonitorInfo> updatedList = null;

				for (MonitorInfo info: this) {
					if (info.update(beaconData)) {
					if (updatedList == null) updatedList = new ArrayList<MonitorInfo>();
						updatedList.add(info);
					}
				}

				if (updatedList != null)
				{
					// Matched entries are dropped so each state request is answered only once.
					removeAll(updatedList);
				}

				return updatedList;
			}
		}

		/**
		 * <div lang="en">
		 * Ranging beacon info
		 */
		private static class RangeInfo
			extends BeaconId
		{
			final BeaconLocationManager mMgr;

			final BeaconRegion mRegion;

			ArrayList<Beacon> mBeacons;

			RangeInfo(BeaconLocationManager mgr, BeaconRegion region)
			{
				super(region.getUuid(), region.getMajor(), region.getMinor());
				this.mRegion = region;
				this.mMgr = mgr;
			}
			@Override
			public String toString()
			{
				return super.toString();
			}
		}

		private class RangeInfoPoolInternal
			extends HashMap<String, RangeInfo>
		{
		};

		private class RangeInfoPool
			extends HashMap<BeaconLocationManager, RangeInfoPoolInternal>
		{
			synchronized RangeInfo removeRangedRegion(BeaconLocationManager mgr, String identifier)
			{
				RangeInfoPoolInternal list = get(mgr);
				if (list != null) {
					return list.remove(identifier);
				}
				return null;
			}

			/**
			 * Ranging is held per manager, then per region identifier. Returns {new} or {new,
			 * replaced}.
			 */
			synchronized RangeInfo[] putRangedRegion(BeaconLocationManager mgr, BeaconRegion region)
			{
				RangeInfo newInfo = new RangeInfo(mgr, region);

				RangeInfoPoolInternal list = get(mgr);
				RangeInfo oldInfo = null;
				if (list != null) {
					oldInfo = list.put(region.getIdentifier(), newInfo);
				}
				else {
					list = new RangeInfoPoolInternal();
					list.put(region.getIdentifier(), newInfo);

					put(mgr, list);
				}

				return (oldInfo == null)
						? new RangeInfo[] { newInfo}
						: new RangeInfo[] { newInfo, oldInfo};
			}

			synchronized ArrayList<RangeInfo> refresh(long currentTime)
			{
				if (isEmpty()) {
					return null;
				}

				ArrayList<RangeInfo> updatedList = null;
				for (RangeInfoPoolInternal list: values()) {
					for (RangeInfo info: list.values()) {
						ArrayList<Beacon> beacons = mWorker.getBeacons(info);
						ArrayList<Beacon> lastBeacons = info.mBeacons;
						// A region stays silent while its list stays empty. After beacons vanish,
						// one empty list is reported, then nothing until beacons return.
						if ((lastBeacons == null || lastBeacons.isEmpty()) && beacons.isEmpty()) {
							continue;
						}

						// Lists are sorted by accuracy before being stored and passed to the
						// listener.
						Beacon.sortByAccuracy(beacons);
						info.mBeacons = beacons;

						if (updatedList == null) updatedList = new ArrayList<RangeInfo>();
						updatedList.add(info);
					}
				}

				return updatedList;
			}

			boolean containsInfo(RangeInfo info)
			{
				if (info == null) return false;
				RangeInfoPoolInternal map = get(info.mMgr);
				// Matches by manager and identifier only, not by instance, so an entry replaced
				// under the same identifier still counts as present.
				return (map != null && map.containsKey(info.mRegion.getIdentifier()));
			}
		}

		/**
		 * <div lang="en">
		 * Manager class of monitoring and ranging.
		 *
		 * New instance is created when there is at least one usage of "BeaconLocationManager".
		 */
		Agent(Context aContext)
		{
			// If the looper thread does not report its looper within 500 ms, all agent work and
			// listener callbacks run on the main thread.
			Looper looper = LooperThread.createLooper(TIMEOUT_CREATE_HANDLER);
			if (looper == null) {
				looper = Looper.getMainLooper();
			}

			mHandler = new AgentHandler(looper);
			mWorker = new ScanWorker(aContext, new BeaconScanCallback(), mHandler);
		}

		boolean isOnHandler()
		{
			// True only on the looper thread that handles agent messages.
			return Thread.currentThread().equals(mHandler.getLooper().getThread());
		}

		/** the info pool of monitroing and ranging. */
		private final MonitorInfoPool mMonitorInfos = new MonitorInfoPool();
		private final ReqStateInfoPool mReqStateInfos = new ReqStateInfoPool();
		private final RangeInfoPool mRangeInfos = new RangeInfoPool();

		/**
		 * <div lang="en">
		 * Whether there are node using a beacon filter.
		 *
		 * A beacon filter is used when 1) monitoring, 2) ranging and 3) Request State.</div>
		 * @param beaconId
		 * @return true if there are node using a beacon filter.
		 */
		private boolean isFilterConditionAlive(BeaconId beaconId)
		{
			// Monitoring
			//----------------------------------------------------------------------------------------
			synchronized (mMonitorInfos) {
				if (mMonitorInfos.containsValue(beaconId)) {
					return true;
				}
			}

			// RequestState
			//----------------------------------------------------------------------------------------
			synchronized (mReqStateInfos) {
				if (mReqStateInfos.contains(beaconId)) {
					return true;
				}
			}

			// Ranging
			//----------------------------------------------------------------------------------------
			synchronized (mRangeInfos) {
				for (RangeInfoPoolInternal map: mRangeInfos.values()) {
					if (map.containsValue(beaconId)) {
						return true;
					}
				}
			}

			return false;
		}

		private void addManager(BeaconLocationManager mgr)
		{
			// The manager list is touched only on the handler thread. That is why modifyManagers
			// posts a message.
			assert(isOnHandler());

			// A manager is listed at most once, so it gets each callback once.
			if (!mMonitoringMgrs.contains(mgr)) {
				mMonitoringMgrs.add(mgr);
			}
		}

		private void removeManager(BeaconLocationManager mgr)
		{
			assert(isOnHandler());

			mMonitoringMgrs.remove(mgr);
		}

		void modifyManagers(BeaconLocationManager mgr, boolean add)
		{
			// A null manager is ignored.
			if (mgr == null) {
				return;
			}

			mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_LIST, (add)? 1: 0, 0, mgr));
		}

		/**
		 * <div lang="en">
		 * Determines the state of a region.
		 * @return MonitorInfo if it is necessary to determine the state of a region, otherwise null.
		 */
		private MonitorInfo addReqState(BeaconRegion region)
		{
			for (MonitorInfo info: mReqStateInfos) {
				if (region.equals(info.mRegion)) {
					// A duplicate request for an equal region starts no second scan. The pending
					// one answers for both.
					return null;
				}
			}

			MonitorInfo info = new MonitorInfo(region);
			mReqStateInfos.add(info);

			return info;
		}

		/**
		 * <div lang="en">
		 * Request to start monitoring.
		 *
		 * You will be notified in the BeaconLocationListener.notifyStartedMonitoringForRegion
		 * if the appropriate process has been completed.</div>
		 * @param region Monitored area
		 */
		void startMonitor(BeaconRegion region)
		{
			Log.i(LOG_TAG, LOG_NAME + "startMonitor(" + region.getIdentifier() + ")");

			// The pool changes at once on the caller's thread, while the scan starts later on the
			// handler thread.
			MonitorInfo[] info = mMonitorInfos.putMonitoredRegion(region);
			MonitorInfo newInfo = info[0];
			if (1 < info.length) {
				MonitorInfo oldInfo = info[1];
				// A replaced entry that equals the new one keeps its scan running. Only a
				// different filter gets a stop request.
				if (!newInfo.equals(oldInfo)) {
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, oldInfo));
				}
			}

			mHandler.sendMessage(mHandler.obtainMessage(REQ_START_MON, newInfo));
		}

		/**
		 * <div lang="en">
		 * Request to stop monitoring.
		 * @param region Monitored area
		 */
		void stopMonitor(BeaconRegion region)
		{
			Log.i(LOG_TAG, LOG_NAME + "stopMonitor(" + region.getIdentifier() + ")");

			// Removal happens before the handler runs, so a still-queued REQ_START_MON for this
			// region finds no key and does nothing.
			MonitorInfo info;
			synchronized (mMonitorInfos) {
				info = mMonitorInfos.remove(region.getIdentifier());
			}
			if (info != null) {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
			}
		}

		/**
		 * <div lang="en">
		 * Request to start ranging.
		 *
		 * You will be notified in the BeaconLocationListener.notifyRangeBeaconsInRegion
		 * when appropriate processing is completed.</div>
		 * @param  mgr Delegate object
		 * @param region Ranging area
		 */
		void startRange(BeaconLocationManager mgr, BeaconRegion region)
		{
			Log.i(LOG_TAG, LOG_NAME + "startRange(" + mgr + "," + region.getIdentifier() + ")");

			RangeInfo[] info = mRangeInfos.putRangedRegion(mgr, region);
			RangeInfo newInfo = info[0];
			if (1 < info.length) {
				RangeInfo oldInfo = info[1];
				if (!newInfo.equals(oldInfo)) {
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, oldInfo));
				}
			}

			mHandler.sendMessage(mHandler.obtainMessage(REQ_START_RNG, newInfo));
		}

		/**
		 * <div lang="en">
		 * Request to stop ranging.
		 * @param  mgr Delegate object
		 * @param region Ranging area
		 */
		void stopRange(BeaconLocationManager mgr, BeaconRegion region)
		{
			Log.i(LOG_TAG, LOG_NAME + "stopRange(" + mgr + "," + region.getIdentifier() + ")");

			RangeInfo info = mRangeInfos.removeRangedRegion(mgr, region.getIdentifier());
			if (info != null) {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
			}
		}

		/**
		 * <div lang="en">
		 * Request to stop ranging.
		 *
		 * Stops ranging all regions of this delegate object.
		 * @param  mgr Delegate object
		 */
		void stopRangingAll(BeaconLocationManager mgr)
		{
			Log.i(LOG_TAG, LOG_NAME + "stopRangingAll(" + mgr + ")");

			RangeInfoPoolInternal list;
			synchronized (mRangeInfos) {
				list = mRangeInfos.remove(mgr);
			}
			if (list != null) {
				for (RangeInfo info: list.values()) {
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
				}
			}
		}

		/**
		 * <div lang="en">
		 * Asks the manager to tell you the present state of a region.
		 *
		 * You will be notified in the BeaconLocationListener.notifyDeterminedStateForRegion
		 * if the appropriate process has been completed.</div>
		 * @param mgr Delegate object
		 * @param region Ranging area
		 */
		void requestState(BeaconLocationManager mgr, BeaconRegion region)
		{
			Log.i(LOG_TAG, LOG_NAME + "requestState(" + mgr + "," + region.getIdentifier() + ")");

			mHandler.sendMessage(mHandler.obtainMessage(REQ_GET_STATE, region));
		}

		/**
		 * <div lang="en">
		 * Gets region monitored.
		 * @return monitored regions
		 */
		HashSet<BeaconRegion> getMonitoredRegions()
		{
			HashSet<BeaconRegion> set = new HashSet<BeaconRegion>();
			synchronized (mMonitorInfos) {
				for (MonitorInfo info: mMonitorInfos.values()) {
					// Returned regions are clones, so callers cannot change stored regions.
					set.add((BeaconRegion) info.mRegion.clone());
				}
			}
			return set;
		}

		/**
		 * <div lang="en">
		 * Gets region ranged currently.
		 * @return regions ranged by the manager
		 */
		HashSet<BeaconRegion> getRangedRegions(BeaconLocationManager mgr)
		{
			HashSet<BeaconRegion> set = new HashSet<BeaconRegion>();

			synchronized (mRangeInfos) {
				RangeInfoPoolInternal list = mRangeInfos.get(mgr);
				if (list != null) {
					for (RangeInfo info: list.values()) {
							set.add((BeaconRegion) info.mRegion.clone());
					}
				}
			}

			return set;
		}

		private class BeaconScanCallback
			implements IScanCallback
		{
			@SuppressWarnings("hiding")
			private final String LOG_NAME = BeaconScanCallback.class.getSimpleName() + ".";

			BeaconScanCallback() {}

			@Override
			public void update(ParsedBeaconData beaconData)
			{
				mHandler.sendMessage(mHandler.obtainMessage(RES_UPDATE, beaconData));
			}

			@Override
			public void sweep()
			{
				// Called directly, not posted, so the sweep runs on the thread that invokes the
				// callback.
				mHandler.sweepOnHandler();
			}

			@Override
			public void notifyError(BeaconRegion region, int errorId)
			{
				mHandler.postResponse(RES_ERROR, region, errorId);
			}

			@Override
			public void notifyOnDisplay()
			{
				Log.i(LOG_TAG, LOG_NAME + "notifyOnDisplay()");
				// Screen-on sweeps are queued only when something is monitored.
				if (!mMonitorInfos.isEmpty()) {
					mHandler.sendEmptyMessage(RES_ON_DISPLAY);
				}
			}
		}

		private class AgentHandler
			extends Handler
		{
			AgentHandler(Looper looper)
			{
				super(looper);
			}

			void postResponse(int aWhat, BeaconRegion region, int errorId)
			{
				sendMessage(obtainMessage(aWhat, errorId, 0, region));
			}

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) {
				case REQ_MGR_LIST:
					modifyManagerList((BeaconLocationManager) msg.obj, msg.arg1 != 0);
					break;

				case REQ_START_MON:
					startMonitorOnHandler((MonitorInfo)msg.obj);
					break;

				case REQ_START_RNG:
					startRangeOnHandler((RangeInfo)msg.obj);
					break;

				case REQ_STOP_MON:
				// Both stops share one path; the filter check decides whether scanning really
				// ends.
				case REQ_STOP_RNG:
					stopScan((BeaconId)msg.obj);
					break;

				case REQ_GET_STATE:
					reqStateOnHandler((BeaconRegion)msg.obj);
					break;

				case REQ_CHECK_STATE:
					checkStateOnHandler((MonitorInfo)msg.obj);
					break;

				case RES_UPDATE:
					updateBeaconDataOnHandler((ParsedBeaconData)msg.obj);
					break;

				case RES_SWEEP:
				case RES_ON_DISPLAY:
					sweepOnHandler();
					break;

				case RES_ERROR:
					notifyErrorOnHandler((BeaconRegion) msg.obj, msg.arg1);
					break;
				}
			}

			private void modifyManagerList(BeaconLocationManager mgr, boolean add)
			{
				if (add) {
					addManager(mgr);
				}
				else {
					removeManager(mgr);
				}
			}

			private void notifyErrorOnHandler(BeaconRegion region, int errorId)
			{
				Log.i(LOG_TAG, LOG_NAME + "AgentHandler.notifyErrorOnHandler(" + region + ", " + errorId + ")");

				Error err = new Error(errorId);

				// Monitoring -----------------------------------------------------------------------
				ArrayList<MonitorInfo> list = new ArrayList<MonitorInfo>(mMonitorInfos.values());
				for (MonitorInfo info: list) {
					stopMonitor(info.mRegion);
					failedMonitoring(info.mRegion, err);
				}

				// Ranging --------------------------------------------------------------------------
				ArrayList<RangeInfo> rangeInfos = new ArrayList<RangeInfo>();
				for (RangeInfoPoolInternal sub: mRangeInfos.values()) {
					rangeInfos.addAll(sub.values());
				}
				for (RangeInfo info: rangeInfos) {
					stopRange(info.mMgr, info.mRegion);
					info.mMgr.failedRanging(info.mRegion, err);
				}
			}

			private void startMonitorOnHandler(MonitorInfo info)
			{
				if (info == null) {
					return;
				}
				else {
					// Skips starts for regions stopped or replaced after the message was posted.
					if (!mMonitorInfos.containsKey(info.mRegion.getIdentifier())) {
						return;
					}
				}

				int errId = Error.ERROR_OTHER;
				try {
					errId = startScan(info);

					if (errId == 0) {
						notifyStartedMonitoring(info.mRegion);
						// After a successful start the region is checked once 3 s later, so a
						// region with no beacon still gets a determined state.
						sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info), REGION_REQUEST_STATE_TIMEOUT);
						return;
					}
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.1", e);
					// Exceptions are reported as ERROR_OTHER.
					errId = Error.ERROR_OTHER;
				}
				try {
					// The listener is told first, then the entry is dropped, so a failed start
					// leaves no monitored region behind.
					failedMonitoring(info.mRegion, new Error(errId));
					synchronized (mMonitorInfos) {
						mMonitorInfos.remove(info.mRegion.getIdentifier());
					}
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.2", e);
				}
			}

			private void startRangeOnHandler(RangeInfo info)
			{
				// 1. validation
				if (info == null || info.mRegion == null || info.mMgr == null) {
					// nothing do
					return;
				}
				else if (!mRangeInfos.containsInfo(info)) {
					// nothing do
					return;
				}

				// 2. start scan
				int errId = Error.ERROR_OTHER;
				try {
					errId = startScan(info);

					if (errId == 0) {
						// nothing do
						return;
					}
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.1", e);
					errId = Error.ERROR_OTHER;
				}
				try {
					info.mMgr.failedRanging(info.mRegion, new Error(errId));
					mRangeInfos.removeRangedRegion(info.mMgr, info.mRegion.getIdentifier());
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.2", e);
				}
			}

			private void reqStateOnHandler(BeaconRegion region)
			{
				MonitorInfo info = null;
				try {
					info = addReqState(region);
					if (info != null) {
						int errId = startScan(info);
						if (errId == 0) {
							sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info), REGION_REQUEST_STATE_TIMEOUT);
							return;
						}
					}
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.1", e);
				}
				if (info != null) {
					try {
						// A request whose scan could not start is answered Unknown and its filter
						// released.
						notifyDeterminedRegionState(region, RegionState.Unknown);
						if (mReqStateInfos.remove(info)) {
							stopScan(info);
						}
					}
					catch(Exception e) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.2", e);
					}
				}
			}

			private void checkStateOnHandler(MonitorInfo info)
			{
				try {
					// Runs 3 s after a scan starts. A region with still no beacon is settled as
					// Outside, and a request-state entry is also released.
					if (info.mRegionState == RegionState.Unknown) {

						// remove succeeds only for an entry that no beacon has answered yet, so a
						// request gets one answer.
						if (mReqStateInfos.remove(info)) {
							notifyDeterminedRegionState(info.mRegion, RegionState.Outside);

							stopScan(info);
						}
						else if (mMonitorInfos.containsKey(info.mRegion.getIdentifier())) {
							MonitorInfo storedInfo = mMonitorInfos.get(info.mRegion.getIdentifier());

							// startMonitor may have replaced the entry since this check was
							// scheduled, so the state is written to the stored info.
							if (storedInfo != info) {
								info = storedInfo;
							}

							// A replacement that a beacon has already settled keeps its state.
							if (info.mRegionState == RegionState.Unknown) {
								info.mRegionState = RegionState.Outside;
								notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
							}
						}
					}
				}
				catch(Exception e) {
					Log.w(LOG_TAG, LOG_NAME + "AgentHandler.checkStateOnHandler - failed", e);
				}
			}

			private int startScan(BeaconId beaconId)
			{
				int errId = mWorker.startScan(beaconId);
				if (errId != 0) {
					// Any non-zero start code also posts RES_ERROR, which later stops and fails
					// every monitored and ranged region.
					postResponse(RES_ERROR, null, errId);
				}
				return errId;
			}

			private void stopScan(BeaconId beaconId)
			{
				Log.i(LOG_TAG, LOG_NAME + "AgentHandler.stopScan(" + beaconId + ")");

				// The worker filter is stopped only when no monitor, request-state or range entry
				// still equals this BeaconId. Regions sharing a filter therefore keep scanning
				// until the last user is gone.
				if (!isFilterConditionAlive(beaconId)) {
					mWorker.stopScan(beaconId);
				}
			}

			private void updateBeaconDataOnHandler(ParsedBeaconData beaconData)
			{
				ArrayList<MonitorInfo> updatedList = mMonitorInfos.updateMonitoredRegion(beaconData);
				if (updatedList != null && !updatedList.isEmpty()) {
					for (MonitorInfo info: updatedList) {
						switch (info.mReservedCallback) {
						case MonitorInfo.CALLBACK_MON_ENTERED:
							notifyEntered(info.mRegion);
							// fall through

						case MonitorInfo.CALLBACK_MON_DETERMINED:
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;
						}
					}
				}

				ArrayList<MonitorInfo> pickedList = mReqStateInfos.pickupInfos(beaconData);
				if (pickedList != null && !pickedList.isEmpty()) {
					for (MonitorInfo info: pickedList) {
						// The filter is released before answering Inside; pickupInfos has already
						// removed the entry, so the check sees only the other users.
						stopScan(info);
						notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
					}
				}
			}

			/**
			 * Runs the expiry pass for monitoring and ranging, reschedules itself, and only then
			 * fires callbacks, so listener code sees state that is already updated.
			 */
			void sweepOnHandler()
			{
				long currentTime = SdkConfig.elapsedRealtime();

				long delayTime = Long.MAX_VALUE;

				// Refresh monitored region info
				//----------------------------------------------------------------------------------------
				ArrayList<MonitorInfo> updatedList = mMonitorInfos.refresh(currentTime);

				// Refresh Ranged region info
				//----------------------------------------------------------------------------------------
				ArrayList<RangeInfo> rangedList = mRangeInfos.refresh(currentTime);

				// Judgment of the next timeout time(delay time)
				//----------------------------------------------------------------------------------------
				if ((updatedList != null || rangedList != null || mMonitorInfos.mNextExpirationTime != Long.MAX_VALUE)
						&& (mMonitorInfos.mNextExpirationTime < Long.MAX_VALUE))
				{
					// A non-positive gap leaves delayTime at Long.MAX_VALUE, so no sweep is queued
					// for an expiry that has already passed.
					long dt = (mMonitorInfos.mNextExpirationTime - currentTime);
					if (0 < dt) {
						delayTime = dt;
					}
				}

				// A delayed sweep is queued only when the worker reports no beacon at all and some
				// expiry still lies ahead. Example: next expiry 18000, now 15000, gives a delay of
				// 3000 ms.
				if (!mWorker.hasBeacon(null) && delayTime < Long.MAX_VALUE) {
					sendEmptyMessageDelayed(RES_SWEEP, delayTime);
				}

				// Callbacks
				//----------------------------------------------------------------------------------------
				if (updatedList != null) {
					Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - updated " + updatedList.size());
					for (MonitorInfo info: updatedList) {
						switch (info.mReservedCallback) {
						case MonitorInfo.CALLBACK_MON_DETERMINED:
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;

						case MonitorInfo.CALLBACK_MON_ENTERED:
							notifyEntered(info.mRegion);
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;

						case MonitorInfo.CALLBACK_MON_EXITED:
							notifyExited(info.mRegion);
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;
						}
					}
				}

				if (rangedList != null) {
					Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - ranged " + rangedList.size());
					for (RangeInfo info: rangedList) {
						// Ranging results go only to the manager that started the range.
						BeaconLocationListener lsn = info.mMgr.mListener;
						if (lsn != null) {
							info.mMgr.notifyRangeBeaconsInRegion(lsn, info.mBeacons, info.mRegion);
						}
					}
				}
			}

			private void notifyStartedMonitoring(BeaconRegion region)
			{
				// Monitoring callbacks go to every registered manager with a listener. An
				// exception from one is logged, so the rest are still called.
				for (BeaconLocationManager mgr: mMonitoringMgrs) {
					BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyStartedMonitoringForRegion(mgr, region);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
						}
					}
				}
			}

			private void failedMonitoring(BeaconRegion region, Error err)
			{
				for (BeaconLocationManager mgr: mMonitoringMgrs) {
					BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.failedMonitoringForRegion(mgr, region, err);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
						}
					}
				}
			}

			private void notifyDeterminedRegionState(BeaconRegion region, RegionState state)
			{
				for (BeaconLocationManager mgr: mMonitoringMgrs) {
					BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyDeterminedStateForRegion(mgr, state, region);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
						}
					}
				}
			}

			private void notifyEntered(BeaconRegion region)
			{
				for (BeaconLocationManager mgr: mMonitoringMgrs) {
					BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyEnterRegion(mgr, region);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
						}
					}
				}
			}

			private void notifyExited(BeaconRegion region)
			{
				for (BeaconLocationManager mgr: mMonitoringMgrs) {
					BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyExitRegion(mgr, region);
						}
						catch (Exception e) {
							Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
						}
					}
				}
			}
		}
	}

	private void failedRanging(BeaconRegion region, Error err)
	{
		BeaconLocationListener lsn = mListener;
		if (lsn != null) {
			try {
				lsn.failedRangingBeaconsInRegion(this, region, err);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
			}
		}
	}

	private boolean notifyRangeBeaconsInRegion(BeaconLocationListener lsn, ArrayList<Beacon> beacons, BeaconRegion region)
	{
		try {
			lsn.notifyRangeBeaconsInRegion(this, beacons, region);
			return true;
		}
		catch (Exception e) {
			Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Stops only this manager's ranging and its registration. Monitoring is shared and is left
		// running.
		mListener = null;
		if (mAgent != null) {
			mAgent.stopRangingAll(this);
			mAgent.modifyManagers(this, false);
		}
		super.finalize();
	}

	private static final class LooperThread
		extends Thread
	{
		private static final String LOG_NAME = LooperThread.class.getSimpleName() + ".";

		private Looper mLooper;

		@Override
		public void run() {
			Looper.prepare();
			// The looper is published under the lock and waiters are woken before the loop blocks
			// this thread.
			synchronized (this) {
				mLooper = Looper.myLooper();
				notifyAll();
			}
			Looper.loop();
		}

		private synchronized Looper waitLooper(long timeout)
		{
			// Waits once. On timeout or interrupt the looper may still be null, and the caller
			// then falls back.
			if (mLooper == null) {
				try {
					wait(timeout);
				}
				catch (InterruptedException e) { }
			}
			return mLooper;
		}

		static Looper createLooper(long timeout)
		{
			LooperThread th = new LooperThread();
			th.start();
			// Yields so the new thread can prepare its looper before the wait begins.
			Thread.yield();
			return th.waitLooper(timeout);
		}
	}
}
