/*
 * Asks for one line of text in a full-width dialog with submit and cancel buttons, titled from a
 * string resource. Submit notifies the single stored listener and then dismisses; cancel dismisses
 * without notifying anyone.
 */
package com.vellezo.videoconverter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TextInputDialog extends Dialog {
    private int titleRes = 0;
    private int descriptionRes = 0;
    private DialogInterface.OnDismissListener dismissListener;

    public TextInputDialog(Context context, int titleRes) {
        super(context);
        this.titleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_input_dialog);
        // Stretch the dialog to the full width of the screen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Copying the current attributes first keeps everything except the width as the theme set
        // it.
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // A zero resource id means none was given, so the default title is kept.
        if (titleRes != 0)
            setTitle(titleRes);
        if (descriptionRes != 0) {
            TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
            tvDesc.setText(descriptionRes);
        }
        Button btnSubmit = (Button) findViewById(R.id.w_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog's views still hold the typed
                // text it reads.
                if (dismissListener != null)
                    dismissListener.onDismiss(TextInputDialog.this);
                dismiss();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.w_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    // Only notified when the input is submitted, not on cancel
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener l) {
        // The listener is stored here instead of being passed to Dialog, so the platform never
        // calls it on dismissal.
        dismissListener = l;
    }
}
