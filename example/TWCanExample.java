package android.tw.john;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: it plays the app, prints each callback on a line of its own, and plays the
 * car by delivering the frames of the file given with -Dframes through the MCU link's stand-in.
 * Run it with: mvn -q test -Dtest=TWCanExample -Dframes=example/frames.txt
 */
@RunWith(RobolectricTestRunner.class)
public class TWCanExample {
	/** The app's callback: each call becomes a line of its name and values, handed to line. */
	static class Callback implements TWCan.ICallback {
		protected void line(String line) {
			System.out.println(line);
		}

		private void call(String name, Object... values) {
			StringBuilder line = new StringBuilder(name);
			for (Object value : values) {
				line.append(' ').append(value);
			}
			line(line.toString());
		}

		public void onReverse(int reverse) {
			call("onReverse", reverse);
		}

		public void onLRReverse(int lrreverse) {
			call("onLRReverse", lrreverse);
		}

		public void onRRadar(int l, int cl, int cr, int r) {
			call("onRRadar", l, cl, cr, r);
		}

		public void onFRadar(int l, int cl, int cr, int r) {
			call("onFRadar", l, cl, cr, r);
		}

		public void onGps(int speed) {
			call("onGps", speed);
		}

		public void onMCU(int speed, int rev) {
			call("onMCU", speed, rev);
		}

		public void onAngle(int angle) {
			call("onAngle", angle);
		}

		public void onDoor(boolean fl, boolean fr, boolean bl, boolean br,
				boolean b, boolean f) {
			call("onDoor", fl, fr, bl, br, b, f);
		}

		public void onAcc(boolean acc) {
			call("onAcc", acc);
		}
	}

	private static int number(String text) {
		return text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16)
				: Integer.parseInt(text);
	}

	/** Hex bytes such as "9c ff". */
	static byte[] bytes(String hex) {
		String bytes[] = hex.trim().split("\\s+");
		byte data[] = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) Integer.parseInt(bytes[i], 16);
		return data;
	}

	/** Plays the car: delivers a frame from the MCU, then runs the main looper. */
	static void send(int what, int arg1, int arg2, Object obj) {
		TWUtil.deliver(what, arg1, arg2, obj);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		TWCan can = new TWCan();
		can.onCreate(RuntimeEnvironment.getApplication(), new Callback(), true,
				true);
		can.onResume(1);
		for (String line : Files.readAllLines(Paths.get(System.getProperty(
				"frames", "example/frames.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String f[] = line.split("\\s+", 4);
			int what = number(f[0]);
			Object obj = null;
			if (f.length > 3)
				obj = what == 266 ? f[3] : bytes(f[3]);
			send(what, number(f[1]), number(f[2]), obj);
		}
		can.onPause();
		can.onDestroy();
	}
}
