/*
 * Shows modal dialogs that ask for a single value and report it through an ICallback when Set is
 * pressed. The numeric form clamps the entry to a range, while the text form passes the text on
 * unchanged. Cancel closes the dialog without calling the callback.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.velvono.libxert.ICallback;
import com.velvono.xert.pro.R;

import java.util.Locale;

public class ParameterEntry extends AppCompatTextView {

    protected ParameterEntry() {
        super(null);
    }

    public static void createParameterInterface(Context context, ParameterType type, final ICallback<Double> onValueChangedListener) {
        // Fills the numeric dialog from the parameter type's label, unit, range and current picker
        // value.
        createParameterInterface(context, type.displayLabel, type.unitLabel, type.min, type.max, type.doubleValueForPicker(), onValueChangedListener);
    }

    public static void createParameterInterface(Context context, String title, String text, final double min, final double max, double selected, final ICallback<Double> onValueChangedListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final EditText edit = new EditText(context);
        // Whole numbers are shown without decimals and others with two, for example 250.0 becomes
        // "250" and 3.456 becomes "3.46"; Locale.US keeps the dot separator that Double.valueOf
        // parses back.
        if (Math.floor(selected) == Math.ceil(selected)) {
            edit.setText((int) selected + "");
        } else {
            edit.setText(String.format(Locale.US, "%.2f", selected));
        }
        // Sets a phone-style keypad while leaving the text itself untransformed.
        edit.setRawInputType(InputType.TYPE_CLASS_PHONE);
        edit.setSelection(edit.length());

        builder.setTitle(title);
        builder.setView(edit);
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The entry is clamped to [min, max]; with min 50 and max 500, 600 becomes 500
                    // and 20 becomes 50. Text that does not parse, such as an empty field, throws
                    // NumberFormatException, which is caught, so the listener is not called.
                    double value = Double.valueOf(edit.getText().toString());
                    if (value < min) {
                        value = min;
                    } else if (value > max) {
                        value = max;
                    }
                    onValueChangedListener.onResult(null, value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // Returns as soon as the dialog is shown; any value arrives later through the Set
        // listener.
        builder.create().show();
    }

    public static void createParameterInterface(Context context, String title, String text, final ICallback<String> on_value_changed_listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final EditText edit = new EditText(context);
        edit.setText(text);
        edit.setBackgroundColor(Util.resolveColor(context, R.color.header_background));
        edit.setTextColor(Util.resolveColor(context, R.color.pure_white));
        // The visible-password variation keeps the text plain and turns off suggestions and
        // autocorrection.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edit.setHint("Xertonline URL");
        edit.setSelection(edit.length());

        builder.setTitle(title);
        builder.setView(edit);
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the text exactly as typed, empty or not, with no trimming or validation.
                on_value_changed_listener.onResult(null, edit.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        builder.create().show();
    }
}
