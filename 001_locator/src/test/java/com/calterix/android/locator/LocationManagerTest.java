package com.calterix.android.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calterix.android.locator.base.LocationServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app's LocationManager with its listeners, on the real LocatorService. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

	@Rule
	public final LocatorTestRig rig = new LocatorTestRig();

	private static class Listener implements LocationListener {
		final List<Location> received = new CopyOnWriteArrayList<Location>();

		@Override
		public void onLocationChanged(Location location) {
			received.add(location);
		}

		boolean hasFix() {
			for (Location l : received) {
				if (l.isValid()) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void everyListenerReceivesTheServicePosition() throws Exception {
		LocationManager lm = LocationManager.getService(rig.app(), "app-key");
		rig.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Listener onUi1 = new Listener();
		Listener onUi2 = new Listener();
		Listener onPollThread = new Listener();
		lm.requestLocationUpdates(activity, 0, 0, onUi1);
		lm.requestLocationUpdates(activity, 0, 0, onUi2);
		lm.requestLocationUpdates(null, 0, 0, onPollThread);
		rig.await("the binding", lm.locator::isBindDone);

		// a fix a second, as a device's GPS gives them: the service listens to GPS while its watchdog
		// lives, which nothing feeds before the poll thread, every 2 s, has bound and then triggered
		rig.await("a fix for every listener", 1000, () -> rig.gpsFix(48.137, 11.575, 8f),
				() -> onUi1.hasFix() && onUi2.hasFix() && onPollThread.hasFix());
		assertEquals(48.137, lm.getLastKnownLocation().getLatitude(), 1e-6);
		assertEquals("app-key", LocationServiceManager.getInstance().getApiKey());

		// the service works until the last listener leaves
		lm.removeUpdates(onUi1);
		lm.removeUpdates(onPollThread);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rig.receiverFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		lm.removeUpdates(onUi2);
		rig.await("the service's exit", () -> !rig.receiverFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}
}
