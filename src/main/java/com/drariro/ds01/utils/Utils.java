/*
 * Static helpers for screens: MD5 hex strings, short snackbars, progress and choice dialogs, and
 * dp-to-pixel conversion. Both choice dialogs report through ChoseListener with a tag, so one
 * listener can serve several dialogs.
 */
package com.drariro.ds01.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import java.security.MessageDigest;

public class Utils {

    /**
     * tag tells which dialog answered. which is the chosen index, or for the picker the value in
     * tenths.
     */
    public interface ChoseListener {
        void onSelected(DialogInterface dialog, int tag, int which);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String MD5(String text) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // b & 0xff turns a negative byte into 0 to 255, so %02x prints two digits each,
                // giving 32 characters for the 16-byte digest.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Wraps a missing algorithm or encoding in an unchecked exception, so callers have no
            // checked exception to handle.
            throw new IllegalStateException(e);
        }
    }

    public static void showSnackBar(View view, int res) {
        Snackbar.make(view, res, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnackBar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static ProgressDialog showWaitDialog(Context context, int res, boolean cancelable) {
        return showWaitDialog(context, context.getString(res), cancelable);
    }

    public static ProgressDialog showWaitDialog(Context context, String text, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(cancelable);
        // Already shown; the caller keeps the returned dialog to dismiss it.
        dialog.show();
        return dialog;
    }

    public static int Dp2Px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A single-choice list of the array; the tag handed back is the array's id.
     */
    public static void showSelectorDialog(Activity activity, final int arrayRes, int checked, final ChoseListener listener) {
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(arrayRes, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is not closed here; the listener receives it so it can
                        // dismiss it after handling the choice.
                        listener.onSelected(dialog, arrayRes, which);
                    }
                })
                .show();
    }

    /**
     * A picker in tenths of a degree (32.0 to 42.0 ℃, or the same range in ℉) that starts at
     * value; the chosen tenths go to the listener with the given tag.
     */
    public static void showNumberPickerDialog(Activity activity, boolean celsius, int value, final int tag, final ChoseListener listener) {
        final NumberPicker picker = new NumberPicker(activity);
        // The bounds are set before setValue so that the starting value is placed within its
        // range.
        picker.setMinValue(celsius ? 320 : (int) (TransformUtil.Celsius2Fahrenheit(32) * 10));
        picker.setMaxValue(celsius ? 420 : (int) (TransformUtil.Celsius2Fahrenheit(42) * 10));
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int tenths) {
                // Shows tenths with one decimal, e.g. 365 as 36.5.
                return String.format("%.1f", tenths / 10f);
            }
        });
        picker.setValue(value);
        new AlertDialog.Builder(activity)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelected(dialog, tag, picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
