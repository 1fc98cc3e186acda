/*
 * Decodes vehicle messages received through a TWUtil handle into callback events: reverse state,
 * front and rear radar distances, steering angle, door states, ACC power and speed. onCreate opens
 * the handle for a fixed list of message codes and installs a main-looper Handler whose switch
 * decodes each code. For code 1281 the decoding depends on a model and CAN type parsed once from
 * the version reply. onResume sets up MCU speed reporting and may start GPS updates, onPause stops
 * both, and onDestroy releases the handle and the listener. MCU speed is reported only when forced
 * by a property or once it has matched GPS speed enough times; that result is persisted in shared
 * preferences.
 */
package android.tw.john;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

public class TWCan {
	private static final String TAG = "TWCan";

	/**
	 * Events raised by the Handler arrive on the context's main looper. Radar values are 0..200 or
	 * 255 for nothing shown, and angles lie in -780..780.
	 */
	public static interface ICallback {
		public void onReverse(int reverse);

		public void onLRReverse(int lrreverse);

		public void onRRadar(int l, int cl, int cr, int r);

		public void onFRadar(int l, int cl, int cr, int r);

		public void onGps(int speed);

		public void onMCU(int speed, int rev);

		public void onAngle(int angle);

		public void onDoor(boolean fl, boolean fr, boolean bl, boolean br,
				boolean b, boolean f);

		public void onAcc(boolean acc);
	}

	private TWUtil mTWUtil = null;
	private Context mContext = null;
	private ICallback mCallback = null;
	private Handler mHandler = null;
	/**
	 * Read from persist.can.speed on each onResume; 1 forces MCU speed reports and suppresses GPS
	 * speed reports while MCU speed is enabled.
	 */
	private int mSpeedForce = 0;
	private boolean mGpsEn = false;

	/**
	 * Leaves GPS listening and the MCU/GPS speed comparison off.
	 */
	public boolean onCreate(Context c, ICallback call) {
		return onCreate(c, call, false);
	}

	/**
	 * mAccCheck is set before delegating, so it changes even when the handle is already open; ACC
	 * messages are reported only while it is true.
	 */
	public boolean onCreate(Context c, ICallback call, boolean acc,
			boolean gpsen) {
		mAccCheck = acc;
		return onCreate(c, call, gpsen);
	}

	/**
	 * A second call returns true and changes nothing. Null arguments, or a null result from
	 * TWUtil.open, return false and leave every field unset.
	 */
	public boolean onCreate(Context c, ICallback call, boolean gpsen) {
		if (mTWUtil != null)
			return true;
		if ((c == null) || (call == null))
			return false;
		// The negative entries are the 16-bit views of codes above 32767: -32254 is 33282, -31482
		// is 34054, -31481 is 34055 and -24804 is 40732, so the handler can receive those codes.
		final short cmds[] = { 266, 514, 523, 524, 1281, 1285, 1286, 1287,
				1291, -32254, -31482, -31481, -24804 };
		mTWUtil = TWUtil.open(0, cmds, 0);
		if (mTWUtil == null)
			return false;
		mContext = c;
		mCallback = call;
		mGpsEn = gpsen;
		// Bound to the main looper, so decoding and all callbacks raised here run on that thread.
		mHandler = new Handler(mContext.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// A short payload or a wrong obj type throws here; the message is logged with its
				// codes and dropped.
				try {
					switch (msg.what) {
					case 266:
						if (msg.arg1 == 0) {
							// third field of the version string: model (2 hex digits), then CAN type
							String n[] = ((String) msg.obj).split("-");
							// mModel is static, so the model is parsed only once for all
							// instances. On a parse failure it becomes 0, which stops the request
							// at the end of onCreate from being sent again.
							if (mModel == -1) {
								try {
									String n2 = n[2];
									mModel = Integer.parseInt(n2.substring(0,
											2), 16);
									try {
										mCType = Integer.parseInt(n2
												.substring(2, 3), 16);
									} catch (Exception e) {
									}
								} catch (Exception e) {
								}
								if (mModel == -1)
									mModel = 0;
							}
						}
						break;
					case 514:
					case 33282:
						// arg1 1 reports ACC off and 5 reports ACC on; other values are ignored.
						if (!mAccCheck)
							break;
						if (msg.arg1 == 1) {
							mCallback.onAcc(false);
						} else {

							if (msg.arg1 == 5) {
								mCallback.onAcc(true);
							}
						}
						break;
					case 523:
					case 40732:
						// A nonzero result from the reverse_unused query in onCreate turns off
						// reverse reporting from these messages.
						if (mReverseUnused > 0)
							break;
						// Only changes are reported. The last value is kept so onResume(0xff) can
						// replay it.
						if (mReverse != msg.arg1) {
							mReverse = msg.arg1;
							mCallback.onReverse(mReverse);
						}
						break;
					case 524:
						if (mLRReverse != msg.arg1) {
							mLRReverse = msg.arg1;
							// mLRReverse is stored before the property check, so a suppressed 3
							// still counts as the current state.
							if ((mLRReverse == 3) && (SystemProperties.getInt(
									"persist.can.lrreverse", 0) != 0))
								break;
							mCallback.onLRReverse(mLRReverse);
						}
						break;
					case 1281:
						byte[] data = (byte[]) msg.obj;
						// mCType 1 and 2 have their own model tables, chosen by arg1 or arg2
						// depending on the model. Any other type falls through to the shared model
						// tables below.
						if (mCType == 1) {
							if ((mModel == 33) || (mModel == 34)
									|| (mModel == 35) || (mModel == 38)
									|| (mModel == 39)) {
								switch (msg.arg1) {
								case 0x22:
									setRRadar(toV22(data[0] & 0xff),
											toV22(data[1] & 0xff),
											toV22(data[2] & 0xff),
											toV22(data[3] & 0xff));
									break;
								case 0x23:
									setFRadar(toV22(data[0] & 0xff),
											toV22(data[1] & 0xff),
											toV22(data[2] & 0xff),
											toV22(data[3] & 0xff));
									break;
								case 0x24:
									setDoor2(data[0] & 0xf8);
									break;
								case 0x29:
									// The high byte is sign-extended and the low byte masked,
									// giving a signed 16-bit value. Example: {0x00, 0xFF} gives
									// -256; setSW5 turns that into 13 + 240 = 253, and the angle
									// is -42.
									setSW5(data[1] << 8 | data[0] & 0xff);
									break;
								}
							} else if (mModel == 244) {
								switch (msg.arg2) {
								case 0x28:
									setDoor4(data[0] & 0xff);
									break;
								case 0x30:
									setSW1((data[1] << 8) | (data[0] & 0xff));
									break;
								}
							} else if (mModel != -1) {
								switch (msg.arg2) {
								case 0x32: {
									if (data[0] == 0) {
										// Each rear distance is toV1 of its byte, with data[1] as
										// the limit; the frame is used only when data[0] is 0.
										setRRadar(toV1(data[2] & 0xff,
												data[1] & 0xff), toV1(data[3] & 0xff,
												data[1] & 0xff), toV1(data[4] & 0xff,
												data[1] & 0xff), toV1(data[5] & 0xff,
												data[1] & 0xff));
									}
								}
									break;
								}
							}
							break;
						} else if (mCType == 2) {
							if (mModel == 149) {
								switch (msg.arg1) {
								case 0x14:
									setDoor1(data[0] & 0xf8);
									break;
								}
							} else if (mModel == 151) {
								switch (msg.arg2) {
								case 0xd0:
									setDoor3(data[0] & 0x1f);
									break;
								}
							} else if (mModel == 181) {
								switch (msg.arg1) {
								case 0x08:
									setDoor1(data[0] & 0xf8);
									break;
								case 0x1C:
									setRRadar(data[0] & 0xff, data[1] & 0xff,
											data[2] & 0xff, data[3] & 0xff);
									break;
								case 0x24: {
									int sw6 = data[0] & 0x7f;
									if ((data[0] & 0x80) == 0x80)
										sw6 = -sw6;
									setSW6(sw6);
								}
									break;
								}
							} else if (mModel != -1) {
								switch (msg.arg1) {
								case 0x38:
									setDoor1(data[0] & 0xf8);
									break;
								case 0x32:
								case 0x42:
									// Both frame kinds need data[0] == 2. Centre-left and
									// centre-right are both taken from data[2].
									if (data[0] == 2) {
										switch (msg.arg1) {
										case 0x32:
											setRRadar(
													toV2(data[1] & 0xff),
													toV2(data[2] & 0xff),
													toV2(data[2] & 0xff),
													toV2(data[3] & 0xff));
											break;
										case 0x42:
											setFRadar(
													toV2(data[1] & 0xff),
													toV2(data[2] & 0xff),
													toV2(data[2] & 0xff),
													toV2(data[3] & 0xff));
											break;
										}
									}
									break;
								}
							}
							break;
						}
						else if ((mModel == 33) || (mModel == 34)
								|| (mModel == 35) || (mModel == 38)
								|| (mModel == 39)) {
							switch (msg.arg1) {
							case 0x22:
								setRRadar(toV22(data[0] & 0xff),
										toV22(data[1] & 0xff),
										toV22(data[2] & 0xff),
										toV22(data[3] & 0xff));
								break;
							case 0x23:
								setFRadar(toV22(data[0] & 0xff),
										toV22(data[1] & 0xff),
										toV22(data[2] & 0xff),
										toV22(data[3] & 0xff));
								break;
							case 0x24:
								setDoor2(data[0] & 0xf8);
								break;
							case 0x29:
								setSW5(data[1] << 8 | data[0] & 0xff);
								break;
							}
						} else if (mModel == 48) {
							switch (msg.arg1) {
							case 0x1E:
								// Rear radar is taken only when bit 7 of data[4] is set.
								if ((data[4] & 0x80) == 0x80)
									setRRadar(data[0] & 0xff, data[1] & 0xff,
											data[2] & 0xff, data[3] & 0xff);
								break;
							case 0x24:
								setDoor2(data[0] & 0xf8);
								break;
							case 0x29:
								// Extends a 12-bit signed value by filling the top four bits of
								// the high byte. Example: {0x00, 0x08} becomes -2048; setSW7 gives
								// -1365, which clamps to 0 and an angle of 780.
								if ((data[1] & 0x08) == 0x08)
									data[1] |= 0xf0;
								setSW7(data[1] << 8 | data[0] & 0xff);
								break;
							}
						} else if ((mModel == 150) || (mModel == 153)) {
							switch (msg.arg1) {
							case 0x32:
								if (data[0] == 2) {
									setRRadar(toV2(data[1] & 0xff),
											toV2(data[2] & 0xff),
											toV2(data[2] & 0xff),
											toV2(data[3] & 0xff));
									setFRadar(toV2(data[4] & 0xff),
											toV2(data[5] & 0xff),
											toV2(data[5] & 0xff),
											toV2(data[6] & 0xff));
								}
								break;
							case 0x38:
								setDoor1(data[0] & 0xf8);
								break;
							}
						} else if (mModel != -1) {
							switch (msg.arg1) {
							case 0x22:
								// Models 17 and 22 send raw distances that toV11 groups into 1..11
								// before scaling; the others pass the bytes through unchanged.
								if ((mModel == 17) || (mModel == 22)) {
									setRRadar(toV11(data[0] & 0xff),
											toV11(data[1] & 0xff),
											toV11(data[2] & 0xff),
											toV11(data[3] & 0xff));
								} else {
									setRRadar(data[0] & 0xff, data[1] & 0xff,
											data[2] & 0xff, data[3] & 0xff);
								}
								break;
							case 0x23:
								if ((mModel == 17) || (mModel == 22)) {
									setFRadar(toV11(data[0] & 0xff),
											toV11(data[1] & 0xff),
											toV11(data[2] & 0xff),
											toV11(data[3] & 0xff));
								} else {
									setFRadar(data[0] & 0xff, data[1] & 0xff,
											data[2] & 0xff, data[3] & 0xff);
								}
								break;
							case 0x24:
								if ((mModel == 16) || (mModel == 18)
										|| (mModel == 19))
									setDoor3(data[1] & 0x3f);
								else if ((mModel == 17) || (mModel == 22))
									if ((data[0] & 0x01) == 0x01)
										setDoor2(data[0] & 0xfc);
									else
										setDoor2(0);
								else
									setDoor2(data[0] & 0xf8);
								break;
							case 0x26:
								if ((mModel == 16) || (mModel == 18))
									setSW3(data[1] << 8 | data[0] & 0xff);
								else if (mModel == 19)
									setSW4(data[1] << 8 | data[0] & 0xff);
								else if ((mModel == 128) || (mModel == 134))
									setSW8(data[1] << 8 | data[0] & 0xff);
								break;
							case 0x29:
								if ((mModel == 17) || (mModel == 22))
									setSW2(data[1] << 8 | data[0] & 0xff);
								break;
							case 0x41:
								if ((mModel == 16) || (mModel == 18)
										|| (mModel == 19)) {
									switch (data[0]) {
									case 1:
										setDoor3(data[1] & 0x1f);
										break;
									}
								}
								break;
							}
						}
						break;
					case 1285:
						setDoor2(((byte[]) msg.obj)[0] & 0xf8);
						break;
					case 1286:
					case 34054:
						// After any 1286 message, mTrack stays true and later 34054 messages are
						// ignored, so 1286 wins when both arrive.
						if (msg.what == 1286) {
							mTrack = true;
						}
						if ((mTrack) && (msg.what == 34054)) {
							break;
						}
						byte[] sw = (byte[]) msg.obj;
						// Two little-endian signed 16-bit values: the current angle and its
						// full-scale maximum, passed to setSW(sw, max).
						setSW(sw[1] << 8 | sw[0] & 0xff, sw[3] << 8
								| sw[2] & 0xff);
						break;
					case 34055:
						data = (byte[]) msg.obj;
						// Used only when the last setRRadar or setFRadar call left its flag false,
						// meaning all zeros or radar turned off. Direct radar frames therefore
						// take priority over this code.
						if (!mMcuRRadar) {
							setRRadars(toV(data[0] & 0xff, data[4] & 0xff),
									toV(data[1] & 0xff, data[4] & 0xff),
									toV(data[2] & 0xff, data[4] & 0xff),
									toV(data[3] & 0xff, data[4] & 0xff));
						}
						if (!mMcuFRadar) {
							setFRadars(toV(data[5] & 0xff, data[9] & 0xff),
									toV(data[6] & 0xff, data[9] & 0xff),
									toV(data[7] & 0xff, data[9] & 0xff),
									toV(data[8] & 0xff, data[9] & 0xff));
						}
						break;
					case 1287:
						data = (byte[]) msg.obj;
						// data[0..3] are rear distances with data[4] as their limit; data[5..8]
						// are front distances with data[9] as their limit.
						setRRadar(toV(data[0] & 0xff, data[4] & 0xff),
								toV(data[1] & 0xff, data[4] & 0xff),
								toV(data[2] & 0xff, data[4] & 0xff),
								toV(data[3] & 0xff, data[4] & 0xff));
						setFRadar(toV(data[5] & 0xff, data[9] & 0xff),
								toV(data[6] & 0xff, data[9] & 0xff),
								toV(data[7] & 0xff, data[9] & 0xff),
								toV(data[8] & 0xff, data[9] & 0xff));
						break;
					case 1291:
						int speed = msg.arg1;
						int rev = msg.arg2;
						if (mMCUSpeedEn) {
							// 0xffff means no speed, and such messages are skipped entirely.
							if (speed != 0xffff) {
								// trust the MCU speed once it repeatedly matches the GPS speed,
								// checked above 72 km/h (the GPS speed is in m/s)
								if ((mGpsEn) && (mSpeedForce == 0)
										&& (mCheckMCUSpeed == 0)
										&& (mGpsSpeed * 3.6f > 72)) {
									// mGpsSpeed is in m/s, so a speed in hundredths of km/h gives
									// a ratio of 360. Example: GPS 25 m/s and MCU 9000 give 360,
									// which is inside the window and counts as a match.
									float per = speed / mGpsSpeed;
									if ((per > 324) && (per < 425)) {
										mMCUSpeedCount++;
										// Matches accumulate across messages, and a non-matching
										// message does not reset the count. The fifth match sets
										// the check and persists it.
										if (mMCUSpeedCount >= MCU_SPEED_COUNT) {
											mCheckMCUSpeed = 1;
											saveCheckMCUSpeed();
										}
									}
								}
								if ((mSpeedForce == 1) || (mCheckMCUSpeed == 1)) {
									// The reported speed is the raw value divided by 100,
									// truncated.
									mCallback.onMCU(speed / 100, rev);
								}
							}
						}
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e) + "what=" + msg.what
							+ "arg1=" + msg.arg1 + "arg2=" + msg.arg2);
				}
			}
		};
		mTWUtil.addHandler(TAG, mHandler);
		// The version reply is handled by case 266, which sets mModel.
		if (mModel == -1) {
			mTWUtil.write(266, 0xff);
		}
		// The stored result is checked by the reverse cases; a positive value stops reverse
		// reports.
		mReverseUnused = mTWUtil.write(65283, 0, 0,
				"car_reverse\nreverse_unused");
		return true;
	}

	/**
	 * closeGps runs before mContext is cleared because removing the listener needs the context. A
	 * second call does nothing.
	 */
	public void onDestroy() {
		if (mTWUtil != null) {
			mTWUtil.removeHandler(TAG);
			mTWUtil.close(true);
			mTWUtil = null;
			mHandler = null;
			closeGps();
			mContext = null;
			mCallback = null;
			mGpsEn = false;
		}
	}

	/**
	 * GPS is closed even when the handle is null.
	 */
	public void onPause() {
		mMCUSpeedEn = false;
		if (mTWUtil != null) {
			mTWUtil.write(1291, 0);
		}
		closeGps();
	}

	/**
	 * 10 is the largest period the two-argument form accepts.
	 */
	public boolean onResume(int mcu) {
		return onResume(mcu, 10);
	}

	/**
	 * The listener is kept even when the GPS provider is off, so later calls do not try to
	 * register again until closeGps clears it.
	 */
	private void openGps() {
		if (mLocationListener == null) {
			mLocationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					// Speed is in m/s, truncated to int. It is not reported while MCU speed is
					// enabled and forced by mSpeedForce.
					mGpsSpeed = location.getSpeed();
					if ((!mMCUSpeedEn) || (mSpeedForce != 1))
						mCallback.onGps((int) mGpsSpeed);
				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
			try {
				LocationManager locMgr = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
				if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							0, 0, mLocationListener);
				}
			} catch (Exception e1) {
			}
		}
	}

	private void closeGps() {
		if (mLocationListener != null) {
			try {
				LocationManager locMgr = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
				locMgr.removeUpdates(mLocationListener);
			} catch (Exception e) {
			}
			mLocationListener = null;
		}
	}

	/**
	 * mcu 0xff only refreshes: it reloads the check, re-sends 0xff for codes 1291 and 524, replays
	 * the last reverse states, and returns true. Otherwise mcu must be 0..3 and period at most 10,
	 * and bit 0 of mcu enables MCU speed.
	 */
	public boolean onResume(int mcu, int period) {
		if (mcu == 0xff) {
			if (mGpsEn) {
				mCheckMCUSpeed = restorCheckMCUSpeed();
			}
			if (mTWUtil != null) {
				mTWUtil.write(1291, 0xff);
				mTWUtil.write(524, 0xff);
				mCallback.onReverse(mReverse);
				mCallback.onLRReverse(mLRReverse);
			}
			return true;
		}
		if ((mcu < 0) || (mcu > 3) || (period > 10))
			return false;
		if ((mcu & 1) == 1) {
			mMCUSpeedEn = true;
			if ((mGpsEn) && (mCheckMCUSpeed == 0)) {
				mCheckMCUSpeed = restorCheckMCUSpeed();
			}
		} else {
			mMCUSpeedEn = false;
		}
		if (mTWUtil != null) {
			mTWUtil.write(1291, mcu, period);
		}
		mSpeedForce = SystemProperties.getInt("persist.can.speed", 0);
		// GPS is opened unless MCU speed is both enabled and forced.
		if ((mGpsEn) && ((!mMCUSpeedEn) || (mSpeedForce != 1))) {
			openGps();
		}
		return true;
	}

	private static final int MCU_SPEED_COUNT = 5;
	private static final String CHECK = "CheckMCUSpeed";
	private static final String CHECK_COUNT = "CheckMCUSpeedCount";

	/**
	 * Each restore counts toward a limit. While the stored count is below 100, the count is
	 * incremented and the saved check is returned. Once it reaches 100, the 101st restore since
	 * the last save clears both values and returns 0, so the MCU/GPS match must be found again.
	 */
	private int restorCheckMCUSpeed() {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		int check = prefs.getInt(CHECK, 0);
		int checkcount = prefs.getInt(CHECK_COUNT, 0);
		if (checkcount < 100) {
			final Editor ed = prefs.edit();
			ed.putInt(CHECK_COUNT, ++checkcount);
			ed.commit();
			return check;
		}
		final Editor ed = prefs.edit();
		ed.putInt(CHECK, 0);
		ed.putInt(CHECK_COUNT, 0);
		ed.commit();
		return 0;
	}

	/**
	 * Saving also resets the restore count to 0.
	 */
	private void saveCheckMCUSpeed() {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		final Editor ed = prefs.edit();
		ed.putInt(CHECK, mCheckMCUSpeed);
		ed.putInt(CHECK_COUNT, 0);
		ed.commit();
	}

	/**
	 * SYSTEM_DOOR bits swap door pairs in this order: 0x01 the front pair, 0x02 the back pair,
	 * 0x04 the left side, 0x08 the right side. Example with 0x05 and fl=A, fr=B, bl=C: the front
	 * swap gives fl=B, fr=A, then the left swap gives fl=C, bl=B.
	 */
	private void setDoor(boolean fl, boolean fr, boolean bl, boolean br,
			boolean b, boolean f) {
		boolean cF = false;
		boolean cB = false;
		boolean cL = false;
		boolean cR = false;
		int config = Settings.System.getInt(mContext.getContentResolver(),
				"SYSTEM_DOOR", 0);
		if ((config & 0x01) == 0x01)
			cF = true;
		if ((config & 0x02) == 0x02)
			cB = true;
		if ((config & 0x04) == 0x04)
			cL = true;
		if ((config & 0x08) == 0x08)
			cR = true;
		boolean t = false;
		if (cF) {
			t = fl;
			fl = fr;
			fr = t;
		}
		if (cB) {
			t = bl;
			bl = br;
			br = t;
		}
		if (cL) {
			t = fl;
			fl = bl;
			bl = t;
		}
		if (cR) {
			t = fr;
			fr = br;
			br = t;
		}
		mCallback.onDoor(fl, fr, bl, br, b, f);
	}

	/**
	 * Bits 7 to 2 map in turn to fl, fr, bl, br, b and f.
	 */
	private void setDoor1(int door) {
		boolean fl = false;
		boolean fr = false;
		boolean bl = false;
		boolean br = false;
		boolean b = false;
		boolean f = false;
		if ((door & 0x80) == 0x80)
			fl = true;
		if ((door & 0x40) == 0x40)
			fr = true;
		if ((door & 0x20) == 0x20)
			bl = true;
		if ((door & 0x10) == 0x10)
			br = true;
		if ((door & 0x08) == 0x08)
			b = true;
		if ((door & 0x04) == 0x04)
			f = true;
		setDoor(fl, fr, bl, br, b, f);
	}

	/**
	 * Same layout as setDoor1, except that bit 7 is fr, bit 6 fl, bit 5 br and bit 4 bl.
	 */
	private void setDoor2(int door) {
		boolean fl = false;
		boolean fr = false;
		boolean bl = false;
		boolean br = false;
		boolean b = false;
		boolean f = false;
		if ((door & 0x80) == 0x80)
			fr = true;
		if ((door & 0x40) == 0x40)
			fl = true;
		if ((door & 0x20) == 0x20)
			br = true;
		if ((door & 0x10) == 0x10)
			bl = true;
		if ((door & 0x08) == 0x08)
			b = true;
		if ((door & 0x04) == 0x04)
			f = true;
		setDoor(fl, fr, bl, br, b, f);
	}

	/**
	 * Uses bits 0 to 5, in turn fl, fr, bl, br, b and f.
	 */
	private void setDoor3(int door) {
		boolean fl = false;
		boolean fr = false;
		boolean bl = false;
		boolean br = false;
		boolean b = false;
		boolean f = false;
		if ((door & 0x01) == 0x01)
			fl = true;
		if ((door & 0x02) == 0x02)
			fr = true;
		if ((door & 0x04) == 0x04)
			bl = true;
		if ((door & 0x08) == 0x08)
			br = true;
		if ((door & 0x10) == 0x10)
			b = true;
		if ((door & 0x20) == 0x20)
			f = true;
		setDoor(fl, fr, bl, br, b, f);
	}

	/**
	 * Follows setDoor2 for bits 7 to 3 and never sets f. Bit 0 also marks fl, and bit 1 marks fr
	 * only when no other side door is set.
	 */
	private void setDoor4(int door) {
		boolean fl = false;
		boolean fr = false;
		boolean bl = false;
		boolean br = false;
		boolean b = false;
		boolean f = false;
		if ((door & 0x80) == 0x80)
			fr = true;
		if ((door & 0x40) == 0x40)
			fl = true;
		if ((door & 0x20) == 0x20)
			br = true;
		if ((door & 0x10) == 0x10)
			bl = true;
		if ((door & 0x08) == 0x08)
			b = true;
		if ((fl == false) && ((door & 0x01) == 0x01))
			fl = true;
		if ((fr == false) && (br == false) && (bl == false)
				&& ((door & 0x02) == 0x02))
			fr = true;
		setDoor(fl, fr, bl, br, b, f);
	}

	/**
	 * setSW1 to setSW8 divide by a model scale (a negative scale flips direction), truncate toward
	 * zero, centre on 240 and clamp to 0..480 before setSW.
	 */
	private void setSW1(int sw) {
		sw = (int) (sw / -40.5);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW2(int sw) {
		sw = (int) (sw / -82.6);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW3(int sw) {
		sw = (int) (sw / 52.2);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW4(int sw) {
		sw = (int) (sw / 2.2);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW5(int sw) {
		sw = (int) (sw / -19.2);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW6(int sw) {
		sw = (int) (sw / 0.2);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW7(int sw) {
		sw = (int) (sw / 1.5);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW8(int sw) {
		sw = (int) (sw / 32.5);
		sw += 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW(int sw, int max) {
		// Example: sw == max gives 0 and an angle of 780, sw == -max gives 480 and -780, and sw 0
		// gives 0. A max of 0 throws, and the Handler's catch logs it.
		sw = -sw * 240 / max + 240;
		if (sw > 480)
			sw = 480;
		else if (sw < 0)
			sw = 0;
		setSW(sw);
	}

	private void setSW(int sw) {
		// Maps 0..480 linearly onto 780..-780, with 240 giving 0.
		mCallback.onAngle(-(sw - 240) * 780 / 240);
	}

	private void setFRadar(int l, int cl, int cr, int r) {
		// radar display can be turned off by system property
		if ((SystemProperties.getInt("persist.can.radar", 0) != 0)
				|| (SystemProperties.getInt("persist.can.fradar", 0) != 0)) {
			mCallback.onFRadar(255, 255, 255, 255);
			mMcuFRadar = false;
		} else {
			// A raw 0 is shown as 255. Other values 1..12 scale to 200 per 12, so 6 gives 100 and
			// 12 gives 200.
			mCallback.onFRadar(l == 0 ? 255 : l * 200 / 12,
					cl == 0 ? 255 : cl * 200 / 12, cr == 0 ? 255 : cr * 200
							/ 12, r == 0 ? 255 : r * 200 / 12);
			// A nonzero reading sets the flag that makes code 34055 skip its front data.
			if ((l == 0) && (cl == 0) && (cr == 0) && (r == 0)) {
				mMcuFRadar = false;
			} else {
				mMcuFRadar = true;
			}
		}
	}

	private void setRRadar(int l, int cl, int cr, int r) {
		// radar display can be turned off by system property
		if (SystemProperties.getInt("persist.can.radar", 0) != 0) {
			mCallback.onRRadar(255, 255, 255, 255);
			mMcuRRadar = false;
		} else {
			mCallback.onRRadar(l == 0 ? 255 : l * 200 / 12,
					cl == 0 ? 255 : cl * 200 / 12, cr == 0 ? 255 : cr * 200
							/ 12, r == 0 ? 255 : r * 200 / 12);
			if ((l == 0) && (cl == 0) && (cr == 0) && (r == 0)) {
				mMcuRRadar = false;
			} else {
				mMcuRRadar = true;
			}
		}
	}

	/**
	 * Same mapping as setFRadar, but the flag is left unchanged, so 34055 data cannot block
	 * itself.
	 */
	private void setFRadars(int l, int cl, int cr, int r) {
		// radar display can be turned off by system property
		if ((SystemProperties.getInt("persist.can.radar", 0) != 0)
				|| (SystemProperties.getInt("persist.can.fradar", 0) != 0)) {
			mCallback.onFRadar(255, 255, 255, 255);
		} else {
			mCallback.onFRadar(l == 0 ? 255 : l * 200 / 12,
					cl == 0 ? 255 : cl * 200 / 12, cr == 0 ? 255 : cr * 200
							/ 12, r == 0 ? 255 : r * 200 / 12);
		}
	}

	private void setRRadars(int l, int cl, int cr, int r) {
		// radar display can be turned off by system property
		if (SystemProperties.getInt("persist.can.radar", 0) != 0) {
			mCallback.onRRadar(255, 255, 255, 255);
		} else {
			mCallback.onRRadar(l == 0 ? 255 : l * 200 / 12,
					cl == 0 ? 255 : cl * 200 / 12, cr == 0 ? 255 : cr * 200
							/ 12, r == 0 ? 255 : r * 200 / 12);
		}
	}

	private int toV(int v, int m) {
		// v below m scales to 1..11 and anything else gives 0, which is shown as 255. Example: v 5
		// and m 10 give 6. Because v is masked to 0..255, m 0 returns 0 without dividing.
		return v < m ? (v * 11 / m + 1) : 0;
	}

	private int toV1(int v, int m) {
		// v below m gives v + 1, otherwise 0.
		return v < m ? (v + 1) : 0;
	}

	private int toV2(int v) {
		// 0..4 give 2, 4, 6, 8 and 10; 5 or more gives 0.
		return v >= 5 ? 0 : ((v + 1) << 1);
	}

	private int toV11(int v) {
		// 0 gives 1, 1..165 fall into buckets of 15 giving 1..11 (31 gives 3), and above 165 gives
		// 0.
		if (v == 0)
			return 1;
		else if (v > 165)
			return 0;
		else
			return (v - 1) / 15 + 1;
	}

	private int toV22(int v) {
		// Doubles the raw step, so 6 becomes 12, which setRRadar shows as 200.
		return v << 1;
	}

	private int mReverse = 0;
	/**
	 * Set from the write in onCreate; a positive value stops the reverse cases from reporting.
	 */
	private int mReverseUnused = 0;
	private int mLRReverse = 0;
	private int mCheckMCUSpeed = 0;
	/**
	 * Static, so one parsed version serves every instance. -1 means not yet known, and 0 means
	 * parsing failed.
	 */
	private static int mModel = -1;
	private static int mCType = 0;
	private LocationListener mLocationListener = null;
	private float mGpsSpeed = 0;
	private boolean mMCUSpeedEn = false;
	private int mMCUSpeedCount = 0;
	private boolean mAccCheck = false;
	/**
	 * True while the last direct front radar report had a nonzero reading; while true, front data
	 * from code 34055 is ignored.
	 */
	private boolean mMcuFRadar = false;
	private boolean mMcuRRadar = false;
	/**
	 * Becomes true on the first 1286 message and is never cleared in this class.
	 */
	private boolean mTrack = false;
}
