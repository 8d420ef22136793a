/*
 * Checks that World_PositionPostProcessor keeps a recent wifi fix in place of a fresh GPS fix, and
 * lets GPS through once the last wifi fix is older, by asserting with assertSame which instance
 * apply returns.
 */
package com.calterix.android.locator.world;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Date;

public class World_PositionPostProcessorTest {

	private static World_Position position(int source, long ageInMs) {
		// The fix's time is now minus ageInMs, so an age of 0 is fresh and 16000 is 16 s old.
		return new World_Position(source, 0, 1, 2, 0, 0, null, 0, new Date(System.currentTimeMillis() - ageInMs), 0.5f, 0.5f);
	}

	@Test
	public void signalKindDecisionReachesThePosition() {
		World_PositionPostProcessor processor = new World_PositionPostProcessor();
		// a wifi fix under 15 s old wins over a new GPS fix
		World_Position wifi = position(World_Position.PosSource_Wifi, 0);
		assertSame(wifi, processor.apply(wifi));
		assertSame(wifi, processor.apply(position(World_Position.PosSource_Gps, 0)));
		// an older one does not
		processor.apply(position(World_Position.PosSource_Wifi, 16000));
		World_Position gps = position(World_Position.PosSource_Gps, 0);
		assertSame(gps, processor.apply(gps));
	}
}
