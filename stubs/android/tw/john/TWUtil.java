/*
 * A plain stand-in for TWUtil, the head unit's MCU link, which is part of the unit's firmware and
 * can't be had. It holds only what TWCan calls, and the device's side: setSetting sets a unit
 * setting and deliver sends a frame from the MCU to every open link that listens to its code.
 */
package android.tw.john;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TWUtil {
	private static final List<TWUtil> mLinks = new ArrayList<TWUtil>();
	private static final Map<String, Integer> mSettings = new HashMap<String, Integer>();

	private final short mCodes[];
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();

	private TWUtil(short codes[]) {
		mCodes = codes.clone();
	}

	public static TWUtil open(int type, short codes[], int flags) {
		TWUtil link = new TWUtil(codes);
		synchronized (mLinks) {
			mLinks.add(link);
		}
		return link;
	}

	public void addHandler(String tag, Handler handler) {
		synchronized (mLinks) {
			mHandlers.put(tag, handler);
		}
	}

	public void removeHandler(String tag) {
		synchronized (mLinks) {
			mHandlers.remove(tag);
		}
	}

	public void close(boolean all) {
		synchronized (mLinks) {
			mLinks.remove(this);
			mHandlers.clear();
		}
	}

	public int write(int what, int arg1) {
		return 0;
	}

	public int write(int what, int arg1, int arg2) {
		return 0;
	}

	/**
	 * Asks for a setting of the unit, such as "car_reverse\nreverse_unused", and answers its
	 * value, 0 where it is not set.
	 */
	public int write(int what, int arg1, int arg2, String name) {
		synchronized (mSettings) {
			Integer value = mSettings.get(name);
			return value == null ? 0 : value;
		}
	}

	/** The device's side: sets a setting of the unit. */
	public static void setSetting(String name, int value) {
		synchronized (mSettings) {
			mSettings.put(name, value);
		}
	}

	/**
	 * The device's side: a frame from the MCU, sent to each handler of every open link whose codes
	 * hold what, compared as 16 bits. The message carries the code read unsigned.
	 */
	public static void deliver(int what, int arg1, int arg2, Object obj) {
		synchronized (mLinks) {
			for (TWUtil link : mLinks) {
				for (short code : link.mCodes) {
					if (code == (short) what) {
						for (Handler handler : link.mHandlers.values()) {
							handler.obtainMessage(what & 0xffff, arg1, arg2, obj)
									.sendToTarget();
						}
						break;
					}
				}
			}
		}
	}
}
