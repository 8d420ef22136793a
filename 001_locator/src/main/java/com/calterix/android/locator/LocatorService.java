/*
 * Runs a bound Android service that exposes the positioning engine to other apps through a
 * Messenger. Clients bind, then send Messages whose what field picks a command, and any reply
 * comes back on their replyTo Messenger with the same what code. onCreate prepares the shared
 * singletons in a fixed order: application context, manifest meta-data flags, global data and
 * location database, API key and manager init, then the files directory. Most commands forward to
 * the LocationServiceManager singleton, while the query commands read the Wi-Fi, beacon and debug
 * singletons and pack the results into Bundles. A background thread reports the package name and
 * provider authority from readMetaData to a remote server once.
 */
package com.calterix.android.locator;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.calterix.android.locator.base.AppContextHolder;
import com.calterix.android.locator.base.DebugHolder;
import com.calterix.android.locator.base.FileDirs;
import com.calterix.android.locator.base.GOinsideLocatorServiceInitializer;
import com.calterix.android.locator.base.GlobalDataLocator;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.base.MyUrlCall;
import com.calterix.android.locator.base.XmlHelper;
import com.calterix.android.locator.beacon.Beacon_Scan;
import com.calterix.android.locator.math.Gps_Pos;
import com.calterix.android.locator.math.MapTileSystem;
import com.calterix.android.locator.wifi.Wifi_ActScanResultProvider;
import com.calterix.android.locator.wifi.Wifi_Scan;
import com.calterix.android.locator.wifi.Wifi_ScanResult;
import com.calterix.android.locator.world.World_Position;

import java.io.File;
import java.util.Date;

public final class LocatorService extends Service {
	/**
	 * Command to the service to request the current position. The Message's
	 * replyTo field receives the result.
	 */
	static final int MSG_REQUEST_NEW_POS = 1;

	/**
	 * Carries the trigger duration in the Bundle key PAR_WIFI_TRIGGER_DURATION; no reply is sent.
	 */
	static final int MSG_TRIGGER_WIFI = 3;

	/**
	 * Carries the target ID in the Bundle key PAR_LOCATION_ID; no reply is sent.
	 */
	static final int MSG_SWITCH_TO_LOCATION_ID = 4;

	static final int MSG_TEST = 5;

	static final int MSG_INIT_SERVICE = 200;

	static final int MSG_EXIT_SERVICE = 201;

	static final int MSG_START_SERVERWALK = 10;

	static final int MSG_STOP_SERVERWALK = 11;

	/**
	 * The reply carries the Wi-Fi provider's alive count and last scan time as longs.
	 */
	static final int MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP = 12;

	static final int MSG_SET_BROADCASTER_REFRESH_FLAG = 13;

	/**
	 * The reply carries the measurement XML under PAR_RAW_DATA.
	 */
	static final int MSG_GET_RAW_DATA = 15;
	
	/**
	 * The reply carries the current Wi-Fi scan list under PAR_WIFI_SCAN_LIST, which is empty when
	 * there is no scan result.
	 */
	static final int MSG_GET_SCANS_ORG = 100;

	/**
	 * The reply uses the same key as MSG_GET_SCANS_ORG, but the list comes from DebugHolder's
	 * getScanAfterAP.
	 */
	static final int MSG_GET_SCANS_AFTER = 101;

	static final int MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER = 103;

	/**
	 * The reply carries the debug beacon scan list under PAR_BEACON_SCAN_LIST.
	 */
	static final int MSG_GET_BEACON_SCANS = 104;

	private LocationServiceManager theLocationServiceManager;

	/**
	 * Fetched lazily by the Wi-Fi status command and refetched by MSG_GET_SCANS_ORG; it is kept
	 * between messages.
	 */
	private Wifi_ActScanResultProvider theActScanResultProvider;

	/**
	 * Incremented for each MSG_REQUEST_NEW_POS and MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER.
	 */
	private int responseCounter = 0;

	private int testCounter = 0;

	/**
	 * readMetaData fills this and the authority field, and the registration thread reads both;
	 * they stay empty strings if the lookup fails.
	 */
	private String packageName = "";

	private String authority = "";

	/**
	 * Non-null after the first onCreate, so this instance starts the registration thread at most
	 * once.
	 */
	private Thread thread;

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		/**
		 * The no-argument Handler constructor ties this handler to the looper of the thread that
		 * constructs the service, so messages are handled one at a time. Each reply case builds a
		 * fresh Message with the request's what code and sends it only when replyTo is set. A
		 * RemoteException, for example from a client that has died, drops that reply.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Uses the singleton rather than the field, so commands still reach the manager after
			// onDestroy has cleared the field.
			LocationServiceManager theLocationServiceManager = LocationServiceManager.getInstance();

			switch (msg.what) {
			case MSG_TRIGGER_WIFI:
				Bundle dataTrigWifi = msg.getData();
				// Bundle.getInt yields 0 when the key is absent, so a missing duration is passed
				// on as 0.
				int duration = dataTrigWifi.getInt("PAR_WIFI_TRIGGER_DURATION");
				theLocationServiceManager.triggerWifi(duration);
				break;

			case MSG_SET_BROADCASTER_REFRESH_FLAG:
				theLocationServiceManager.setBroadcasterRefreshFlag();
				break;

			case MSG_SWITCH_TO_LOCATION_ID:

				Bundle dataGetLocationID = msg.getData();
				int locationId = dataGetLocationID.getInt("PAR_LOCATION_ID");
				theLocationServiceManager.switchToLocation(locationId);
				break;

			case MSG_EXIT_SERVICE:
				// getParent returns this service, so the manager receives the service itself as
				// its Context.
				theLocationServiceManager.exit(getParent());
				break;

			case MSG_INIT_SERVICE:
				// onCreate has already run init once; this command runs it again.
				theLocationServiceManager.init(getParent());
				break;

			case MSG_START_SERVERWALK:
				theLocationServiceManager.startWalkSimulation();
				break;

			case MSG_STOP_SERVERWALK:
				theLocationServiceManager.stopServerWalk();
				break;

			case MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER:
				responseCounter++;
				String resultPar = theLocationServiceManager.createVirtualWalkFromRecorder();

				Message resultMsg = new Message();
				Bundle result = new Bundle();
				result.putString("PAR_CREATE_VIRTUAL_WALK_FROM_RECORDER", resultPar);
				resultMsg.setData(result);
				resultMsg.what = MSG_CREATE_VIRTUAL_WALK_FROM_RECORDER;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsg);
					} catch (RemoteException e) {

					}
				}
				break;

			case MSG_TEST:
				testCounter++;
				break;

			case MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP:

				// The provider is fetched on first use and then cached in the field.
				if (theActScanResultProvider == null) {
					theActScanResultProvider = Wifi_ActScanResultProvider.getInstance();
				}
				long alive = theActScanResultProvider.getAliveCount();
				long lastScanTimeStamp = theActScanResultProvider.getTimeStampLastScan();
				theActScanResultProvider.isWifiEnabled();

				Message resultMsg2 = new Message();
				Bundle result2 = new Bundle();

				result2.putLong("PAR_WIFI_LAST_WIFI_SCAN_ALIVE", alive);
				result2.putLong("PAR_WIFI_LAST_WIFI_SCAN_TIMESTAMP", lastScanTimeStamp);

				resultMsg2.setData(result2);
				resultMsg2.what = MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsg2);
					} catch (RemoteException e) {

					}
				}
				break;
			case MSG_GET_SCANS_ORG:

				// Refetches the singleton each time and overwrites the cached field.
				theActScanResultProvider = Wifi_ActScanResultProvider.getInstance();
				String[] scanResult;

				Wifi_ScanResult wsr = theActScanResultProvider.getActScanResult();

				if (wsr != null) {
					Wifi_Scan scan = wsr.getScan();
					scanResult = scan.scanListToString();
				} else {
					// An empty array instead of null keeps the Bundle value non-null for the
					// client; the same holds for the other scan list replies.
					scanResult = new String[0];
				}

				Message resultMsgGetScansOrg = new Message();
				Bundle resultGetScans = new Bundle();
				resultGetScans.putStringArray("PAR_WIFI_SCAN_LIST", scanResult);
				resultMsgGetScansOrg.setData(resultGetScans);
				resultMsgGetScansOrg.what = MSG_GET_SCANS_ORG;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsgGetScansOrg);
					} catch (RemoteException e) {

					}
				}
				break;

			case MSG_GET_SCANS_AFTER:
				Wifi_Scan scan = DebugHolder.getInstance().getWifiScan().getScanAfterAP();

				String[] scanResultAfter;
				if (scan != null) {
					scanResultAfter = scan.scanListToString();
				} else {
					scanResultAfter = new String[0];
				}

				Message resultMsgGetScansAfter = new Message();
				Bundle resultGetScansAfter = new Bundle();
				resultGetScansAfter.putStringArray("PAR_WIFI_SCAN_LIST", scanResultAfter);
				resultMsgGetScansAfter.setData(resultGetScansAfter);
				resultMsgGetScansAfter.what = MSG_GET_SCANS_AFTER;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsgGetScansAfter);
					} catch (RemoteException e) {

					}
				}
				break;

			
			case MSG_GET_BEACON_SCANS:
				Beacon_Scan bscan = DebugHolder.getInstance().getBeaconScan().getScan();
				String[] beaconScanResult;
				if (bscan != null) {
					beaconScanResult = bscan.scanListToString();
				} else {
					beaconScanResult = new String[0];
				}

				Message resultMsgGetBeaconScans = new Message();
				Bundle resultGetBeaconScans = new Bundle();
				resultGetBeaconScans.putStringArray("PAR_BEACON_SCAN_LIST", beaconScanResult);
				resultMsgGetBeaconScans.setData(resultGetBeaconScans);
				resultMsgGetBeaconScans.what = MSG_GET_BEACON_SCANS;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsgGetBeaconScans);
					} catch (RemoteException e) {

					}
				}
				break;
			case MSG_GET_RAW_DATA:
				String getRawDataResult = XmlHelper.createMeasureXml();

				Message resultMsgGetRawData = new Message();
				Bundle resultGetRawData = new Bundle();
				resultGetRawData.putString("PAR_RAW_DATA", getRawDataResult);
				resultMsgGetRawData.setData(resultGetRawData);
				resultMsgGetRawData.what = MSG_GET_RAW_DATA;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsgGetRawData);
					} catch (RemoteException e) {

					}
				}
				break;
			
			case MSG_REQUEST_NEW_POS:
				responseCounter++;
				World_Position pos = theLocationServiceManager.getPosition();
				
				// With no position yet, the reply describes the cartesian point 0,0 with a Date at
				// epoch 0, so PAR_TIME_STAMP is 0 in that case.
				if (pos==null){
					pos  = new World_Position(0.0, 0.0);
					pos.timestamp = new Date(0);
				}
				
				// cartesian to latlong:
				Gps_Pos gpsPos = MapTileSystem.cartesianPosToLatLong(pos.x, pos.y);

				Message resultMsg3 = new Message();
				Bundle result3 = new Bundle();
				result3.putDouble("PAR_LATITUDE", gpsPos.latitude);
				result3.putDouble("PAR_LONGITUDE", gpsPos.longitude);
				result3.putInt("PAR_LEVEL", pos.level);
				result3.putDouble("PAR_ORIENTATION", pos.orientationInDegree);
				result3.putFloat("PAR_ACCURACY", pos.accuracyInMeters);
				result3.putInt("PAR_SOURCE_KIND", pos.posSource);
				// Sent as milliseconds since the epoch via Date.getTime.
				result3.putLong("PAR_TIME_STAMP", pos.timestamp.getTime());
				result3.putFloat("PAR_QUALITY", pos.quality);
				result3.putFloat("PAR_LEVEL_QUALITY", pos.levelQuality);
				result3.putInt("PAR_LOCATION_ID", pos.locationID);

				// Attaches the same measurement XML that MSG_GET_RAW_DATA returns, built anew for
				// this reply.
				result3.putString("PAR_RAW_DATA", XmlHelper.createMeasureXml());

				resultMsg3.setData(result3);
				resultMsg3.what = MSG_REQUEST_NEW_POS;
				if (msg.replyTo != null) {
					try {
						msg.replyTo.send(resultMsg3);
					} catch (RemoteException e) {

					}
				}
				break;
			default:
				// Unknown codes go to the Handler default, which does nothing with them.
				super.handleMessage(msg);
			}
		}
	}

	public static final String NEW_LOCATION_AVAILABLE_ACTION = "goinside.android.locator.LOCATION_RESULTS_AVAILABLE_ACTION";

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Builds the global data from this context, sets the active location ID to -1 and only then
	 * creates the location database; onCreate calls it after readMetaData.
	 */
	private void initServiceEnvironment() {
		GOinsideLocatorServiceInitializer.createGlobData(this);

		GlobalDataLocator gd = GlobalDataLocator.getInstance();
		gd.setActiveLocationID(-1);
		gd.createLocationDatabase(this);
	}

	/**
	 * Reads the package name, the authority declared for WalkItemsProvider, and five Boolean flags
	 * from this service's manifest meta-data. Each flag becomes false when it is absent or its
	 * value is not a Boolean; for example, a value stored as a String gives false. Any exception,
	 * such as the service having no meta-data Bundle, ends the method, and the flags not yet
	 * reached stay unset.
	 */
	private void readMetaData() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
			this.packageName = packageInfo.packageName;

			// Stays empty when no provider of that class is declared; the class name is compared
			// case-insensitively.
			this.authority = "";
			if (packageInfo.providers != null) {
				for (int i = 0; i < packageInfo.providers.length; i++) {
					ProviderInfo providerInfo = packageInfo.providers[i];
					if (providerInfo.name.equalsIgnoreCase("com.calterix.android.locator.WalkItemsProvider")) {
						this.authority = providerInfo.authority;
						break;
					}
				}
			}

			PackageManager pm = getPackageManager();
			// Looks this service up by its fixed class name to reach its meta-data Bundle.
			ComponentName cn = new ComponentName(getPackageName(), "com.calterix.android.locator.LocatorService");
			ServiceInfo si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);

			// ignoreScreenOff
			Object helpIgnoreScreenOff = si.metaData.get("ignoreScreenOff");
			if (helpIgnoreScreenOff == null) {
				LocationServiceManager.getInstance().setIgnoreScreenOff(false);
			} else {
				if (helpIgnoreScreenOff instanceof Boolean) {
					Boolean valIgnoreScreenOff = (Boolean) helpIgnoreScreenOff;
					LocationServiceManager.getInstance().setIgnoreScreenOff(valIgnoreScreenOff);
				} else {
					LocationServiceManager.getInstance().setIgnoreScreenOff(false);
				}
			}

			// ignoreGPS:
			Object helpIgnoreGPS = si.metaData.get("ignoreGPS");
			if (helpIgnoreGPS == null) {
				LocationServiceManager.getInstance().setIgnoreGPS(false);
			} else {
				if (helpIgnoreGPS instanceof Boolean) {
					Boolean valIgnoreGPS = (Boolean) helpIgnoreGPS;
					LocationServiceManager.getInstance().setIgnoreGPS(valIgnoreGPS);
				} else {
					LocationServiceManager.getInstance().setIgnoreGPS(false);
				}
			}

			// ignoreWIFI
			Object helpIgnoreWIFI = si.metaData.get("ignoreWIFI");
			if (helpIgnoreWIFI == null) {
				LocationServiceManager.getInstance().setIgnoreWIFI(false);
			} else {
				if (helpIgnoreWIFI instanceof Boolean) {
					Boolean valIgnoreWIFI = (Boolean) helpIgnoreWIFI;
					LocationServiceManager.getInstance().setIgnoreWIFI(valIgnoreWIFI);
				} else {
					LocationServiceManager.getInstance().setIgnoreWIFI(false);
				}
			}

			// useBLE
			Object helpUseBLE = si.metaData.get("useBLE");
			if (helpUseBLE == null) {
				LocationServiceManager.getInstance().setUseBLE(false);
			} else {
				if (helpUseBLE instanceof Boolean) {
					Boolean valUseBLE = (Boolean) helpUseBLE;
					LocationServiceManager.getInstance().setUseBLE(valUseBLE);
				} else {
					LocationServiceManager.getInstance().setUseBLE(false);
				}
			}

			// isDebug:
			Object helpIsDebug = si.metaData.get("isDebug");
			if (helpIsDebug == null) {
				GlobalDataLocator.getInstance().setDebug(false);
			} else {
				if (helpIsDebug instanceof Boolean) {
					Boolean valIsDebug = (Boolean) helpIsDebug;
					GlobalDataLocator.getInstance().setDebug(valIsDebug);
				} else {
					GlobalDataLocator.getInstance().setDebug(false);
				}
			}

		} catch (Exception e) {
			String s = e.getMessage();
			String ss = s;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// the scanners that readMetaData() creates through the manager fetch this context
		AppContextHolder.getInstance().init(this);
		// Runs before initServiceEnvironment and init, so the manager already holds its flags when
		// init runs.
		readMetaData();
		initServiceEnvironment();

		theLocationServiceManager = LocationServiceManager.getInstance();

		// The key is read from a private preference file of the same name and is null if it was
		// never stored; it is handed over before init.
		SharedPreferences prefs = this.getSharedPreferences("API_KEY", android.content.Context.MODE_PRIVATE);
		String apiKey = prefs.getString("API_KEY", null);
		theLocationServiceManager.setApiKey(apiKey);
		theLocationServiceManager.init(this);

		// The app's private files directory becomes the root both for FileDirs and for the
		// manager, and is set only after init.
		File rootDir = this.getFilesDir();
		FileDirs.getInstance().setRootDir(rootDir);
		theLocationServiceManager.setRootDir(rootDir);

		// try to notify server about the registered content provider
		if (this.thread == null) {
			// The request runs on its own thread because Android forbids network I/O on the main
			// thread; it reads the packageName and authority fields that readMetaData set earlier,
			// and its result is not checked.
			this.thread = new Thread(new Runnable() {
				public void run() {
					String s = "http://pipeservices.vendor.example/RegisterContentProvider.aspx?package=" + packageName + "&provider="
							+ authority;
					MyUrlCall uc = new MyUrlCall();
					uc.doCall(s);

				}
			});
			this.thread.start();
		}
	}

	/**
	 * Returns the service itself, which the handler passes as a Context to init and exit.
	 */
	private Context getParent() {
		return this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps Service's default return value.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// exit is skipped when the field was never set. The field is cleared afterwards, while
		// handleMessage keeps using the singleton.
		if (theLocationServiceManager != null) {
			theLocationServiceManager.exit(this);
		}

		theLocationServiceManager = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bound client gets the binder of the same Messenger, so all commands go through one
		// handler.
		return mMessenger.getBinder();
	}

}
