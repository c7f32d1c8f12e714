/*
 * Shows one parameter as a two-line text view (its label, then its current value), and on a tap
 * opens a dialog with a number wheel for changing it. The parameter comes from the
 * parameterReference layout attribute, a dotted path of public fields that is walked by reflection
 * from a default-parameters object. Choosing Set writes the new value back to the parameter, which
 * persists it, and then refreshes the text through the click listener passed to the dialog.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AppCompat with parameter picker integration
 *
 */
public class ParameterPickerStandalone extends AppCompatTextView {

    /**
     * Parameter that this view shows and edits; while it is null the text reads "NULL" and taps do
     * nothing.
     */
    public ParameterType mParameter;

    public ParameterPickerStandalone(Context context, AttributeSet aSet) {
        this(context, aSet, 0);
    }

    public ParameterPickerStandalone(Context context, AttributeSet aSet, int defStyle) {
        super(context, aSet, defStyle);
        init(aSet);
    }

    /**
     * Tapping the view opens the dialog for the current parameter, and the listener passed in
     * redraws the text once Set is chosen.
     */
    public final void init() {
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View pView) {
                if (mParameter != null)
                    createParameterInterface(ParameterPickerStandalone.this.getContext(), mParameter, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateText();
                        }
                    });
            }
        });

        updateText();
    }

    /**
     * Resolves the parameterReference attribute as a dotted field path,
     * starting from the default parameters.
     *
     * @param aSet
     */
    public final void init(AttributeSet aSet) {
        TypedArray tArray = getContext().getTheme().obtainStyledAttributes(
                aSet,
                R.styleable.ParameterPickerStandalone,
                0, 0);
        // The string is copied out before recycle(), because the TypedArray must not be read after
        // it is recycled.
        String tParam = tArray.getString(R.styleable.ParameterPickerStandalone_parameterReference);
        tArray.recycle();

        // Without the attribute nothing is resolved, and mParameter stays as it was.
        if (tParam != null) {
            final AtomicReference<Object> tObjRef = new AtomicReference<Object>();

            // The layout preview has no controller, so it walks a freshly built DefaultParameters
            // instead.
            if (isInEditMode()) {
                tObjRef.set(new DefaultParameters());
            } else {

                ShiftController.request(getContext(), new ShiftController.ICallback() {
                    @Override
                    public void on_available(ShiftController pController) {
                        Object self = pController.mDefaultParameters;
                        tObjRef.set(self);

                    }
                });
            }

            // The value is read as soon as request() returns, so the path is resolved only if the
            // callback has already stored the defaults by then.
            Object self = tObjRef.get();
            if (self == null)
                return;

            // Each pass takes the first dotted segment, so "a.b" reads field a of the root object
            // and then field b of that result.
            while (!tParam.isEmpty()) {
                self.getClass().getDeclaredFields();
                String[] tSplit = tParam.split("\\.", 2);
                String tName = tSplit[0];
                if (tSplit.length > 1)
                    tParam = tSplit[1];
                else
                    tParam = "";

                try {
                    // getField finds public fields only (inherited ones included); any failure
                    // sets self to null and ends the walk, so mParameter stays unset.
                    self = self.getClass().getField(tName).get(self);
                } catch (NoSuchFieldException | IllegalAccessException pE) {
                    pE.printStackTrace();
                    self = null;
                    break;
                }
            }

            // A path that ends at null or at some other type is ignored.
            if (self instanceof ParameterType) {
                mParameter = (ParameterType) self;
            }
        }


        // The tap handler is set up whether or not a parameter was found.
        init();

    }

    public final void updateText() {
        if (mParameter != null) {
            StringBuilder tBuilder = new StringBuilder(mParameter.displayLabel);
            tBuilder.append("\n");

            // A pick-list parameter shows the label at index intValue(), which is the value
            // truncated toward zero.
            if (mParameter.pickListLabels != null)
                tBuilder.append(mParameter.pickListLabels[mParameter.intValue()]);
            else {
                double tValue = mParameter.doubleValue();

                // Whole numbers print with no decimals, e.g. 3.0 as "3", and others with two, e.g.
                // 2.5 as "2.50".
                if (Math.floor(tValue) == Math.ceil(tValue)) {
                    tBuilder.append("" + Math.round(tValue));
                } else {
                    tBuilder.append(String.format("%.2f", tValue));
                }
            }
            setText(tBuilder.toString());
        } else
            setText("NULL");
    }

    /**
     * Builds either a wheel of pick-list entries or an evenly stepped min..max range; the chosen
     * index is turned back into a value only when Set is pressed.
     */
    public static void createParameterInterface(Context context, final ParameterType parameter, final View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final double[] pickListValues = parameter.pickListValues;
        final String[] pickListLabels = parameter.pickListLabels;
        Integer pickerValue = parameter.intValue();

        final NumberPicker picker = new NumberPicker(context);
        final BigDecimal smallestUnit, minNum;

        if (pickListValues != null) {
            int count = pickListValues.length;
            picker.setMinValue(0);
            picker.setMaxValue(count - 1);

            if (pickListLabels != null) {
                picker.setDisplayedValues(pickListLabels);
            }

            // In pick-list mode the wheel starts at the parameter value truncated to an int, which
            // is used as an index.
            picker.setValue(pickerValue);
            smallestUnit = null;
            minNum = null;
        } else {
            // BigDecimal.valueOf goes through the double's decimal string, so steps such as 0.1
            // add up without binary drift in the labels.
            BigDecimal minValue = BigDecimal.valueOf(parameter.min);
            BigDecimal maxValue = BigDecimal.valueOf(parameter.max);
            smallestUnit = BigDecimal.valueOf(parameter.unit);
            minNum = minValue;

            BigDecimal tWorkingValue = BigDecimal.valueOf(parameter.doubleValue());

            // Number of steps plus one, e.g. min 1.0, max 2.0, unit 0.5 gives 1.0/0.5 = 2, so
            // three entries labelled "1.0", "1.5" and "2.0".
            int count = maxValue.subtract(minValue).divide(smallestUnit, 5, RoundingMode.UP).intValue() + 1;
            String[] displayValues = new String[count];

            for (int i = 0; i < count; i++) {
                BigDecimal number = minValue.add(smallestUnit.multiply(BigDecimal.valueOf(i)));
                displayValues[i] = number.toString();
            }

            picker.setMinValue(0);
            picker.setMaxValue(count - 1);
            picker.setDisplayedValues(displayValues);

            if (tWorkingValue != null) {
                // Index of the current value, e.g. 1.5 gives (1.5-1.0)/0.5 = 1; the quotient is
                // rounded to 5 places and intValue() then truncates it.
                picker.setValue(
                        tWorkingValue.subtract(minValue).divide(smallestUnit, 5, RoundingMode.HALF_EVEN).intValue()
                );
            } else {
                picker.setValue(count / 2);
            }
        }


        builder.setTitle(parameter.displayLabel);
        builder.setView(picker);
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Maps the index back to a value; setValue saves it, the listener gets the picker
                // view, and save() then runs once more.
                if (pickListValues != null)
                    parameter.setValue(pickListValues[picker.getValue()]);
                else
                    parameter.setValue(minNum.add(smallestUnit.multiply(BigDecimal.valueOf(picker.getValue()))).doubleValue());

                listener.onClick(picker);
                parameter.save();
            }
        });
        // Cancel leaves the parameter untouched.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create();

        builder.show();
    }
}
