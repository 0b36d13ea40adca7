/*
 * Engine contents view that can limit touches to a rectangle given as fractions of its size.
 */
package app.dravibex;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;

public class RegionContentsView extends TriDContentsView {
	private boolean touchEnabled = true;
	private boolean regionSet = false;
	private float regionLeft = -1, regionTop = -1, regionWidth = 0, regionHeight = 0;

	public RegionContentsView(Context context, OnNotifyListener notify,String engineLibPath) {
		super(context, null, null, null, notify,engineLibPath, false, false);
	}

	@Override
	public boolean canProcessTouchEvent(MotionEvent ev) {
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		if(regionSet) {
			// The region applies only once it is set with a nonzero size. Touches inside it, edges
			// included, pass and all others are refused; without a region, every touch passes.
			if(regionLeft != -1 && regionTop != -1 && regionWidth != 0 && regionHeight != 0) {
				if((regionLeft <= x && x <= regionLeft+regionWidth) && (regionTop <= y && y <= regionTop+regionHeight)) {
					return touchEnabled;
				}
				return false;
			}
		}
		return touchEnabled;
	}
	
	/**
	 * Fractions become pixels using the size at call time. Example: 0, 0.5, 1, 0.5 on a 1080 by
	 * 1920 view gives left 0, top 960, width 1080 and height 960.
	 */
	public void setTouchRegion(float l, float t, float w, float h) {
		float sv_width = getWidth();
		float sv_height = getHeight();
		regionSet = true;
		regionLeft = (sv_width * l);
		regionTop = (sv_height * t);
		regionWidth = (sv_width * w);
		regionHeight = (sv_height * h);
	}	
}
