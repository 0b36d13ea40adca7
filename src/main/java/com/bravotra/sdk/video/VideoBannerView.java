/*
 * Hosts a VideoView inside a RelativeLayout, overlays mute, close, timer and optional play
 * controls plus a poster image, and reports playback events to a WebView by calling its
 * window.onVideoEvent JavaScript function. setup must run first: it reads the skip and autoplay
 * flags, wires the player listeners and, on the first layout pass, adds the video and controls.
 * loadCreative then sets the source and poster, while pause, resume and reportProgress read and
 * update the shared flags playPending, paused and completed.
 */
package com.bravotra.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravotra.sdk.util.AssetLoader;
import com.bravotra.sdk.network.BitmapCallback;
import com.bravotra.sdk.network.HttpRequest;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBannerView extends RelativeLayout {

	String url = "";
	VideoView videoView;
	Button muteButton;
	Button closeButton;

	TextView timerText;
	/**
	 * Set when playback is wanted; onPrepared starts the player only while this is true.
	 */
	boolean playPending = false;
	boolean autoPlay = true;
	boolean skipAllowed;
	boolean startMuted = false;

	/**
	 * Once true, pause and resume do nothing.
	 */
	boolean completed = false;
	boolean paused = false;
	WebView webView;
	String creativeId;
	ImageView posterView;
	/**
	 * Assigned in onPrepared; setVolume acts on it, so mute and unmute only reach a player that
	 * has been prepared, and before that setVolume just logs the failure.
	 */
	MediaPlayer mp;

	/**
	 * Position in milliseconds taken at pause and sought back to on resume.
	 */
	int savedPosition;

	/**
	 * Set to this view in setup; the listeners and posted runnables use it to reach the banner.
	 */
	VideoBannerView host;
	MediaPlayer.OnPreparedListener preparedListener;

	View.OnTouchListener touchListener;

	public VideoBannerView(Context context) {
		super(context);
	}

	void sendEvent(String msg) {
		sendEventWithData(msg, null);
	}

	/**
	 * Runs on the UI thread via post, as WebView calls must; the message and the data's JSON text
	 * are placed as given inside single-quoted JavaScript strings.
	 */
	void sendEventWithData(final String msg, final JSONObject data) {
		host.post(new Runnable() {
			@Override
			public void run() {
				if (data != null) {
					String dataStr = data.toString();
					webView.loadUrl("javascript:window.onVideoEvent('" + msg + "','" + dataStr + "');");
				} else {
					webView.loadUrl("javascript:window.onVideoEvent('" + msg + "');");
				}
			}
		});
	}

	/**
	 * Flag parsing stops at the first missing key: without "skip", autoplay keeps its default of
	 * true.
	 */
	public void setup(final Context context, WebView wb,final JSONObject data, final String cid) {
		host = this;
		videoView = new VideoView(context);

		posterView = new ImageView(host.getContext());

		try {
			webView = wb;
			creativeId = cid;

			skipAllowed = data.getBoolean("skip");
			autoPlay = data.getBoolean("autoplay");

		} catch (JSONException e) {
		}

		// Stores the prepared player for setVolume, starts playback only if it was requested, then
		// applies the mute button's current state to the player.
		preparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				host.mp = mp;
				if (playPending) {
					play();
						if (host.muteButton.isActivated())
							mute();
						else
							unmute();

				}

			}
		};

		videoView.setOnPreparedListener(preparedListener);

		// Marks completion so later pause and resume calls are ignored, releases the player and
		// hides the countdown.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Log.d("BravoTraBanner", "video ended");
				host.sendEvent("videoEnded");
				stop();
				completed = true;
				timerText.setVisibility(GONE);
			}
		});

		// Consumes only the down event, so each tap sends one videoClick; showPoster moves this
		// same listener to the poster.
		touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("BravoTraBanner", "video clicked");
					host.sendEvent("videoClick");
					return true;
				}
				return false;
			}
		};
		videoView.setOnTouchListener(touchListener);

		// Video and controls are added only after the first layout pass; the listener removes
		// itself so this happens once.
		host.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					host.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					host.getViewTreeObserver().removeGlobalOnLayoutListener(this);


				RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				videoView.setLayoutParams(params);
				posterView.setLayoutParams(params);

				host.addView(videoView);
				addControls(context, data);
			}
		});
	}


	/**
	 * Expects JSON with url, type and poster strings; if any is missing, the exception is
	 * swallowed and nothing is loaded.
	 */
	public void loadCreative(String config) {

		Log.d("hyper console", "play creative called!");
		try {
			JSONObject data = new JSONObject(config);
			String vidUrl = data.getString("url");
			final String mime = data.getString("type");

			final String poster = data.getString("poster");

			if (data != null && vidUrl != null && mime != null) {

				videoView.setVideoURI(Uri.parse(vidUrl));

				host.sendEvent("videoLoadstart");

				if (autoPlay)
					playPending = true;

				// An inline PNG poster for an audio/mp3 creative is decoded and shown at once;
				// index 0 places it beneath the video and the controls.
				if (poster != null && poster.indexOf("data:image/png;base64") == 0 && mime.equals("audio/mp3")) {
					String base64 = poster.replace("data:image/png;base64,", "");
					Bitmap bitmap = AssetLoader.decodeBitmap(base64);
					posterView.setImageBitmap(bitmap);
					posterView.setScaleType(ImageView.ScaleType.FIT_XY);
					host.addView(posterView, 0);
					showPoster();

				} else if (poster != null) {

					// Any other poster is fetched over HTTP into a new ImageView, added hidden
					// behind the video, and shown only for audio/mp3.
					HttpRequest hr = new HttpRequest(host.getContext(), poster);
					hr.getBitmap(new BitmapCallback() {
						@Override
						public void onResponse(int respCode, final Bitmap bitmap, Map<String, List<String>> headersMap) {

							posterView = new ImageView(host.getContext());
							posterView.setImageBitmap(bitmap);
							posterView.setScaleType(ImageView.ScaleType.FIT_XY);
							Log.d("bitmap", "poster: " + bitmap.getWidth() + "," + bitmap.getHeight());
							posterView.setVisibility(GONE);
							host.addView(posterView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						
							if (mime.equals("audio/mp3"))
								showPoster();
						}

						@Override
						public void onError(Exception ex) {
							Log.e("BravoTraBanner", "failed to load video poster: " + ex.getMessage());
						}
					});
				}
			}
		} catch (JSONException ex) {

		}
	}
	/**
	 * Remaining time is shown rounded up to whole seconds: a duration of 30000 ms at position
	 * 12345 ms gives 17.655, shown as 18. At position 0 the timer is left unchanged, but the
	 * progress event is sent on every call.
	 */
	void reportProgress() {

		int progress = videoView.getCurrentPosition();
		int duration = videoView.getDuration();

		if (progress > 0) {
			final double timer = (duration - progress) / 1000.0;
			int timerInt = (int) Math.ceil(timer);
			Log.d("hyper console", "timer: " + String.valueOf(timerInt));

			if (timerText != null) {
				timerText.setText(String.valueOf(timerInt));
			}
		}

		final JSONObject d = new JSONObject();

		try {
			d.put("position", progress);
			d.put("duration", duration);
		} catch (JSONException e) {
		}

		sendEventWithData("videoProgress", d);
	}

	/**
	 * The flags make a repeated call, or a call after completion, do nothing.
	 */
	public void pause() {
		if (videoView != null && completed != true && paused != true) {
			paused = true;

			savedPosition = videoView.getCurrentPosition();

			videoView.pause();
			Log.d("hyper console", "video paused");

			if(webView!=null)
				host.sendEvent("videoPause");

		}
	}

	/**
	 * Re-applies the mute state, resumes the player and seeks to the saved position; playPending
	 * is set so onPrepared starts playback when the player next reports prepared.
	 */
	public void resume() {
		if (videoView != null && completed != true && paused == true) {
			paused = false;

			if (host.muteButton.isActivated())
				mute();
			else
				unmute();

			videoView.resume();
			videoView.seekTo(savedPosition);
			Log.d("hyper console", "video resumed");
			playPending = true;

			if(webView!=null)
				host.sendEvent("videoResume");
		}

	}

	public MediaPlayer getMp() {
		return mp;
	}

	/**
	 * Each key is read in turn, and a missing one throws and skips the remaining steps; without
	 * "skip", for example, neither start_muted nor autoplay is applied. The close button is always
	 * created but added only when skip is true.
	 */
	protected void addControls(final Context aContext, JSONObject data) {
		final Context context = aContext;

		host.closeButton = createCloseButton(context);
		host.muteButton = createMuteButton(context);
		host.addView(muteButton);

		timerText = createTimerView(context);
		host.addView(timerText);

		try {

			if (data.getBoolean("skip")) {
				host.addView(closeButton);
			}

			if (data.getBoolean("start_muted")) {
				muteButton.setActivated(true);
				host.sendEvent("videoMute");
				host.startMuted = true;
			}

			if (data.getBoolean("autoplay") == false) {
				host.autoPlay = false;

				Button buttonPlay = createPlayButton(context);
				host.addView(buttonPlay);

			}

		} catch (Exception e) {

		}catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
		}
	}

	/**
	 * The image is read from the app's assets, with a class loader resource as the fallback;
	 * setBackground exists only from API 16, so older devices get a plain button. The button is
	 * 100 dp halved, 50 dp, and centered; a click starts playback and removes the button.
	 */
	protected Button createPlayButton(final Context context) {

		final Button button = new Button(context);
		try {
			InputStream stream = context.getAssets().open("button_play_100x100.png");
			Drawable drawable = Drawable.createFromStream(stream, null);
			stream.close();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(drawable);
			}
		} catch (Exception ex) {
			Log.e("BravoTraWebView", "load drawable error", ex);
			
			Drawable drawable = loadDrawable(context, "button_play_100x100.png");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(drawable);
			}
		} catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
		}

		RelativeLayout.LayoutParams lp1 = new LayoutParams((int) (dpToPx(100, getContext()) * 0.5), (int) (dpToPx(100, getContext()) * 0.5));
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);

		button.setLayoutParams(lp1);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
				host.removeView(button);
			}
		});

		return button;
	}

	/**
	 * Returns null when the resource can't be read.
	 */
	protected Drawable loadDrawable(Context context, String name) {
		try {
			InputStream stream = context.getClass().getClassLoader().getResourceAsStream(name);
			Drawable drawable = Drawable.createFromStream(stream, null);
			if (stream != null)
				stream.close();
			return drawable;
		} catch (Exception ex) {
			Log.e("BravoTraWebView", "get drawable error", ex);
		} catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
		}
		return null;
	}

	/**
	 * Returns null only when a Throwable that is not an Exception occurs. The button is 37.5 dp at
	 * the top right, and a click only sends videoClose, so any response is left to the page.
	 */
	protected Button createCloseButton(final Context context) {

		Button button = new Button(context);
		try {

			InputStream stream = context.getAssets().open("button_close_55x55.png");
			Drawable drawable = Drawable.createFromStream(stream, null);
			stream.close();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(drawable);
			}

		} catch (Exception ex) {

			Log.d("BravoTraWebView", "load drawable error", ex);
			Drawable drawable = loadDrawable(context, "button_close_55x55.png");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(drawable);
			}


		} catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
			return null;
		}

		RelativeLayout.LayoutParams lp1 = new LayoutParams((int) (dpToPx(75, getContext()) * 0.5), (int) (dpToPx(75, getContext()) * 0.5));
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		button.setLayoutParams(lp1);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				host.sendEvent("videoClose");
			}
		});

		return button;
	}

	protected Button createMuteButton(final Context context) {

		Button button = new Button(context);
		try {
			InputStream stream = context.getAssets().open("button_unmute_75x75.png");
			Drawable unmuteDrawable = Drawable.createFromStream(stream, null);
			stream.close();

			InputStream stream2 = context.getAssets().open("button_mute_75x75.png");
			Drawable muteDrawable = Drawable.createFromStream(stream2, null);
			stream2.close();

			// The activated state means muted and shows the mute image. The empty state set
			// matches anything, so it has to be added after the activated one, because a
			// StateListDrawable uses the first state that matches.
			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { android.R.attr.state_activated }, muteDrawable);
			stateDrawable.addState(new int[] {}, unmuteDrawable);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(stateDrawable);
			}
		} catch (Exception e1) {
			Log.d("BravoTraWebView", "unable to load drawable from assets, trying from context");
			Drawable unmuteDrawable = loadDrawable(context, "button_unmute_75x75.png");
			Drawable muteDrawable = loadDrawable(context, "button_mute_75x75.png");


			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { android.R.attr.state_activated }, muteDrawable);
			stateDrawable.addState(new int[] {}, unmuteDrawable);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.setBackground(stateDrawable);
			}


		} catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
			return null;
		}


		RelativeLayout.LayoutParams lp1 = new LayoutParams((int) (dpToPx(75, getContext()) * 0.5), (int) (dpToPx(75, getContext()) * 0.5));
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		button.setLayoutParams(lp1);

		final Button muteToggle = button;

		// Toggles the activated state, applies the matching volume and reports the change to the
		// page.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (muteToggle.isActivated()) {
					muteToggle.setActivated(false);
					unmute();
					host.sendEvent("videoUnmute");
				} else {
					muteToggle.setActivated(true);
					mute();
					host.sendEvent("videoMute");
				}
			}
		});

		return button;
	}

	/**
	 * A 37.5 dp square at the top left whose text reportProgress sets to the seconds left.
	 */
	protected TextView createTimerView(Context context) {
		TextView view = new TextView(context);

		RelativeLayout.LayoutParams lp1 = new LayoutParams((int) (dpToPx(75, getContext()) * 0.5), (int) (dpToPx(75, getContext()) * 0.5));
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		view.setLayoutParams(lp1);
		view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		view.setTextColor(Color.WHITE);

		return view;
	}

	protected void mute() {
		setVolume(0);
	}

	protected void unmute() {
		setVolume(100);
	}

	/**
	 * For a level of 50 the formula gives 1 - ln 50 / ln 100, about 0.15, which is used for both
	 * channels.
	 */
	private void setVolume(int progress) {

		// logarithmic curve: 0 gives silence, 100 gives full volume
		float jVolume = (float) (1.0 - (100 - progress > 0 ? Math.log(100 - progress) : 0.0) / Math.log(100.0));

		try {
			mp.setVolume(jVolume, jVolume);
		} catch (Exception ex) {
			Log.d("BravoTraBanner", "set volume exception", ex);
		}catch (Throwable t1) {

			Log.d("BravoTraBanner", "unexpected err " ,t1);
		}
	}

	/**
	 * When start_muted was set, mute is applied after starting. playPending stays true, so later
	 * prepared callbacks also start playback.
	 */
	protected void play() {
		Log.d("BravoTraBanner", "video started");
		videoView.start();
		host.sendEvent("videoPlaying");

		if (startMuted)
			mute();

		playPending = true;
	}

	protected void stop() {
		Log.d("BravoTraBanner", "stop video");
		videoView.stopPlayback();
	}

	/**
	 * Makes the video transparent and moves tap handling to the poster, so taps still send
	 * videoClick.
	 */
	protected void showPoster() {
		if (posterView != null) {
			videoView.setOnTouchListener(null);

			videoView.setAlpha(0);

			posterView.setOnTouchListener(touchListener);
			posterView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Scales by screen density relative to 160 dpi: 100 dp at 480 dpi gives 300 px.
	 */
	public static float dpToPx(float dp, Context ctx) {
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		return ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * dp;
	}

}
