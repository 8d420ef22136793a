package com.calterix.android.locator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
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
 * rig.setMetaData("useBLE", false);         // optional, before start()
 * rig.start();                              // onCreate; bindService now hands out its binder
 * Locator locator = new Locator(rig.app()); locator.doBind();
 * rig.await("bound", locator::isBindDone);  // runs the main looper while waiting
 * rig.gpsFix(48.137, 11.575, 8f);          // a position source for the service
 * Bundle reply = rig.request(12, null, true); // a message Locator has no sender for
 * </pre>
 */
public class LocatorTestRig extends ExternalResource {

	public static final long TIMEOUT_MS = 20000;

	private static final String PACKAGE = "com.calterix.android.locator";

	private ServiceController<LocatorService> service;

	@Override
	protected void before() {
		reset();
	}

	@Override
	protected void after() {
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

	/** Runs the main looper until the condition holds; fails after TIMEOUT_MS. */
	public void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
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

	/** A fix as the device's GPS provider reports it. */
	public void gpsFix(double latitude, double longitude, float accuracy) {
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
	 * instance of that class).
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
			Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
			List<Thread> threads = new ArrayList<Thread>();
			for (Field f : singletons) {
				halt(f.get(null), 3, seen, threads);
			}
			for (Thread t : threads) {
				t.interrupt();
			}
			for (Thread t : threads) {
				t.join(3000);
			}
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
