// Stand-in for the Adlib 3D engine's contents view (a renderer, not rebuilt): a plain view. Once contents
// are started ("load") it reports them ready to its listener ("play", "ready"); on "action", "play" it
// plays, shown as a solid colour with a line of text; it takes the touches that canProcessTouchEvent lets in.
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TriDContentsView extends View {
    private OnNotifyListener listener;
    private String contents = null;
    private boolean playing = false;
    private boolean paused = false;

    public TriDContentsView(Context context, AttributeSet attrs, String contentsPath, String dataPath,
            OnNotifyListener listener, String enginePath, boolean transparent, boolean debug) {
        super(context, attrs);
        this.listener = listener;
    }

    public void notify(String key, final String value) {
        if (key.equals("load")) {
            contents = value;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onNotify("play", "ready");
                    }
                }
            });
        } else if (key.equals("action") && value.equals("play") && contents != null) {
            playing = true;
            invalidate();
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void requestRender() {
        invalidate();
    }

    public void release() {
        listener = null;
        playing = false;
    }

    public boolean canProcessTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canProcessTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(playing ? Color.rgb(0, 90, 140) : Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        String state = playing ? (paused ? "paused" : "playing") : "loading";
        canvas.drawText("stand-in 3D engine: " + state, 10 * getResources().getDisplayMetrics().density, getHeight() / 2f, paint);
    }
}
