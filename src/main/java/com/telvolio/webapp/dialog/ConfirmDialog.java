/*
 * Builds a modal question dialog in code: the message above a cancel and a continue button, each
 * running the listener passed in. onCreate, which the dialog calls when it is first shown, makes
 * the views from the fields the constructor set.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with a cancel and a continue button.
 */
public class ConfirmDialog extends Dialog {
    private final String message;
    private final View.OnClickListener cancelListener;
    private final View.OnClickListener okListener;

    public ConfirmDialog(Context context, String message, View.OnClickListener cancelListener, View.OnClickListener okListener) {
        super(context);
        this.message = message;
        this.cancelListener = cancelListener;
        this.okListener = okListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close it, so the user must choose a button; button only
        // sets the listener, so the listeners must dismiss the dialog themselves, and a null one
        // leaves its button doing nothing.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 48 px on a density-3 screen; the cast drops any
        // fraction.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getContext());
        text.setText(message);
        layout.addView(text);
        layout.addView(button("取消", cancelListener));
        layout.addView(button("继续", okListener));
        setContentView(layout);
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }
}
