package com.calterix.android.locator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Date;

/**
 * Binds to the LocatorService and exchanges requests and replies with it.
 * 
 */
public final class Locator {

	/**
	 * The broadcast only triggers a position request; the answer arrives later as message 1 at
	 * IncomingHandler.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equalsIgnoreCase("goinside.android.locator.LOCATION_RESULTS_AVAILABLE_ACTION")) {
				serviceStartGetPosition();
			}
		}
	}

	private MyBroadcastReceiver broadCastReceiver = new MyBroadcastReceiver();

	/**
	 * Undoes the receiver registration made in the constructor and releases any binding.
	 */
	@Override
	protected void finalize() throws Throwable {
		appContext.unregisterReceiver(broadCastReceiver);
		if (mService != null) {
			doUnbind();
		}

		super.finalize();
	}

	/**
	 * Missing keys default to 0, and accuracy to 50 m. A fix without a time stamp is therefore
	 * invalid. Quality values use -1000 as "absent", and only values above -100 are copied: 0.8
	 * becomes QUALITY 0.8, while a missing key adds nothing. The extras bundle is created only
	 * when at least one extra exists, otherwise it stays null.
	 */
	private static Location decodeResultCmdGetPosition(Bundle b) {
		double latitude = b.getDouble("PAR_LATITUDE", 0);
		double longitude = b.getDouble("PAR_LONGITUDE", 0);
		int level = b.getInt("PAR_LEVEL", 0);
		// Bundle.getDouble returns 0.0 when the key is missing.
		double orientationInDegree = b.getDouble("PAR_ORIENTATION");
		long ts = b.getLong("PAR_TIME_STAMP", 0);
		float accuracy = b.getFloat("PAR_ACCURACY", 50.0f);
		int sourceKind = b.getInt("PAR_SOURCE_KIND", 0);
		int locationID = b.getInt("PAR_LOCATION_ID", 0);

		Bundle extraBundle = null;
		float quality = b.getFloat("PAR_QUALITY", -1000.0f);
		if (quality > -100) {
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putFloat("QUALITY", quality);
		}
		float levelQuality = b.getFloat("PAR_LEVEL_QUALITY", -1000.0f);
		if (levelQuality > -100) {
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putFloat("LEVEL_QUALITY", levelQuality);
		}

		String rawData = b.getString("PAR_RAW_DATA");
		if ((rawData != null) && (rawData.length() > 0)) {
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putString("RAW_DATA", rawData);
		}

		if (locationID != 0) {
			// Create a new location ID result if the location ID is not
			// the default ID.
			if (extraBundle == null) {
				extraBundle = new Bundle();
			}
			extraBundle.putInt("LOCATION_ID", locationID);
		}

		return new Location(latitude, longitude, level, orientationInDegree,
				accuracy, sourceKind, ts, extraBundle);
	}

	private static String[] decodeCmdGetWifiScans(Bundle b) {
		return b.getStringArray("PAR_WIFI_SCAN_LIST");
	}

	private static String[] decodeCmdGetBeaconScans(Bundle b) {
		return b.getStringArray("PAR_BEACON_SCAN_LIST");
	}

	private static String decodeCmdGetRawData(Bundle b) {
		return b.getString("PAR_RAW_DATA");
	}

	/**
	 * IncomingHandler handles replies from the LocatorService.
	 * 
	 */
	private class IncomingHandler extends Handler {
		private final Locator parent;

		public IncomingHandler(Locator locator) {
			this.parent = locator;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Handle reply
			case LocatorService.MSG_REQUEST_NEW_POS: {
				// Read answer parameters
				Location posHelp = decodeResultCmdGetPosition(msg.getData());

				if (posHelp != null) {
					parent.setLastPosition(posHelp);
				}
			}
				break;
			// Handle reply
			case LocatorService.MSG_GET_SCANS_ORG: {
				// Read answer parameters
				parent.setWifiScanResult(decodeCmdGetWifiScans(msg.getData()));
			}
				break;
			// Replies 100 and 101 write the same field, so the later reply wins.
			case LocatorService.MSG_GET_SCANS_AFTER: {
				// Read answer parameters
				parent.setWifiScanResult(decodeCmdGetWifiScans(msg.getData()));
			}
				break;
			// Handle reply
			case LocatorService.MSG_GET_BEACON_SCANS: {
				// Read answer parameters
				parent.setBeaconScanResult(decodeCmdGetBeaconScans(msg
						.getData()));
			}
				break;
			// Handle reply
			case LocatorService.MSG_GET_RAW_DATA: {
				// Read answer parameters
				parent.setRawData(decodeCmdGetRawData(msg.getData()));
			}
				break;
			default:
				break;
			}
		}
	}

	// Get the fully decoded result but it can be from cache
	private Location lastPosition = new Location();
	/**
	 * Never null: getLastKnownLocation() returns this invalid placeholder until a valid fix
	 * arrives.
	 */
	private Location lastKnownPosition = new Location();

	private Messenger mService = null;
	private boolean mBound;
	private int registerCount = 0;
	private boolean pendingBind = false;
	/**
	 * Starts at 0, while the manager's poll loop starts at -1, so the first poll always reads the
	 * current position.
	 */
	private int tactID = 0;

	private String[] wifiScanResult = null;
	private String[] beaconScanResult = null;
	private String rawData = "";

	/**
	 * Returns the tact id that is incremented as soon the getLocation()-result
	 * has switched to another one.
	 * 
	 * @return
	 */
	public synchronized int getTactID() {
		return tactID;
	}

	/**
	 * Every position reply advances the tact id, even an invalid one; only valid fixes replace
	 * lastKnownPosition.
	 */
	private synchronized void setLastPosition(Location value) {
		this.lastPosition = value;
		if (value.isValid()) {
			this.lastKnownPosition = value;
		}
		this.tactID += 1;
	}

	private synchronized void setWifiScanResult(String[] value) {
		this.wifiScanResult = value;
	}

	private synchronized void setBeaconScanResult(String[] value) {
		this.beaconScanResult = value;
	}

	private synchronized void setRawData(String value) {
		this.rawData = value;
	}

	/**
	 * Target we publish for clients to send messages to
	 * IncomingHandler.mMessenger.
	 */
	final Messenger mMessenger;

	final Context appContext;

	/**
	 * Creates an instance of Locator
	 * 
	 * @param appContext
	 */
	public Locator(Context appContext) {
		this.mMessenger = new Messenger(new IncomingHandler(this));

		// The application context keeps the receiver registration and the binding independent of
		// any activity's lifetime.
		this.appContext = appContext.getApplicationContext();

		IntentFilter filter = new IntentFilter("goinside.android.locator.LOCATION_RESULTS_AVAILABLE_ACTION");
		// From Android 14 on a receiver must say whether other apps may reach it; only the
		// service of this app sends the broadcast.
		if (Build.VERSION.SDK_INT >= 33) {
			this.appContext.registerReceiver(this.broadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.appContext.registerReceiver(this.broadCastReceiver, filter);
		}
	}

	private long getPositionRequest = 0;

	/**
	 * @return the fully decoded result but it can be from cache
	 */
	public synchronized Location getLocation() {
		return this.lastPosition;
	}

	/**
	 * @return the last fix fully decoded result. Can be from cache, can be the
	 *         default location
	 */
	public synchronized Location getLastKnownLocation() {
		return this.lastKnownPosition;
	}

	/**
	 * @return the latest WLAN scan results as array of strings
	 */
	public synchronized String[] getWifiScanResult() {
		return this.wifiScanResult;
	}

	/**
	 * @return the latest Bluetooth beacon scan results as array of strings
	 */
	public synchronized String[] getBeaconScanResult() {
		return this.beaconScanResult;
	}

	public synchronized String getRawData() {
		return this.rawData;
	}
	
	/**
	 * Connection to the LocatorService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
			pendingBind = false;
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
		}
	};

	/**
	 * Remove the binding to the LocatorService
	 */
	public void doUnbind() {
		if ((mService != null) && (mBound)) {
			if (registerCount > 0) {
				this.appContext.unbindService(mConnection);
				registerCount -= 1;
			}
		}
	}

	/**
	 * Do the binding to the LocatorService
	 */
	public void doBind() {
		Intent intent = new Intent(appContext, LocatorService.class);

		if (!pendingBind) {
			if (mService == null) {
				if (!mBound) {
					if (registerCount < 1) {
						boolean success = appContext.bindService(intent,
								mConnection, Context.BIND_AUTO_CREATE);
						if (success) {
							registerCount += 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when unbound or when sending throws. The request time in ms goes along, and
	 * the reply comes back to mMessenger.
	 */
	private boolean serviceStartGetPosition() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_REQUEST_NEW_POS,
					0, 0);
			Date now = new Date();
			getPositionRequest = now.getTime();
			Bundle b = new Bundle();

			b.putLong("PAR_REQUEST_TIME_STAMP", getPositionRequest);

			// Update the message
			msg.setData(b);
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Sends a scanning trigger with the given duration to the LocatorService.
	 * 
	 * @param durationInSeconds
	 * @return
	 */
	private boolean startLocateIntern(int durationInSeconds) {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null,
					LocatorService.MSG_TRIGGER_WIFI, 0, 0);
			Bundle data = new Bundle();

			data.putInt("PAR_WIFI_TRIGGER_DURATION", durationInSeconds);

			// Update the message
			msg.setData(data);

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public boolean startLocate(int durationInSeconds) {
		boolean success = false;

		if (mService != null) {
			success = startLocateIntern(durationInSeconds);
		}

		return success;
	}

	/**
	 * Requests the most recent WiFi scan results; the reply is available via
	 * getWifiScanResult().
	 * 
	 * @return
	 */
	public boolean serviceStartGetWifiScans() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_GET_SCANS_ORG, 0,
					0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Requests the WiFi scan results sensed after the access point connection;
	 * the reply is available via getWifiScanResult().
	 * 
	 * @return
	 */
	public boolean serviceStartGetWifiScansAfterAp() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null,
					LocatorService.MSG_GET_SCANS_AFTER, 0, 0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Requests the most recent beacon scan results; the reply is available via
	 * getBeaconScanResult().
	 * 
	 * @return
	 */
	public boolean serviceStartGetBeaconScans() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_GET_BEACON_SCANS,
					0, 0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Requests the raw data; the reply is available via getRawData().
	 * 
	 * @return
	 */
	public boolean serviceStartGetRawData() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_GET_RAW_DATA, 0, 0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Bound means the messenger exists: it is set in onServiceConnected and cleared on disconnect.
	 */
	public boolean isBindDone() {
		boolean success = false;

		if (mService != null) {
			success = true;
		}
		return success;
	}

	/**
	 * Like serviceWorkOff(), it sends only when bound and otherwise returns false without
	 * retrying.
	 */
	public boolean serviceWorkOn() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_INIT_SERVICE, 0,
					0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	public boolean serviceWorkOff() {
		boolean success = false;

		if (mService != null) {
			Message msg = Message.obtain(null, LocatorService.MSG_EXIT_SERVICE, 0, 0);

			// Add the return address
			msg.replyTo = mMessenger;

			try {
				mService.send(msg);

				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

}
