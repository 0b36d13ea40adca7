/*
 * Attaches the views built by loadEngine: the root layout first, then the contents view, then the
 * overlay. Because the overlay is added last, it sits above the contents and gets touches first.
 */
package app.dravibex;

import com.rentanix.adlib.util.LogUtil;

import app.dravibex.TriDTypes.TriggerEvent;

final class AttachViewsRunnable implements Runnable {

    final DravibexView view;

    AttachViewsRunnable(DravibexView view) {
        super();
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            view.addView(view.rootLayout);
            view.rootLayout.addView(view.contentsView);
            view.rootLayout.addView(view.overlay);
        } catch (Exception e) {
            // Any attach failure is reported as a contents error, then logged.
            view.fireTrigger(TriggerEvent.FORCE_CLOSE_CONTENTS_ERROR);
            LogUtil.getInstance().error(this.getClass(), e);
        }
    }
}
