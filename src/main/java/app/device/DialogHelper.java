package app.device;

import android.app.Dialog;

public class DialogHelper {
    /**
     * Shows the dialog; a window that can no longer take it (its activity is gone) is ignored.
     */
    public static void show(Dialog dialog) {
        // Any exception from show is logged and swallowed, so the caller carries on.
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
