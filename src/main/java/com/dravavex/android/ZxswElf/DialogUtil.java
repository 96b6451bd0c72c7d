/*
 * Builds and shows common Android dialogs in one call and returns them for later dismissal. Each
 * alert overload passes nulls down to the fullest form, where a null message or title is left out.
 * A button is added when either its text or its listener is given. The input and date dialogs wrap
 * the platform callbacks in small local interfaces that hand back the typed text or the chosen
 * date.
 */
package com.dravavex.android.ZxswElf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

public class DialogUtil {
    public static AlertDialog showAlertDialog(Context context, String message) {
        return showAlertDialog(context, message, null);
    }

    public static AlertDialog showAlertDialog(Context context, String message, String title) {
        return showAlertDialog(context, message, title, null, null);
    }

    public static AlertDialog showAlertDialog(Context context, String message, String title, String positiveButton, DialogInterface.OnClickListener positiveButtonClick) {
        return showAlertDialog(context, message, title, positiveButton, positiveButtonClick, null, null);
    }

    public static AlertDialog showAlertDialog(Context context, String message, String title, String positiveButton, DialogInterface.OnClickListener positiveButtonClick, String negativeButton, DialogInterface.OnClickListener negativeButtonClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (message != null)
            builder.setMessage(message);
        if (title != null)
            builder.setTitle(title);
        // Either the text or the listener alone is enough to add the button.
        if (positiveButton != null || positiveButtonClick != null)
            builder.setPositiveButton(positiveButton, positiveButtonClick);
        if (negativeButton != null || negativeButtonClick != null)
            builder.setNegativeButton(negativeButton, negativeButtonClick);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showProgressDialog(Context context, String message, String title) {
        // ProgressDialog.show takes the title before the message, so the arguments are swapped
        // back here. The ProgressDialog it returns is an AlertDialog subclass.
        return ProgressDialog.show(context, title, message);
    }

    public static AlertDialog showInputDialog(Context context, String text, String hint, String title, String positiveButtonText, OnClickListener positiveButtonClick, String negativeButtonText, OnClickListener negativeButtonClick) {
        // A single-line field that starts with text and shows hint while it is empty.
        final EditText editText = new EditText(context);
        editText.setText(text);
        editText.setHint(hint);
        editText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(editText);
        if (title != null)
            builder.setTitle(title);
        if (positiveButtonText != null || positiveButtonClick != null) {
            // Reads the field when the button is clicked, so the callback gets what the user
            // typed.
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveButtonClick != null)
                        positiveButtonClick.onClick(dialog, which, editText.getText().toString());
                }
            });
        }
        if (negativeButtonText != null || negativeButtonClick != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeButtonClick != null)
                        negativeButtonClick.onClick(dialog, which, editText.getText().toString());
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static DatePickerDialog showDatePickerDialog(Context context, String title, Date selectedDate, final OnDateSetListener dateListener) {
        // A null date opens the picker on the current date.
        if (selectedDate == null)
            selectedDate = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // With no listener, the chosen date is discarded.
                if(dateListener != null) {
                    // Calendar months are zero-based, as the picker's are, so monthOfYear passes
                    // straight through. The time of day from the starting date is kept.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    dateListener.onDateSet(calendar.getTime());
                }
            }
        };
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(context, onDateSetListener, year, month, day);
        if(title != null)
            dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    /**
     * Like DialogInterface.OnClickListener, but also receives the field's text at click time.
     */
    public interface OnClickListener {
        public void onClick(DialogInterface dialog, int which, String text);
    }

    public interface OnDateSetListener {
        public void onDateSet(Date date);
    }
}
