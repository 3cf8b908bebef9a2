/*
 * Wraps the platform AlertDialog.Builder in a chained API whose buttons report clicks to a
 * View.OnClickListener instead of a DialogInterface.OnClickListener. Calls must go in this order:
 * builder() first, then the setters, then show(). Every setter writes to the builder field that
 * builder() creates, and the click adapter reads the dialog field that only show() fills.
 */
package cn.renvivan.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 提示框，按钮点击交给 View.OnClickListener
 */
public class AlertDialog {
    private final Context context;
    private android.app.AlertDialog.Builder builder;
    private android.app.AlertDialog dialog;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        builder = new android.app.AlertDialog.Builder(context);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, onClick(listener));
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, onClick(listener));
        return this;
    }

    /**
     * Turns a dialog click into a view click by looking up the Button for which, such as
     * BUTTON_POSITIVE, on the shown dialog.
     */
    private DialogInterface.OnClickListener onClick(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onClick(dialog.getButton(which));
            }
        };
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
