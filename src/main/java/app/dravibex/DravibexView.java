/*
 * Builds and drives one engine contents view with a button overlay above it. loadEngine creates
 * the views and posts their attachment, and startContents has the engine load a package. Engine
 * callbacks arrive in DravibexNotifyListener, which writes into this view's package-private fields
 * and posts messages to mainHandler: 100 starts play and 200 lays out the buttons. Overlay taps
 * come back through onButtonClick. Outgoing events go through fireTrigger to one
 * DravibexEventListener, and engine commands go through notifyContents. Both do nothing once
 * release has cleared their target.
 */
package app.dravibex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;

import app.dravibex.TriDTypes.TriggerEvent;
import app.dravibex.sensor.MicReader;
import app.dravibex.sensor.SensorCallback;
import app.dravibex.sensor.SensorReader;

import static app.dravibex.TriDTypes.DravibexMenuState.DISABLE;
import static app.dravibex.TriDTypes.TriggerEvent.*;

/**
 * Hosts the engine contents view and a button overlay, and relays engine state to a
 * DravibexEventListener.
 */
public class DravibexView extends LinearLayout implements DravibexHost {
	RelativeLayout rootLayout;
	RegionContentsView contentsView;
	ButtonOverlayView overlay;
	MicReader micReader;
	SensorReader sensorReader;
	OnNotifyListener notifyListener;
	private DravibexEventListener dravibexListener;
	Context context;
	Activity activity;
	TriDLoader loader;
	String enginePath;

	Handler mainHandler;
	Handler engineHandler;

	String pathPrefix = "";
	String subPath = "";

	/**
	 * Set by the engine's play tap or ready; ForceCloseTask reports an error while it is still
	 * false.
	 */
	boolean readyReceived = false;
	String layoutMode = "FULL";
	String layoutArg = "";
	String dataUrl = "";

	boolean contentsTop = true;
	boolean buttonsVisible = false;
	/**
	 * The engine hears sound off when mediaMute, soundOff or removeSound is true. vibrateMode and
	 * soundOff come from the ringer mode and the sound button, while the other two come from
	 * setters.
	 */
	boolean vibrateMode = false;
	boolean soundOff = false;
	boolean removeSound = false;
	boolean mediaMute = false;
	TriDTypes.DravibexMenuState menuState = TriDTypes.DravibexMenuState.ALL;
	TriDTypes.AdType adType = TriDTypes.AdType.INTERSTITIAL;
	/**
	 * Top of the contents touch region as a fraction of height, taken from the engine's layout
	 * message; the button row is placed at this height.
	 */
	float regionTop = 0;
	/**
	 * Delay in milliseconds between loadEngine and the readiness check, 10 seconds.
	 */
	static final long FORCE_CLOSE_DELAY = 10000L;

	/**
	 * Forwards readings from the running reader under the engine's key: ORIENTATION as gyro,
	 * ROTATION_VECTOR as setSensorRotation, MIC as decibel. Readings that arrive after release are
	 * dropped.
	 */
	SensorCallback sensorCallback = new SensorCallback() {

		@Override
		public final void onSensorChanged(String key, String value) {
			if (contentsView == null) {
				return;
			}

			if (key.equals("ORIENTATION")) {
				notifyContents("gyro", value);
			} else if (key.equals("ROTATION_VECTOR")) {
				notifyContents("setSensorRotation", value);
			} else if (key.equals("MIC")) {
				notifyContents("decibel", value);
			}
		}
	};

	// The engine loader's state goes to engineHandler.
	TriDLoader.OnStateListener loaderListener = new TriDLoader.OnStateListener() {
		@Override
		public void onStateChanged(int state) {
			// The state number only wakes the handler; engineHandler reads the current state from
			// the loader.
			engineHandler.sendEmptyMessage(state);
		}
	};

	public DravibexView(Context context) {
		super(context);
		this.context = context;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		// Both handlers run on the main looper, so their UI work runs on the UI thread wherever
		// the message came from.
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent once the engine is ready. With no contents view, as after release, it
				// reports a contents error instead of playing.
				case 100:
					if (contentsView == null) {
						fireTrigger(TriggerEvent.FORCE_CLOSE_CONTENTS_ERROR);
						return;
					}

					fireTrigger(PLAY_REQUEST);
					notifyContents("action", "play");
					notifyContents("sound", mediaMute || soundOff || removeSound ? "off" : "on");
					applyLayout(layoutMode, layoutArg);
					break;
				// Shows the buttons 3200 ms after ready or replay. With ALL on INTERSTITIAL this
				// adds close, sound and replay, while HOME_SECTION gets close only. DISABLE adds
				// none and clears buttonsVisible.
				case 200:
					buttonsVisible = true;
					if (overlay != null) {
						if (menuState == DISABLE) {
							buttonsVisible = false;
						} else {
							if (menuState != TriDTypes.DravibexMenuState.CLOSE_EXCEPT) {
								if (adType == TriDTypes.AdType.INTERSTITIAL || adType == TriDTypes.AdType.INTERSTITIAL_OLD || adType == TriDTypes.AdType.HOME_SECTION) {
									overlay.setClosePath("adlib/dravibex_btn_close.png");
								}
							}

							// Replay and sound come together, because updateSoundState sets the
							// sound icon path, which marks the sound button present.
							if (menuState != TriDTypes.DravibexMenuState.CLOSE_ONLY) {
								if (adType == TriDTypes.AdType.INTERSTITIAL || adType == TriDTypes.AdType.INTERSTITIAL_OLD) {
									overlay.setReplayPath("adlib/dravibex_btn_replay.png");
									updateSoundState();
								}
							}

							// Only now are the marked buttons placed and drawn.
							overlay.layoutButtons(regionTop);
						}
					}
					break;
				}
			}
		};

		engineHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public final void handleMessage(Message msg) {
				// The message's what is ignored. States 0 and 1 report nothing, 2 reports an
				// engine error, 3 to 6 map to ERROR_DLL_1 to 4, and any other state maps to
				// ERROR_DLL_9.
				int state = loader.getState();
				if (state != 0 && state != 1) {
					if (state == 2) {
						fireTrigger(FORCE_CLOSE_ENGINE_ERROR);
					} else {
						switch (state) {
						case 3:
							fireTrigger(ERROR_DLL_1);
							break;
						case 4:
							fireTrigger(ERROR_DLL_2);
							break;
						case 5:
							fireTrigger(ERROR_DLL_3);
							break;
						case 6:
							fireTrigger(ERROR_DLL_4);
							break;
						default:
							fireTrigger(ERROR_DLL_9);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the root layout, the contents view and the button overlay, attaches them, arms the force
	 * close check and asks for the contents (LOADING_REQUEST).
	 */
	public void loadEngine() {
		rootLayout = new RelativeLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentsView = new RegionContentsView(context, new DravibexNotifyListener(this), enginePath);
		contentsView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		overlay = new ButtonOverlayView(context, this);
		overlay.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainHandler.post(new AttachViewsRunnable(this));
		// stop and release remove this pending check along with the other queued messages.
		mainHandler.postDelayed(new ForceCloseTask(this), FORCE_CLOSE_DELAY);
		fireTrigger(LOADING_REQUEST);
	}

	/**
	 * Has the engine load the contents at pakPath + picky.
	 */
	public void startContents(String pakPath, String picky) {
		pathPrefix = pakPath;
		subPath = picky;
		notifyContents("load", pathPrefix + subPath);
	}

	/**
	 * Drops the pending messages and the force close check, and stops the sensors.
	 */
	public void stop() {
		mainHandler.removeCallbacksAndMessages(null);
		stopMic();
		stopSensors();
	}

	public void pauseContents() {
		if (contentsView != null) {
			contentsView.onPause();
		}
	}

	public void resumeContents() {
		if (contentsView != null) {
			contentsView.onResume();
			if (!contentsView.isFocused()) {
				contentsView.requestFocus();
			}
			contentsView.requestRender();
		}

		if (overlay != null) {
			overlay.redraw();
		}
	}

	/**
	 * contentsView is nulled so later notifyContents calls do nothing. The listener and the pending
	 * messages are dropped so no trigger fires after release.
	 */
	public void release() {
		mainHandler.removeCallbacksAndMessages(null);
		if (contentsView != null) {
			contentsView.release();
			contentsView = null;
		}

		stopMic();
		stopSensors();

		dravibexListener = null;
	}

	public void setAdType(TriDTypes.AdType type, String arg) {
		adType = type;
		// The layout comes from the type, so INTERSTITIAL, INTRO, HOME_SECTION, LOADING and
		// INTERSTITIAL_OLD all get FULL.
		layoutMode = type.getLayout();
		layoutArg = arg;
	}

	public final boolean isReady() {
		// False until a loader has been assigned.
		return loader != null ? loader.ready() : false;
	}

	final void updateSoundState() {
		// Vibrate mode takes precedence over sound off for the icon. The icon follows only
		// vibrateMode and soundOff, but the engine also hears off for mediaMute or removeSound.
		String p = vibrateMode ? "adlib/dravibex_vib_mode.png" : soundOff ? "adlib/dravibex_sound_off.png" : "adlib/dravibex_sound_on.png";
		if (overlay != null) {
			overlay.setSoundPath(p);
		}
		notifyContents("sound", mediaMute || soundOff || removeSound ? "off" : "on");
	}

	public void setDravibexLister(DravibexEventListener listener) {
		dravibexListener = listener;
	}

	public void setNotifyListener(OnNotifyListener listener) {
		notifyListener = listener;
	}

	public void setDravibexMenuState(TriDTypes.DravibexMenuState state) {
		menuState = state;
	}

	public void setContentsViewTop(boolean top) {
		contentsTop = top;
	}

	/**
	 * Builds the screenLayout command from the mode and the view's current pixel size, which is 0
	 * before the view is laid out. On 720 by 1280, ICON with arg x gives
	 * "ICON,x,720,1280,1,1,0.3,0.3" and BANNER gives "BANNER,x,720,1280". FULL or any unknown mode
	 * gives "FULL,720,1280", without the arg.
	 */
	final void applyLayout(String l, String arg) {
		layoutMode = l;
		layoutArg = arg;
		String command = "";

		int max_w = getWidth();
		int max_h = getHeight();

		if (l.equals("ICON")) {
			command = String.format("%s,%s,%s,%s,1,1,0.3,0.3", l, layoutArg, String.valueOf(max_w), String.valueOf(max_h));
		} else if (l.equals("BANNER")) {
			command = String.format("%s,%s,%s,%s", l, layoutArg, String.valueOf(max_w), String.valueOf(max_h));
		} else if (l.equals("VIRTUAL")) {
			command = String.format("%s,%s,%s,%s", l, layoutArg, String.valueOf(max_w), String.valueOf(max_h));
		} else {
			command = String.format("FULL,%s,%s", String.valueOf(max_w), String.valueOf(max_h));
		}

		notifyContents("screenLayout", command);
	}

	public void setRemoveSound(boolean removeSound) {
		this.removeSound = removeSound;
	}

	public void setMediaMute(boolean mute) {
		mediaMute = mute;
	}

	final void stopSensors() {
		if (sensorReader != null) {
			sensorReader.stop();
			sensorReader = null;
		}
	}

	final void stopMic() {
		if (micReader != null) {
			micReader.stop();
			micReader = null;
		}
	}

	/**
	 * Triggers sent before a listener is set, or after release, are dropped.
	 */
	final void fireTrigger(TriggerEvent event) {
		if (dravibexListener != null) {
			dravibexListener.onTrigger(event);
		}
	}

	public final void notifyContents(String key, String value) {
		if (contentsView != null) {
			contentsView.notify(key, value);
		}
	}

	// button types: 0 = close, 1 = replay, 2 = sound
	@Override
	public final void onButtonClick(int button) {
		switch (button) {
		case 0:
			fireTrigger(CLOSE_BUTTON);
			break;
		case 1:
			if (overlay != null && mainHandler != null) {
				// Replay hides the buttons and replaces any pending message 200 so that only one
				// show is queued; the buttons return 3200 ms later.
				buttonsVisible = false;
				overlay.clearButtons();
				if (mainHandler.hasMessages(200)) {
					mainHandler.removeMessages(200);
				}
				mainHandler.sendEmptyMessageDelayed(200, 3200L);
			}
			// The engine restarts and then gets the current sound state and layout again before
			// REPLAY is reported.
			notifyContents("Replay", "");
			notifyContents("sound", mediaMute || soundOff || removeSound ? "off" : "on");
			applyLayout(layoutMode, layoutArg);
			fireTrigger(REPLAY);
			break;
		case 2:
			// The sound button leaves vibrate mode and flips sound on or off. The redraw is needed
			// because setSoundPath alone draws nothing.
			vibrateMode = false;
			soundOff = !soundOff;
			updateSoundState();
			if (overlay != null) {
				overlay.redraw();
			}
			break;
		default:
			break;
		}
	}
}
