package com.calterix.android.locator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.calterix.stubs.LocatorServices;
import com.calterix.stubs.StubData;
import com.calterix.stubs.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * The real LocatorService under Robolectric, bound the way an app binds it. As a JUnit rule it
 * gives every test the state of a fresh process: Robolectric keeps the locator's static
 * singletons (and the threads they run) from one test to the next, so they are stopped and
 * forgotten before and after each test.
 *
 * <pre>
 * &#64;Rule public final LocatorTestRig rig = new LocatorTestRig();
 * StubData data = rig.serve(new StubData()); // the outside servers, until the test ends
 * rig.setMetaData("useBLE", false);         // optional, before start()
 * Locator locator = rig.boundLocator();     // onCreate, then bindService as an app binds
 * rig.gpsFix(48.137, 11.575, 8f);          // a position source for the service
 * rig.await("a position", () -> locator.getLocation().isValid()); // runs the main looper while waiting
 * Bundle reply = rig.request(LocatorService.MSG_WIFI_GET_ALIVE_AND_LAST_SCAN_TIMESTAMP, null, true); // a message Locator has no sender for
 * </pre>
 */
public class LocatorTestRig extends ExternalResource {

	public static final long TIMEOUT_MS = 20000;

	private static final String PACKAGE = "com.calterix.android.locator";

	private ServiceController<LocatorService> service;
	private StubServer server;

	@Override
	protected void before() {
		reset();
	}

	@Override
	protected void after() {
		if (server != null) {
			server.stop();
			server = null;
		}
		reset();
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Changes one of the service's manifest meta-data; call before start(). */
	public void setMetaData(String key, Object value) throws Exception {
		ComponentName cn = new ComponentName(app(), LocatorService.class);
		ServiceInfo si = app().getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		Bundle metaData = new Bundle(si.metaData);
		if (value instanceof Boolean) {
			metaData.putBoolean(key, (Boolean) value);
		} else {
			metaData.putString(key, (String) value);
		}
		si.metaData = metaData;
		shadowOf(app().getPackageManager()).addOrUpdateService(si);
	}

	/**
	 * Creates the service as the system does on the first bind (onCreate runs) and lets
	 * bindService connect to its binder.
	 */
	public LocatorService start() {
		service = Robolectric.buildService(LocatorService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), LocatorService.class),
				service.get().onBind(new Intent(app(), LocatorService.class)));
		return service.get();
	}

	/** Starts the service and binds a Locator to it, as an app does. */
	public Locator boundLocator() throws Exception {
		start();
		Locator locator = new Locator(app());
		locator.doBind();
		await("the binding", locator::isBindDone);
		return locator;
	}

	/**
	 * Answers the outside servers' requests from the data until the test ends: a replacement
	 * server that this JVM's http and https traffic goes to.
	 */
	public StubData serve(StubData data) throws Exception {
		server = new StubServer(0);
		LocatorServices.register(server, data);
		server.start();
		server.useAsProxy();
		return data;
	}

	/** Runs the main looper until the condition holds; fails after TIMEOUT_MS. */
	public void await(String what, BooleanSupplier condition) throws InterruptedException {
		await(what, 0, null, condition);
	}

	/** As await, and runs the step first and then again every periodMs. */
	public void await(String what, long periodMs, Runnable step, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		long next = 0;
		while (true) {
			if (step != null && System.currentTimeMillis() >= next) {
				step.run();
				next = System.currentTimeMillis() + periodMs;
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Sends a message to the started service; returns its reply, or null if none is awaited. */
	public Bundle request(int what, Bundle data, boolean awaitReply) throws Exception {
		final Message[] reply = new Message[1];
		Message msg = Message.obtain(null, what);
		if (data != null) {
			msg.setData(data);
		}
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				reply[0] = Message.obtain(m);
			}
		});
		new Messenger(service.get().onBind(null)).send(msg);
		shadowOf(Looper.getMainLooper()).idle();
		if (!awaitReply) {
			return null;
		}
		await("reply to " + what, () -> reply[0] != null);
		return reply[0].getData();
	}

	/** Switches the service to the location by message 4. */
	public void switchToLocation(int locationID) throws Exception {
		Bundle id = new Bundle();
		id.putInt("PAR_LOCATION_ID", locationID);
		request(LocatorService.MSG_SWITCH_TO_LOCATION_ID, id, false);
	}

	/** A fix of the GPS provider, taken now. */
	public static android.location.Location fix(double latitude, double longitude, float accuracy) {
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The device's GPS provider reports a fix. */
	public void gpsFix(double latitude, double longitude, float accuracy) {
		shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix(latitude, longitude, accuracy));
	}

	/** An access point in a WiFi scan; dBm -55 and stronger is the top of the percentage range. */
	public static ScanResult ap(String ssid, String bssid, int dBm) {
		return ShadowScanResult.newInstance(ssid, bssid, "", dBm, 2412);
	}

	/**
	 * The device finishes a WiFi scan with the access points. Robolectric answers each startScan at
	 * once while it has results, and the scanner starts the next scan on receipt, so the results are
	 * cleared after this scan's delivery: the follow-up scan finds none.
	 */
	public void wifiScan(ScanResult... aps) {
		ShadowWifiManager wifi = shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
		wifi.setScanResults(Arrays.asList(aps));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		new Handler(Looper.getMainLooper()).post(() -> wifi.setScanResults(new ArrayList<ScanResult>()));
	}

	/** Whether some receiver listens for the broadcast action. */
	public boolean receiverFor(String action) {
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(action)) {
				return true;
			}
		}
		return false;
	}

	public static boolean threadAlive(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name) && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Destroys the service, stops the loops, timers and looper threads the process singletons
	 * hold, and forgets the singletons (every static field of a locator class that holds an
	 * instance of that class). Also the threads of earlier starts that no field names any more (a
	 * restart replaces the field, exit drops the broadcaster): the flags are set again until no
	 * thread runs locator code, as a LocationIDFinder loop that ends clears the flag it shares.
	 */
	public void reset() {
		if (service != null) {
			try {
				service.destroy();
			} catch (RuntimeException ignore) {
			}
			service = null;
		}
		try {
			List<Field> singletons = new ArrayList<Field>();
			for (Class<?> c : locatorClasses()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
						f.setAccessible(true);
						singletons.add(f);
					}
				}
			}
			long end = System.currentTimeMillis() + 3000;
			List<Thread> threads;
			do {
				Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
				threads = new ArrayList<Thread>();
				for (Field f : singletons) {
					halt(f.get(null), 3, seen, threads);
				}
				for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement frame : e.getValue()) {
						if (frame.getClassName().startsWith(PACKAGE + ".") && e.getKey() != Thread.currentThread()) {
							threads.add(e.getKey());
							break;
						}
					}
				}
				for (Thread t : threads) {
					t.interrupt();
				}
				for (Thread t : threads) {
					t.join(100);
				}
				threads.removeIf(t -> !t.isAlive());
			} while (!threads.isEmpty() && System.currentTimeMillis() < end);
			for (Field f : singletons) {
				f.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends what o runs: loop flags, timers, looper threads; collects its threads to join. */
	private static void halt(Object o, int depth, Set<Object> seen, List<Thread> threads) throws Exception {
		if (o == null || !seen.add(o)) {
			return;
		}
		if (o instanceof Thread && ((Thread) o).isAlive()) {
			threads.add((Thread) o);
		}
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith(PACKAGE); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object v = f.get(o);
				if (f.getName().equals("doRun") && f.getType() == boolean.class) {
					f.setBoolean(o, false);
				} else if (f.getName().equals("stopFlag") && f.getType() == boolean.class) {
					f.setBoolean(o, true);
				} else if (v instanceof Timer) {
					((Timer) v).cancel();
				} else if (v instanceof HandlerThread) {
					((HandlerThread) v).quit();
				} else if (v instanceof Handler && ((Handler) v).getLooper() != Looper.getMainLooper()) {
					((Handler) v).getLooper().quit();
				} else if (v instanceof Thread && v.getClass().getName().startsWith("java.")) {
					if (((Thread) v).isAlive()) {
						threads.add((Thread) v);
					}
				} else if (v != null && depth > 0 && v.getClass().getName().startsWith(PACKAGE)) {
					halt(v, depth - 1, seen, threads);
				}
			}
		}
	}

	/** The locator's compiled classes, found next to this package's resource folder. */
	private static List<Class<?>> locatorClasses() throws Exception {
		List<Class<?>> result = new ArrayList<Class<?>>();
		ClassLoader loader = LocatorTestRig.class.getClassLoader();
		URL url = loader.getResource(PACKAGE.replace('.', '/') + "/LocatorService.class");
		File root = new File(url.toURI()).getParentFile();
		collect(root, PACKAGE, loader, result);
		return result;
	}

	private static void collect(File dir, String pkg, ClassLoader loader, List<Class<?>> result) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				collect(f, pkg + "." + name, loader, result);
			} else if (name.endsWith(".class") && !name.contains("$")) {
				result.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, loader));
			}
		}
	}
}
