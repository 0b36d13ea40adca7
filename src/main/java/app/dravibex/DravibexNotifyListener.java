/*
 * Handles every type and value pair the engine sends and turns it into view state, commands back
 * to the engine, or triggers. Each non-empty pair is first passed to the view's own
 * notifyListener, if one is set. The play type covers readiness, end, data and device info
 * requests, and showing the buttons. actn, expend and directLanding become triggers, and layout
 * sets the touch region. gyro, mic and vr start or stop readers whose readings come back through
 * the view's sensorCallback.
 */
package app.dravibex;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;

import app.dravibex.TriDTypes.TriggerEvent;
import app.dravibex.sensor.MicReader;
import app.dravibex.sensor.SensorReader;

import static app.dravibex.TriDTypes.DravibexMenuState.DISABLE;
import static app.dravibex.TriDTypes.TriggerEvent.*;

final class DravibexNotifyListener implements OnNotifyListener {
	final DravibexView view;

	DravibexNotifyListener(DravibexView view) {
		this.view = view;
	}

	@Override
	public final int onNotify(String type, String value) {
		// Null is treated as empty, and a pair with either part empty is ignored.
		if (type == null) {
			type = "";
		}
		if (value == null) {
			value = "";
		}

		if (!type.equals("") && !value.equals("")) {
			if (view.notifyListener != null) {
				view.notifyListener.onNotify(type, value);
			}

			if (type.equals("play")) {
				if (value.equals("tap")) {
					view.readyReceived = true;

					// check current sound mode
					AudioManager audioManager = (AudioManager) view.context.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					// Ringer mode sets the flags: silent means sound off with no vibrate, vibrate
					// means sound off in vibrate mode, and normal means sound on. Any other mode
					// leaves the flags as they are.
					if (ringerMode == AudioManager.RINGER_MODE_SILENT) { // 무음
						view.vibrateMode = false;
						view.soundOff = true;
					} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {// 진동
						view.vibrateMode = true;
						view.soundOff = true;
					} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {// 소리
						view.vibrateMode = false;
						view.soundOff = false;
					}

					// Music already playing also forces the contents sound off.
					if (audioManager.isMusicActive()) {
						view.soundOff = true;
					}

					// notify sound
					view.notifyContents("sound", view.mediaMute || view.soundOff || view.removeSound ? "off" : "on");
				} else if (value.equals("ready")) {
					// Ready also sets the flag that ForceCloseTask checks, and runs the same
					// ringer check. It then fires LOADING_COMPLETE, sends message 100 to start
					// play and sound, and schedules message 200 to show the buttons 3200 ms later.
					view.readyReceived = true;

					// check current sound mode
					AudioManager audioManager = (AudioManager) view.context.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					if (ringerMode == AudioManager.RINGER_MODE_SILENT) { // 무음
						view.vibrateMode = false;
						view.soundOff = true;
					} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {// 진동
						view.vibrateMode = true;
						view.soundOff = true;
					} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {// 소리
						view.vibrateMode = false;
						view.soundOff = false;
					}

					if (audioManager.isMusicActive()) {
						view.soundOff = true;
					}

					// notify loading complete
					view.fireTrigger(TriggerEvent.LOADING_COMPLETE);

					// notify play & sound
					view.mainHandler.sendEmptyMessage(100);

					// show button
					view.mainHandler.sendEmptyMessageDelayed(200, 3200L);
				} else if (value.equals("end")) {
					view.fireTrigger(PLAY_COMPLETE);
				} else if (value.equals("getDataPath")) {
					// The engine data path is the view's dataUrl with the engine data file name
					// appended as a query parameter.
					view.notifyContents("getData", view.dataUrl + "&engineData=data.json");
				} else if (value.equals("showButton")) {
					// Same button setup as mainHandler message 200: DISABLE shows nothing, and the
					// close, replay and sound choices depend on menuState and adType.
					view.buttonsVisible = true;
					if (view.overlay != null) {
						if (view.menuState == DISABLE) {
							view.buttonsVisible = false;
						} else {
							if (view.menuState != TriDTypes.DravibexMenuState.CLOSE_EXCEPT) {
								if (view.adType == TriDTypes.AdType.INTERSTITIAL || view.adType == TriDTypes.AdType.INTERSTITIAL_OLD || view.adType == TriDTypes.AdType.HOME_SECTION) {
									view.overlay.setClosePath("adlib/dravibex_btn_close.png");
								}
							}

							if (view.menuState != TriDTypes.DravibexMenuState.CLOSE_ONLY) {
								if (view.adType == TriDTypes.AdType.INTERSTITIAL || view.adType == TriDTypes.AdType.INTERSTITIAL_OLD) {
									view.overlay.setReplayPath("adlib/dravibex_btn_replay.png");
									view.updateSoundState();
								}
							}

							view.overlay.layoutButtons(view.regionTop);
						}
					}
				} else if (value.equals("getDeviceInfo")) {
					// Device info sent back is the device model name.
					view.notifyContents("deviceInfo", Build.MODEL);
				}
			} else if (type.equals("actn")) {
				if (value.equals("close")) {
					view.fireTrigger(CONTENTS_CLOSE);
				} else {
					// Any other action value is passed on as CONTENTS_ACTION. The value is stored
					// on that shared enum constant, so a listener reads it with getValue.
					TriggerEvent event = CONTENTS_ACTION;
					event.setValue(value);
					view.fireTrigger(event);
				}
			} else if (type.equals("expend")) {
				if (value.equals("start")) {
					view.fireTrigger(CONTENTS_EXPAND_START);
				} else if (value.equals("complete")) {
					view.fireTrigger(CONTENTS_EXPAND_COMPLETE);
				}
			} else if (type.equals("layout")) {
				// The value holds four fractions of the contents size: left, top, width and
				// height. Any other count is ignored, and a non-numeric part throws
				// NumberFormatException out of onNotify.
				String[] ar = value.split(",");
				if (ar.length == 4) {
					view.contentsView.setTouchRegion(Float.valueOf(ar[0]), Float.valueOf(ar[1]), Float.valueOf(ar[2]), Float.valueOf(ar[3]));
					// The region top also becomes the height of the button row, so buttons already
					// shown are laid out again at the new height.
					view.regionTop = Float.valueOf(ar[1]);
					if (view.buttonsVisible) {
						view.buttonsVisible = true;
						if (view.overlay != null) {
							if (view.menuState == DISABLE) {
								view.buttonsVisible = false;
							} else {
								if (view.menuState != TriDTypes.DravibexMenuState.CLOSE_EXCEPT) {
									if (view.adType == TriDTypes.AdType.INTERSTITIAL || view.adType == TriDTypes.AdType.INTERSTITIAL_OLD || view.adType == TriDTypes.AdType.HOME_SECTION) {
										view.overlay.setClosePath("adlib/dravibex_btn_close.png");
									}
								}

								if (view.menuState != TriDTypes.DravibexMenuState.CLOSE_ONLY) {
									if (view.adType == TriDTypes.AdType.INTERSTITIAL || view.adType == TriDTypes.AdType.INTERSTITIAL_OLD) {
										view.overlay.setReplayPath("adlib/dravibex_btn_replay.png");
										view.updateSoundState();
									}
								}

								view.overlay.layoutButtons(view.regionTop);
							}
						}
					}
				}
			} else if (type.equals("point")) {
				// point events are ignored
			} else if (type.equals("gyro")) {
				if (value.equals("on")) {
					// Any running sensor reader is stopped first, so only one exists. gyro and vr
					// share this slot and replace each other.
					view.stopSensors();
					view.sensorReader = new SensorReader(view.context, "ORIENTATION", view.sensorCallback);
					view.sensorReader.start();

					view.fireTrigger(GYRO_START);
				} else if (value.equals("off")) {
					view.stopSensors();

					view.fireTrigger(GYRO_STOP);
				}
			} else if (type.equals("mic")) {
				// The mic reader has its own slot, so it can run alongside gyro or vr.
				if (value.equals("on")) {
					view.stopMic();
					view.micReader = new MicReader(view.context, view.sensorCallback);
					view.micReader.start();

					view.fireTrigger(MIC_START);
				} else if (value.equals("off")) {
					view.stopMic();

					view.fireTrigger(MIC_STOP);
				}
			} else if (type.equals("vr")) {
				if (value.equals("on")) {
					view.stopSensors();
					view.sensorReader = new SensorReader(view.context, "ROTATION_VECTOR", view.sensorCallback);
					view.sensorReader.start();

					view.fireTrigger(VR_START);
				} else if (value.equals("off")) {
					view.stopSensors();

					view.fireTrigger(VR_STOP);
				}
			} else if (type.equals("directLanding")) {
				TriggerEvent event = CONTENTS_ACTION;
				event.setValue(value);
				view.fireTrigger(event);
			}
		}
		// The same result is returned for every notification.
		return 0;
	}
}
