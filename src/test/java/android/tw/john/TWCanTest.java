/*
 * Runs TWCan through Robolectric the way an app would, with each test creating it against a
 * callback that records every call as a line in mCalls instead of printing it. Frames reach TWCan
 * through TWCanExample.send, which delivers them over the TWUtil link and then idles the main
 * looper, so callbacks have already run when a test checks them. assertCalls compares the recorded
 * lines and clears them. Static model state in TWCan is reset before each test, and TWCan is
 * destroyed and the reverse setting cleared after it, because both outlive a single test.
 */
package android.tw.john;

import static android.tw.john.TWCanExample.bytes;
import static android.tw.john.TWCanExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each job through TWCan as an app does, with the car played through the MCU link. */
@RunWith(RobolectricTestRunner.class)
public class TWCanTest {
	/**
	 * TWUtil.write looks up this exact name, a group and a key joined by a newline. Settings are
	 * static, so destroy sets it back to 0 for later tests.
	 */
	private static final String REVERSE_UNUSED = "car_reverse\nreverse_unused";

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<String> mCalls = new ArrayList<String>();
	/**
	 * Overriding line collects the lines in call order, which assertCalls relies on.
	 */
	private final TWCanExample.Callback mCallback = new TWCanExample.Callback() {
		@Override
		protected void line(String line) {
			mCalls.add(line);
		}
	};
	/**
	 * Not final, because mcuSpeedTrustedAfterMatchingGpsAndRestored replaces it with a fresh
	 * instance.
	 */
	private TWCan mCan = new TWCan();

	@Before
	public void resetModel() throws Exception {
		// mModel and mCType are static, so a version sent in one test would otherwise carry into
		// the next. versionPicksModelAndCanType calls this again before each further version
		// string.
		setStatic("mModel", -1);
		setStatic("mCType", 0);
	}

	@After
	public void destroy() {
		// Runs even when the test already destroyed the object, so onDestroy must tolerate a
		// second call.
		mCan.onDestroy();
		TWUtil.setSetting(REVERSE_UNUSED, 0);
	}

	/**
	 * The target is null because the fields are static, and setInt needs them to be int fields.
	 */
	private static void setStatic(String name, int value) throws Exception {
		Field field = TWCan.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(null, value);
	}

	/** Checks the calls since the last check. */
	private void assertCalls(String... expected) {
		// The whole list is compared, so an extra or missing call fails too. Clearing it means
		// each check sees only the calls since the previous check.
		assertEquals(Arrays.asList(expected), mCalls);
		mCalls.clear();
	}

	private void create(String version) {
		assertTrue(mCan.onCreate(mContext, mCallback));
		// Code 266 carries the version string as obj, as in TWCanExample.
		send(266, 0, 0, version);
	}

	private void simulateGps(float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(speed);
		shadowOf((LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling the looper lets the location listener run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lifecycleRefusesBadArgumentsAndStopsOnPauseAndDestroy() {
		assertFalse(mCan.onCreate(null, mCallback));
		assertFalse(mCan.onCreate(mContext, null));
		assertTrue(mCan.onCreate(mContext, mCallback));
		assertFalse(mCan.onResume(4));
		assertFalse(mCan.onResume(-1));
		assertFalse(mCan.onResume(1, 11));
		SystemProperties.set("persist.can.speed", "1");
		assertTrue(mCan.onResume(1));
		// arg1 is reported divided by 100: 6000 becomes 60, and arg2 passes through as 2.
		send(1291, 6000, 2, null);
		assertCalls("onMCU 60 2");
		mCan.onPause();
		send(1291, 6000, 2, null);
		assertCalls();
		mCan.onDestroy();
		send(523, 1, 0, null);
		assertCalls();
	}

	@Test
	public void versionPicksModelAndCanType() throws Exception {
		assertTrue(mCan.onCreate(mContext, mCallback));
		send(1281, 0x22, 0, bytes("03 00 00 00"));
		// Before any version arrives, this CAN frame gives no call.
		assertCalls();
		// model 0x21 (33), CAN type 0: levels doubled
		send(266, 0, 0, "MCU-V1-210-2024");
		send(1281, 0x22, 0, bytes("03 00 00 00"));
		assertCalls("onRRadar 100 255 255 255");
		// model 0x95 (149), CAN type 2: its own door frame
		resetModel();
		send(266, 0, 0, "MCU-V1-952");
		send(1281, 0x14, 0, bytes("80"));
		assertCalls("onDoor true false false false false false");
		// no third field: model 0, levels as sent
		resetModel();
		send(266, 0, 0, "MCU-V1");
		send(1281, 0x22, 0, bytes("03 00 00 00"));
		assertCalls("onRRadar 50 255 255 255");
	}

	@Test
	public void reverseReportsChangesAndReplays() {
		assertTrue(mCan.onCreate(mContext, mCallback));
		send(523, 1, 0, null);
		send(523, 1, 0, null);
		// This reverse code with arg1 0 reports onReverse 0. The repeated 523 on the line before
		// reports nothing because the value has not changed.
		send(40732, 0, 0, null);
		send(524, 2, 0, null);
		assertCalls("onReverse 1", "onReverse 0", "onLRReverse 2");
		// Resuming with 0xff replays the current reverse and left-right reverse states.
		assertTrue(mCan.onResume(0xff));
		assertCalls("onReverse 0", "onLRReverse 2");
		SystemProperties.set("persist.can.lrreverse", "1");
		send(524, 3, 0, null);
		assertCalls();
	}

	@Test
	public void reverseUnusedSettingSilencesReverse() {
		TWUtil.setSetting(REVERSE_UNUSED, 1);
		assertTrue(mCan.onCreate(mContext, mCallback));
		send(523, 1, 0, null);
		send(40732, 1, 0, null);
		assertCalls();
	}

	@Test
	public void mcuRadarScalesAndPropertiesBlank() {
		assertTrue(mCan.onCreate(mContext, mCallback));
		// levels 50 of 100 and 0 of 100 give 6 and 1; 100 of 100 gives 0, sent as 255
		send(1287, 0, 0, bytes("32 00 00 00 64 64 64 64 64 64"));
		assertCalls("onRRadar 100 16 16 16", "onFRadar 255 255 255 255");
		// the MCU radar (34055) shows only on a side where the CAN radar reports nothing
		send(34055, 0, 0, bytes("00 00 00 00 64 00 00 00 00 64"));
		assertCalls("onFRadar 16 16 16 16");
		SystemProperties.set("persist.can.fradar", "1");
		send(1287, 0, 0, bytes("32 00 00 00 64 32 00 00 00 64"));
		assertCalls("onRRadar 100 16 16 16", "onFRadar 255 255 255 255");
		SystemProperties.set("persist.can.radar", "1");
		send(1287, 0, 0, bytes("32 00 00 00 64 32 00 00 00 64"));
		assertCalls("onRRadar 255 255 255 255", "onFRadar 255 255 255 255");
	}

	@Test
	public void canRadarPerModel() throws Exception {
		create("MCU-V1-210");
		send(1281, 0x23, 0, bytes("01 02 03 00"));
		// Levels 1, 2 and 3 give 33, 66 and 100, and 0 gives 255.
		assertCalls("onFRadar 33 66 100 255");
		resetModel();
		// model 0x96 (150): rear and front in one frame, levels 0..4 give 2..10
		send(266, 0, 0, "MCU-V1-960");
		send(1281, 0x32, 0, bytes("02 01 02 03 00 05 04"));
		assertCalls("onRRadar 66 100 100 133", "onFRadar 33 255 255 166");
	}

	@Test
	public void doorsSwapBySetting() {
		create("MCU-V1-100");
		send(1285, 0, 0, bytes("40"));
		assertCalls("onDoor true false false false false false");
		// model 0x10 (16): bits of the second byte
		send(1281, 0x24, 0, bytes("00 21"));
		assertCalls("onDoor true false false false false true");
		// front swap, then left swap: front left ends at front right
		Settings.System.putInt(mContext.getContentResolver(), "SYSTEM_DOOR", 5);
		send(1285, 0, 0, bytes("40"));
		assertCalls("onDoor false true false false false false");
	}

	@Test
	public void steeringAngle() {
		create("MCU-V1-210");
		send(34054, 0, 0, bytes("00 00 e8 03"));
		send(1286, 0, 0, bytes("f4 01 e8 03"));
		// -2000 of 1000 is clamped to the end of the scale
		send(1286, 0, 0, bytes("30 f8 e8 03"));
		send(34054, 0, 0, bytes("00 00 e8 03"));
		// model 33: signed 16 bits, -100
		send(1281, 0x29, 0, bytes("9c ff"));
		// Five frames give only four calls.
		assertCalls("onAngle 0", "onAngle 390", "onAngle -780", "onAngle -16");
	}

	@Test
	public void forcedMcuSpeedDropsInvalidAndSilencesGps() {
		SystemProperties.set("persist.can.speed", "1");
		assertTrue(mCan.onCreate(mContext, mCallback, true));
		assertTrue(mCan.onResume(1));
		// 0xffff is dropped, and the GPS fix of 20 gives no onGps while the speed property forces
		// MCU speed.
		send(1291, 0xffff, 0, null);
		simulateGps(20);
		send(1291, 4550, 1, null);
		assertCalls("onMCU 45 1");
	}

	@Test
	public void mcuSpeedTrustedAfterMatchingGpsAndRestored() {
		assertTrue(mCan.onCreate(mContext, mCallback, true));
		assertTrue(mCan.onResume(1));
		simulateGps(25);
		assertCalls("onGps 25");
		// GPS 25 m/s is 90 km/h, and frame 9000 reads as 90. Four matching frames report nothing,
		// and the fifth reports.
		for (int i = 0; i < 4; i++) {
			send(1291, 9000, 0, null);
		}
		assertCalls();
		send(1291, 9000, 0, null);
		assertCalls("onMCU 90 0");
		mCan.onDestroy();
		// A fresh instance reports the MCU speed at once, so the trust outlives the old instance.
		mCan = new TWCan();
		assertTrue(mCan.onCreate(mContext, mCallback, true));
		assertTrue(mCan.onResume(1));
		send(1291, 6000, 0, null);
		assertCalls("onMCU 60 0");
	}

	@Test
	public void accOnlyWithChecking() {
		assertTrue(mCan.onCreate(mContext, mCallback, true, false));
		send(514, 1, 0, null);
		send(514, 5, 0, null);
		send(33282, 1, 0, null);
		send(33282, 5, 0, null);
		// On both codes, arg1 1 gives false and 5 gives true.
		assertCalls("onAcc false", "onAcc true", "onAcc false", "onAcc true");
		mCan.onDestroy();
		// With the third argument false, the same frames give no calls.
		assertTrue(mCan.onCreate(mContext, mCallback, false, false));
		send(514, 5, 0, null);
		send(33282, 5, 0, null);
		assertCalls();
	}
}
