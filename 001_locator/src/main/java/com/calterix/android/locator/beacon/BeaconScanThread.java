package com.calterix.android.locator.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calterix.android.locator.base.AppContextHolder;

/**
 * Thread that scans for Bluetooth LE beacons and collects the results.
 */
public class BeaconScanThread extends Thread implements BluetoothAdapter.LeScanCallback {

	BluetoothManager mBluetoothManager;
	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Null until run() has prepared the looper, so messages can only be posted after the thread
	 * has reached that point. what=1 starts LE scanning, what=0 stops it.
	 */
	public Handler mHandler;

	private ScanCollector actScanCollector = new ScanCollector();
	private boolean enableScan = true;

	/**
	 * Constructor initialises the ScanThread.
	 * 
	 */
	public BeaconScanThread() {

		super("BeaconScanner");
		// Daemon, so the endless looper does not keep the process alive.
		setDaemon(true);
	}

	/**
	 * Returns the collected scan.
	 * 
	 * @return Scan
	 */
	synchronized Beacon_Scan getScan() {
		return actScanCollector.extractBeaconScan();
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

		// While scanning is disabled, every callback clears the collector instead of adding to it.
		if (!enableScan) {
			actScanCollector.reset();
			return;
		}

		String macAdr = device.getAddress();
		String name = device.getName();
		byte txPower = 0;
		// Byte 29 of the advertisement is taken as tx power only when the record is long enough.
		// Otherwise it stays 0, which BeaconInfo treats as unknown.
		if (scanRecord != null && scanRecord.length > 29) {
			txPower = scanRecord[29];
		}
		Log.d("OnLeScan", macAdr);
		actScanCollector.onLeScan(macAdr, rssi, name, (short) txPower);
	}

	boolean on = false;

	public void doHandleMessage(int what) {
		BluetoothAdapter.LeScanCallback callBack = this;
		// Looked up when first needed: the app context may not be known yet when this thread is
		// created, and a device without Bluetooth has no adapter (then nothing is scanned).
		if (mBluetoothAdapter == null) {
			Context appContext = AppContextHolder.getInstance().getAppContext();
			if (appContext != null) {
				mBluetoothManager = (BluetoothManager) appContext
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
			}
			if (mBluetoothAdapter == null)
				return;
		}
		switch (what) {
		case 1 /* what: 1=activate scan; 0=deactivate scan */:
			mBluetoothAdapter.startLeScan(callBack);
			break;
		// Any other what value is ignored.
		case 0:
			mBluetoothAdapter.stopLeScan(callBack);
			break;
		}
	}

	/**
	 * Runs the Scan-Thread. Listens for Messages (start and stop Beacon-Scan).
	 */
	@Override
	public void run() {
		// prepare() must run before the Handler is created, because the Handler binds to this
		// thread's looper.
		Looper.prepare();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				/*
				 * what: 1=activate scan; 0=deactivate scan
				 */
				doHandleMessage(msg.what);

			}

		};

		Looper.loop();
	}

}
