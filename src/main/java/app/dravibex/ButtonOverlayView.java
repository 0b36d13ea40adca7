/*
 * Draws up to three icon buttons (close, replay and sound) on a translucent surface above the
 * contents, and reports taps on them to the host. A setter marks a button present and stores its
 * asset path. layoutButtons then places the present buttons in a row from the right edge and draws
 * them, and clearButtons removes them all. A touch draws a pressed look, and a release inside a
 * button calls the host's onButtonClick with that button's type. Touches outside every button are
 * not consumed.
 */
package app.dravibex;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class ButtonOverlayView extends SurfaceView {
	/**
	 * Alpha 100 out of 255, used while a button is pressed so that it looks dimmed.
	 */
	private final int alpha = 100;
	/**
	 * Keys are button types (0 close, 1 replay, 2 sound) and values are pixel rectangles. Entries
	 * leave the map only through clearButtons.
	 */
	private HashMap<Integer, Rect> buttons = new HashMap<Integer, Rect>();
	private SurfaceHolder holder;
	/**
	 * These start in dp and the constructor turns them into px. int times float truncates: at
	 * density 2.625 the size of 35 becomes 91 and the margin of 5 becomes 13.
	 */
	private int buttonSize = 35; /* DP */
	private int buttonMargin = 5; /* DP */
	private boolean hasClose = false, hasReplay = false, hasSound = false;
	private String closePath = "", replayPath = "", soundPath = "";
	private String customClosePath = "";
	private Context context;
	private DravibexHost listener;

	public ButtonOverlayView(Context context, DravibexHost listener) {
		super(context);

		this.context = context;
		this.listener = listener;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		buttonSize *= metrics.density; // dp -> px
		buttonMargin *= metrics.density; // dp -> px

		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
	}

	/**
	 * top is a fraction of the view height. Example: width 1080, size 91, margin 13 gives x = 976,
	 * so close sits at 976 to 1067, sound at 885 and replay at 794. A missing button does not
	 * leave a gap, and replay is always the leftmost.
	 */
	public final void layoutButtons(float top) {
		int x = getWidth() - buttonSize - buttonMargin;
		int y = (int) (getHeight() * top);
		if (hasClose) {
			buttons.put(0, new Rect(x, y, x + buttonSize, y + buttonSize));
			x -= buttonSize;
		}
		if (hasSound) {
			buttons.put(2, new Rect(x, y, x + buttonSize, y + buttonSize));
			x -= buttonSize;
		}
		if (hasReplay) {
			buttons.put(1, new Rect(x, y, x + buttonSize, y + buttonSize));
		}

		redraw();
	}

	public final void redraw() {
		// Locking on the holder keeps redraws, clears and touch feedback from drawing at the same
		// time. lockCanvas returns null before the surface exists, and then nothing is drawn.
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					// The surface is translucent, so the old frame must be wiped with CLEAR before
					// the buttons are drawn again.
					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					if (buttons.size() != 0) {
						Set<Integer> set = buttons.keySet();
						for (Integer k : set) {
							Rect r = buttons.get(k);
							drawAsset(canvas, pathFor(k), r, null);
						}
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public final void clearButtons() {
		synchronized (holder) {
			buttons.clear();
			// The flags are reset as well, so the next layoutButtons shows only buttons whose
			// setters were called again.
			hasClose = hasReplay = hasSound = false;
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * A button hit by ACTION_DOWN is drawn with the dimmed paint and every other button is drawn
	 * fully opaque. onTouchEvent never passes ACTION_MOVE, so the pressed look stays until the
	 * next down, up or cancel.
	 */
	public void drawTouchState(int x, int y, int action) {
		Paint p = new Paint();
		p.setAlpha(alpha);
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					if (buttons.size() != 0) {
						Set<Integer> set = buttons.keySet();
						for (Integer k : set) {
							Rect r = buttons.get(k);
							if (r.contains(x, y) && action == MotionEvent.ACTION_DOWN) {
								drawAsset(canvas, pathFor(k), r, p);
							} else {
								if (action != MotionEvent.ACTION_MOVE) {
									drawAsset(canvas, pathFor(k), r, null);
								}
							}
						}
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Each draw reads the icon again from the app assets, scales it to a buttonSize square, draws
	 * it into rect and recycles the scaled copy. An IOException is printed and that button is
	 * skipped.
	 */
	private void drawAsset(Canvas canvas, String path, Rect rect, Paint paint) {
		AssetManager am = context.getAssets();
		if (am == null) {
			return;
		}

		InputStream is = null;
		try {
			is = am.open(path);
			Bitmap b = BitmapFactory.decodeStream(is);
			Bitmap resized = Bitmap.createScaledBitmap(b, buttonSize, buttonSize, true);
			canvas.drawBitmap(resized, null, rect, paint);
			resized.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The result of the super call is ignored; dispatchTouch decides whether the event is
		// consumed.
		super.onTouchEvent(event);
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();

		if (action != MotionEvent.ACTION_MOVE) {
			drawTouchState(x, y, action);
		}

		return dispatchTouch(x, y, action);
	}

	private boolean dispatchTouch(int x, int y, int action) {
		// Any action inside a button returns true, so the overlay keeps the whole gesture. The
		// click fires only on ACTION_UP inside a button. Touches outside all buttons return false
		// and are left for the views beneath.
		synchronized (buttons) {
			if (buttons.size() != 0) {
				for (Integer k : buttons.keySet()) {
					Rect r = buttons.get(k);
					if (r.contains(x, y)) {
						if (action == MotionEvent.ACTION_UP) {
							listener.onButtonClick(k);
						}
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	public void setClosePath(String path) {
		// Each setter only marks its button present; the button appears at the next layoutButtons.
		hasClose = true;
		closePath = path;
	}

	public void setReplayPath(String path) {
		hasReplay = true;
		replayPath = path;
	}

	public void setSoundPath(String path) {
		hasSound = true;
		soundPath = path;
	}

	public void setCustomClosePath(String path) {
		customClosePath = path;
	}

	// button types: 0 = close, 1 = replay, 2 = sound
	private String pathFor(int type) {
		String path = "";
		switch (type) {
		case 0:
			// A non-empty custom close path takes precedence over the default close icon.
			path = customClosePath != null && !customClosePath.equals("") ? customClosePath : closePath;
			break;
		case 1:
			path = replayPath;
			break;
		case 2:
			path = soundPath;
			break;
		default:
			break;
		}
		return path;
	}

}
