/*
 * Shows one category's parameters as a settings list and edits them in place. When the view is
 * created, the app level is fetched through ShiftController. The matching parameters are then read
 * from Realm on a background thread, and the list adapter is rebuilt on the main thread. Taps
 * dispatch on the parameter's kind: booleans toggle, string parameters open their own editor, and
 * numeric ones open either a NumberPicker dialog or ParameterEntry's dialog. A long press on a
 * numeric parameter always opens ParameterEntry's dialog. mParameters is state shared by the
 * adapter and the click handlers, whose positions index it directly.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Parameters.RealmParameter;
import com.velvono.xert.Parameters.RealmStringParameter;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreferenceFragmentStandalone extends Fragment
        implements AdapterView.OnItemClickListener, AbsListView.OnItemLongClickListener {

    /**
     * Rebuilt on every menu load; the item and long-click handlers look up the tapped parameter
     * here by position.
     */
    public List<ParameterType> mParameters;
    /**
     * Key of the parameters to show. newInstance fills it, and onCreateView re-reads it from the
     * arguments.
     */
    public String category;
    public CustomArrayAdapter mAdapter;
    /**
     * True while a menu load is in flight, so overlapping createMenuEntries calls are dropped
     * rather than queued.
     */
    public AtomicBoolean makingMenu = new AtomicBoolean(false);

    public FirebaseAnalytics mFirebaseAnalytics;

    public PreferenceFragmentStandalone() {}

    /**
     * Stores the category in the argument bundle as well as the field, because a fragment the
     * system recreates comes back through the empty constructor with only its arguments.
     */
    public static PreferenceFragmentStandalone newInstance(String category) {
        PreferenceFragmentStandalone fragment = new PreferenceFragmentStandalone();
        fragment.category = category;
        Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AbsListView rootView = (AbsListView) inflater.inflate(R.layout.generic_listview, container, false);

        // The arguments are the copy that survives recreation, so they override whatever the field
        // holds.
        if (getArguments() != null) {
            category = getArguments().getString("category");
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), PreferenceFragmentStandalone.class.getSimpleName(), category);

        rootView.setOnItemClickListener(this);
        rootView.setOnItemLongClickListener(this);

        // The menu can only be built once the app level is known, so loading waits until
        // ShiftController hands over its object.
        ShiftController.request(getActivity(), new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController scObject) {
                int appLevel = scObject.mDefaultParameters.appLevel.intValue();
                createMenuEntries(appLevel);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category);
        // Uses mFirebaseAnalytics set in onCreateView, which the fragment lifecycle runs before
        // onResume; the event is logged on every resume, not just the first.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Runs off the main thread and opens its own default Realm, closing it at the end, because a
     * Realm instance is bound to the thread that opened it. The result is numeric parameters
     * sorted by label, followed by string parameters sorted by label; the two groups are not
     * merged. A row whose label has no ParameterType is skipped. A row is kept if its level is at
     * or below appLevel or it is enabled, so a level 2 parameter with appLevel 1 shows only when
     * enabled.
     */
    public final void getMenuItemsFromDatabase(int appLevel) {
        mParameters = new ArrayList<ParameterType>();

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<RealmParameter> query = realm.where(RealmParameter.class);
        query.equalTo("category", category);
        query.sort("displayLabel");

        for (RealmObject realmObject: query.findAll().createSnapshot()) {
            RealmParameter p = (RealmParameter) realmObject;

            ParameterType param = ParameterType.get(p.realmGet$displayLabel());
            if (param == null) { continue; }

            if (param.level <= appLevel || param.enabled()) {
                // Parameter visibility is set to be visible at given app level, or manually enabled by user.
                mParameters.add(param);
            }
        }

        RealmQuery<RealmStringParameter> queryStrings = realm.where(RealmStringParameter.class);
        queryStrings.equalTo("category", category);
        queryStrings.sort("displayLabel");

        for (RealmObject realmObject: queryStrings.findAll().createSnapshot()) {
            RealmStringParameter p = (RealmStringParameter) realmObject;

            ParameterType param = ParameterType.get(p.realmGet$displayLabel());
            if (param == null) { continue; }

            if (param.level <= appLevel || param.enabled()) {
                // Parameter visibility is set to be visible at given app level, or manually enabled by user.
                mParameters.add(param);
            }
        }

        realm.close();
    }

    public final void createMenuEntries(final int appLevel) {
        // A caller that loses the race returns at once; the flag goes back to false only after the
        // main-thread update has run.
        if (!makingMenu.compareAndSet(false, true)) {
            // Already generating menu items in another thread.
            return;
        }

        // Runs on the main thread. The adapter wraps mParameters itself, so click positions index
        // the same list. If the fragment is detached, nothing is built. If it has no view yet, the
        // adapter is built but not attached.
        final Runnable updateMenu = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                mAdapter = new CustomArrayAdapter(getActivity(), R.layout.settings_parameter, android.R.id.text1, mParameters);

                View v = getView();
                if (v != null) {
                    ((AbsListView) v).setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        // Database work runs on AsyncTask's shared executor, and the result is handed to the main
        // thread, where views may be touched.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getMenuItemsFromDatabase(appLevel);

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        updateMenu.run();
                        // Cleared even when updateMenu returned early for a detached fragment, so
                        // a later call can still rebuild the menu.
                        makingMenu.set(false);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Branch order matters: the boolean and string checks come before use_picker, so those
        // kinds never reach a dialog that needs numeric fields.
        final ParameterType parameter = mParameters.get(i);

        if (parameter instanceof DefaultParameters.BooleanParameterType) {
            parameter.flip();
            mAdapter.notifyDataSetChanged();
        } else if (parameter instanceof StringParameter) {
            StringParameter stringParameter = (StringParameter) parameter;
            stringParameter.edit(getActivity(), new ICallback<String>() {
                @Override
                public void onResult(Exception err, String value) {
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else if (parameter.use_picker) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            createParameterInterface(parameter, builder);
            builder.show();
        } else {
            // Numeric parameters without use_picker get ParameterEntry's dialog; its Double result
            // is written back before the list refreshes.
            ParameterEntry.createParameterInterface(getActivity(), parameter, new ICallback<Double>() {
                @Override
                public void onResult(Exception err, Double value) {
                    parameter.setValue(value.doubleValue());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Fills the builder with a NumberPicker and Set/Cancel buttons, and the caller shows it. With
     * pickListValues, the picker indexes that array directly, labelled by pickListLabels when
     * present. Otherwise it lists min, min+unit and so on, computed with BigDecimal so the labels
     * avoid binary rounding noise. Boolean and string parameters leave the builder untouched.
     */
    public final void createParameterInterface(final ParameterType parameter, AlertDialog.Builder builder) {
        if (parameter instanceof DefaultParameters.BooleanParameterType ||
                parameter instanceof StringParameter) {
            return;
        }

        final double[] pickListValues = parameter.pickListValues;
        final String[] pickListLabels = parameter.pickListLabels;

        final BigDecimal min;
        final BigDecimal step;
        Integer currentVal = parameter.intValue();

        final NumberPicker picker = new NumberPicker(getActivity());

        if (pickListValues != null) {
            min = null; step = null;

            int size = pickListValues.length;
            picker.setMinValue(0);
            picker.setMaxValue(size - 1);
            if (pickListLabels != null) {
                picker.setDisplayedValues(pickListLabels);
            }
            // intValue() is used as the picker index here, so it must lie between 0 and size-1.
            picker.setValue(currentVal);
        } else {
            min = BigDecimal.valueOf(parameter.min);
            BigDecimal max = BigDecimal.valueOf(parameter.max);
            step = BigDecimal.valueOf(parameter.unit);
            BigDecimal currentValBig = BigDecimal.valueOf(parameter.doubleValueForPicker());

            // Number of steps, rounded up at five decimals, plus one. For min 0.5, max 2.0 and
            // unit 0.25: 1.5/0.25 = 6, so size is 7 and the labels run from 0.50 to 2.00. For min
            // 0, max 1 and unit 0.3: 3.33334 truncates to 3 and size is 4, so the last entry is
            // 0.9 and max itself is not offered.
            final int size = max.subtract(min).divide(step, 5, RoundingMode.UP).intValue() + 1;
            String[] textValues = new String[size];

            for (int i = 0; i < size; i++) {
                textValues[i] = min.add(step.multiply(BigDecimal.valueOf(i))).toString();
            }

            picker.setMinValue(0);
            picker.setMaxValue(size - 1);
            picker.setDisplayedValues(textValues);

            if (currentValBig != null) {
                BigDecimal currentValOffset = currentValBig.subtract(min);
                // Maps the current value to the nearest lower index: 1.3 with min 0.5 and unit
                // 0.25 gives 0.8/0.25 = 3.2, so index 3, which shows 1.25.
                int offset = currentValOffset.divide(step, 5, RoundingMode.HALF_EVEN).intValue();
                picker.setValue(offset);
            } else {
                picker.setValue(size / 2);
            }
        }

        builder.setTitle(parameter.displayLabel);
        builder.setView(picker);

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pickListValues != null) {
                    double value = pickListValues[picker.getValue()];
                    parameter.setValue(value);
                } else {
                    // Reverses the label formula, so the stored value matches the label picked:
                    // index 3 gives 0.5 + 3*0.25 = 1.25.
                    double value = min.add(step.multiply(BigDecimal.valueOf(picker.getValue()))).doubleValue();
                    parameter.setValue(value);
                }

                ShiftController.request(getActivity(), new ShiftController.ICallback() {
                    @Override
                    public void on_available(ShiftController scObject) {
                        // Setting Gear Detections to 9 raises appLevel to 3 when it is not already
                        // 3; otherwise, if appLevel is 3, it is reset to 0.
                        if (parameter.displayLabel.equals("Gear Detections")) {
                            if (parameter.intValue() == 9 && scObject.mDefaultParameters.appLevel.intValue() != 3) {
                                scObject.mDefaultParameters.appLevel.setValue(3.0);
                            } else if (scObject.mDefaultParameters.appLevel.intValue() == 3) {
                                scObject.mDefaultParameters.appLevel.setValue(0.0);
                            }
                        }
                    }
                });

                // Runs right after request is issued, not inside its callback.
                mAdapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // For numeric parameters, a long press opens free entry even when use_picker is set.
        final ParameterType parameter = mParameters.get(i);

        if (parameter instanceof StringParameter ||
                parameter instanceof DefaultParameters.BooleanParameterType) {
            // Returning false reports the long press as not handled.
            return false;
        }

        ParameterEntry.createParameterInterface(getActivity(), parameter, new ICallback<Double>() {
            @Override
            public void onResult(Exception err, Double value) {
                parameter.setValue(value.doubleValue());
                mAdapter.notifyDataSetChanged();
            }
        });

        return true;
    }

    /**
     * Renders each parameter into a settings_parameter row. The row must be a FrameLayout whose
     * children are the label at 0, the value text at 1 and a Switch at 2, or the casts below fail.
     */
    public class CustomArrayAdapter extends ArrayAdapter<ParameterType> {
        public int resourceId;
        public LayoutInflater mInflater;

        public CustomArrayAdapter(Context context, int resourceId, int textViewResourceId, List<ParameterType> values) {
            super(context, resourceId, textViewResourceId, values);
            this.resourceId = resourceId;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParameterType parameter = getItem(position);

            View rowView = convertView;
            // Recycled rows keep the previous parameter's visibility settings, which is why every
            // branch below sets them again.
            if (rowView == null) {
                rowView = mInflater.inflate(resourceId, parent, false);
            }

            // setPadding takes pixels, so this padding does not scale with screen density.
            rowView.setPadding(8, 15, 8, 15);

            FrameLayout entry = (FrameLayout) rowView;
            TextView label = (TextView) entry.getChildAt(0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            Switch aSwitch = (Switch) entry.getChildAt(2);
            aSwitch.setVisibility(View.GONE);
            if (parameter instanceof DefaultParameters.BooleanParameterType) {
                label.setText(parameter.displayLabel);
                TextView value = (TextView) entry.getChildAt(1);
                value.setVisibility(View.GONE);
                aSwitch.setVisibility(View.VISIBLE);
                aSwitch.setChecked(parameter.booleanValue());

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    int thumbColor, trackColor;

                    if (parameter.booleanValue()) {
                        thumbColor = Color.parseColor("#2f7076");
                        trackColor = thumbColor;
                    } else {
                        thumbColor = Color.argb(255, 236, 236, 236);
                        trackColor = Color.argb(255, 0, 0, 0);
                    }
                    try {
                        // MULTIPLY tints the existing drawables: teal thumb and track when on, a
                        // light thumb on a black track when off. A missing drawable throws
                        // NullPointerException, which is logged so the row still renders.
                        aSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                        aSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Not clickable, so a touch reaches the list row, and onItemClick flips the value.
                aSwitch.setClickable(false);
            } else if (parameter instanceof StringParameter) {
                label.setText(parameter.displayLabel);
                TextView value = (TextView) entry.getChildAt(1);
                value.setVisibility(View.VISIBLE);
                value.setText(parameter.toString());
            } else {
                label.setText(parameter.displayLabel);
                TextView value = (TextView) entry.getChildAt(1);
                value.setVisibility(View.VISIBLE);
                String[] labels = parameter.pickListLabels;

                if (labels != null) {
                    // intValue() indexes the label array, the same index the picker uses.
                    value.setText(labels[parameter.intValue()]);
                } else {
                    value.setText(parameter.toString());
                }
            }

            return rowView;
        }
    } // CustomArrayAdapter
}
