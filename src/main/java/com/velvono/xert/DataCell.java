/*
 * A FrameLayout-based widget that shows one live measurement as a title, value, unit and subtitle,
 * styled from XML attributes. Construction reads the styled attributes, inflates the cell layout,
 * then resolves a measurement reference string and asks the application's main service for the
 * matching Measurement asynchronously. If the cell has a uuid, a choice saved in
 * RealmDataCellReference can replace that reference. Once a Measurement arrives while the view is
 * attached, the cell applies colors and fonts, registers for change and replace callbacks, and
 * repaints on the UI thread on each change. Detaching drops the subscription and callbacks so the
 * next attach binds again, and long-pressing a cell with a uuid opens a sorted picker of other
 * measurements.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.pro.R;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.Arrays;
import java.util.Comparator;

public class DataCell extends FrameLayout implements Measurement.OnChangeListener, Measurement.OnReplaceListener, View.OnLongClickListener {
    /**
     * Kept for the view's lifetime because measurementInit reads it again when an unbound cell is
     * attached.
     */
    public TypedArray attrs;

    /**
     * Set from the first XML reference seen and never changed afterwards, so the long-press picker
     * can always offer it as the "Default" entry after the user picks something else.
     */
    public String measurementReferenceDefault;
    public String measurementReference;
    public Measurement measurement;
    public int dataColor;
    public int titleColor;
    public String dataTypeface;
    /**
     * Sizes are in scaled pixels for TextView.setTextSize; init divides any XML dimension by
     * scaledDensity to keep them in sp. Example: with scaledDensity 2, an XML dataSize of 66px
     * becomes 33.
     */
    public float titleSize = 16;
    public float dataSize = 33;
    /**
     * The subtitle gets the title size times this, truncated to int: 16 * .6 = 9.6 gives 9.
     */
    public float subtitleMultiplier = .6f;
    /**
     * Applied to the data size only when the measurement has a subtitle: 33 * .8 = 26.4.
     */
    public float dataScaleMultiplier = .8F;
    public boolean hidesSubtitle = false;
    public boolean titleOverride = false;
    /**
     * Set only when connectMeasurement(Measurement) runs while attached, and cleared on detach;
     * while true, onAttachedToWindow skips rebinding and init skips styling from attributes.
     */
    public boolean connectedToMeasurement = false;

    /**
     * Disposed before each new lookup by reference and on detach, so only the latest lookup can
     * bind a measurement.
     */
    public Disposable serviceDisposable;

    public DataCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // storeAttrs must run before init, because init and measurementInit both read attrs.
        storeAttrs(attributeSet);
        init();
    }

    public final void storeAttrs(AttributeSet attributeSet) {
        attrs = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.DataCell, 0, 0);
    }

    /**
     * Key for the stored per-cell reference; without a uuid the cell keeps its XML reference and
     * gets no long-press picker.
     */
    public String uuid;

    /**
     * Called from init and again from onAttachedToWindow whenever no measurement is held. The
     * local measurementReference shadows the field; the field is only set once
     * connectMeasurement(String) stores it.
     */
    public final void measurementInit(TypedArray attrs) {
        uuid = attrs.getString(R.styleable.DataCell_UUID);
        String measurementReference = attrs.getString(R.styleable.DataCell_measurementReference);
        if (measurementReferenceDefault == null)
            measurementReferenceDefault = measurementReference;

        // In the layout editor the stored lookup and the long-press picker are both skipped.
        if (uuid != null && !isInEditMode()) {
            measurementReference = RealmDataCellReference.get(uuid, measurementReference);
            // implement simple dataCellReference settings:
            setOnLongClickListener(this);
        }
        connectMeasurement(measurementReference);
    }

    public void enableButtonVisual() {
        findViewById(R.id.value_frame).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.data_cell_inset_bg, null));
        if (Build.VERSION.SDK_INT > 23) {
            findViewById(R.id.value_frame).setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.data_cell_inset_fg, null));
        }
    }

    public final void init() {
        // attachToRoot is true, so the labels become children of this cell and the findViewById
        // calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.data_cell_view, this, true);

        measurementInit(attrs);

        if (!connectedToMeasurement) {
            TextView title = findViewById(R.id.data_cell_title);
            if (attrs.hasValue(R.styleable.DataCell_titleOverride)) {
                String override = attrs.getString(R.styleable.DataCell_titleOverride);
                title.setText(override);
                titleOverride = true;
                // An override of "***" hides the title for good, since titleOverride makes
                // setTitle ignore later titles.
                if ("***".equals(override))
                    title.setVisibility(GONE);
            } else if (measurementReference != null) {
                title.setText(measurementReference);
            }

            dataColor = attrs.getColor(R.styleable.DataCell_dataColor, Color.WHITE);
            titleColor = attrs.getColor(R.styleable.DataCell_titleColor, Color.WHITE);
            dataTypeface = attrs.getString(R.styleable.DataCell_dataFont);

            // getDimension returns pixels, so each default is scaled up before the call and the
            // result is scaled back to sp.
            float scale = getResources().getDisplayMetrics().scaledDensity;
            titleSize = attrs.getDimension(R.styleable.DataCell_titleSize, titleSize * scale) / scale;
            dataSize = attrs.getDimension(R.styleable.DataCell_dataSize, dataSize * scale) / scale;
            hidesSubtitle = attrs.getBoolean(R.styleable.DataCell_hidesSubtitle, hidesSubtitle);
        }
        // Tagging with the reference lets containers find a cell with findViewWithTag, as
        // DataFragment does for "Time".
        setTag(measurementReference);
    }

    /**
     * Prefers rebinding the Measurement already held over a new lookup by reference; does nothing
     * when neither is set.
     */
    public void connectMeasurement() {
        if (measurement != null)
            connectMeasurement(measurement);
        else if (measurementReference != null)
            connectMeasurement(measurementReference);
    }

    /**
     * Binding happens later, in the service callback, where each emitted MainService resolves the
     * reference and passes the result to the Measurement overload; until then the previous
     * measurement stays bound.
     */
    public void connectMeasurement(final String measurementReference) {
        this.measurementReference = measurementReference;

        if (serviceDisposable != null) {
            serviceDisposable.dispose();
            serviceDisposable = null;
        }

        MyApplication.request(getContext(), new ICallback<MyApplication>() {
            @Override
            public void onResult(Exception e, final MyApplication application) {
                serviceDisposable = application.mainService.subscribe(new Consumer<MainService>() {
                    @Override
                    public void accept(MainService mainService) throws Throwable {
                        connectMeasurement(mainService.getMeasurement(measurementReference));
                    }
                });
            }
        });
    }

    /**
     * Unregisters from the old measurement first so it stops calling this cell; a null argument
     * just clears the binding. Styling and registration only run while attached; otherwise
     * onAttachedToWindow calls this again later.
     */
    public void connectMeasurement(Measurement measurement) {
        if (this.measurement != null)
            this.measurement.unregister(this);

        this.measurement = measurement;

        if (measurement == null)
            return;

        // if the initial measurement did not have an onClickListener and the replacement one does, we need to set one.
        // always replace whatever onClickListener instead of just setting if it's null
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a measurement swapped in later receives the
                // click without a new listener.
                if (DataCell.this.measurement != null)
                    DataCell.this.measurement.onClick(v);
            }
        });

        if (isAttachedToWindow()) {
            TextView data = dataLabel();
            data.setTextColor(dataColor);
            if (dataTypeface != null)
                data.setTypeface(Util.getTypeface(dataTypeface, getContext()));
            titleLabel().setTextColor(titleColor);
            subtitleLabel().setTextColor(titleColor);
            unitLabel().setTextColor(titleColor);

            setTitle(this.measurement.getTitle());
            showOrHideUnit(this.measurement);
            showOrHideSubtitle(this.measurement);
            updateDataFormattingAndColors(this.measurement);

            // Both registrations are undone in onDetachedFromWindow.
            this.measurement.register(this);

            this.measurement.setOnReplaceListener(this);

            if (this.measurement.isButton())
                enableButtonVisual();

            rescaleText(titleSize, getDataSize());

            connectedToMeasurement = true;
            // Full opacity marks the cell as bound; onAttachedToWindow sets it to 0 while a lookup
            // is pending.
            setAlpha(1);
        }
    }

    /**
     * With a held measurement it rebinds that one, and if detach disposed the subscription, it
     * also starts a new lookup by reference, which can replace it. Without one it rereads
     * attributes and hides the cell until a measurement arrives.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (connectedToMeasurement)
            return;

        if (measurement != null) {
            connectMeasurement(measurement);
            if (serviceDisposable == null && measurementReference != null)
                connectMeasurement(measurementReference);
        } else {
            measurementInit(attrs);
            setAlpha(0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detached cells get no service emissions or measurement updates; clearing the flag makes
        // the next attach bind again.
        if (serviceDisposable != null) {
            serviceDisposable.dispose();
            serviceDisposable = null;
        }
        if (measurement != null) {
            measurement.unregister(this);
            measurement.setOnReplaceListener(null);
        }
        connectedToMeasurement = false;
    }

    /**
     * An override blocks every title update. "***" hides the label, and any other title makes it
     * visible again.
     */
    private void setTitle(CharSequence title) {
        if (titleOverride)
            return;
        TextView titleLabel = findViewById(R.id.data_cell_title);
        titleLabel.setText(title);
        if (titleLabel.getVisibility() != VISIBLE && !("***".equals(title))) {
            titleLabel.setVisibility(VISIBLE);
        } else if ("***".equals(title)) {
            titleLabel.setVisibility(GONE);
        }
    }

    /**
     * A null unit hides the unit label, so no empty gap remains next to the value.
     */
    public final void showOrHideUnit(Measurement measurement) {
        TextView unit = unitLabel();
        String unitText = measurement.getUnit();
        if (unitText != null) {
            unit.setVisibility(VISIBLE);
            unit.setText(unitText);
        } else {
            unit.setVisibility(GONE);
        }
    }

    public final void showOrHideSubtitle(Measurement measurement) {
        TextView subtitle = subtitleLabel();
        String subtitleString = measurement.getSubtitle();
        // hidesSubtitle wins over any subtitle the measurement provides.
        if (subtitleString != null && !hidesSubtitle) {
            subtitle.setVisibility(VISIBLE);
            subtitle.setText(subtitleString);
        } else {
            subtitle.setVisibility(GONE);
        }
    }

    public final void updateDataFormattingAndColors(Measurement measurement) {
        TextView title = titleLabel();
        TextView data = dataLabel();
        TextView unit = unitLabel();
        String unitText = measurement.getUnit();
        // use custom style if provided by measurement
        if (!measurement.format(data)) {
            data.setText(measurement.getDisplayData());
            data.setTextColor(dataColor);
            if (unitText != null)
                unit.setTextColor(titleColor);
        } else if (unitText != null) {
            unit.setTextColor(title.getCurrentTextColor());
        }
    }

    @Override
    public void onChange(final Measurement m) {
        // post runs the repaint on the UI thread through the view's queue, so onChange may be
        // called from another thread.
        post(new Runnable() {
            @Override
            public void run() {
                setTitle(m.getTitle());
                showOrHideUnit(m);
                showOrHideSubtitle(m);
                updateDataFormattingAndColors(m);
                rescaleText(titleSize, getDataSize());
            }
        });
    }

    public TextView dataLabel() {
        return findViewById(R.id.data_cell_data);
    }

    public TextView subtitleLabel() {
        return findViewById(R.id.data_cell_subtitle);
    }

    public TextView titleLabel() {
        return findViewById(R.id.data_cell_title);
    }

    public final TextView unitLabel() {
        return findViewById(R.id.data_cell_unit);
    }

    /**
     * Read by connectMeasurement and onChange when they call rescaleText.
     */
    public float getDataSize() {
        return dataSize;
    }

    /**
     * Requires a bound measurement; its callers only run after one is set. Example with the
     * defaults and a subtitle: title 16, subtitle 9, data 26.4, and unit 11, because the unit uses
     * the dataSize field (33 / 3), not the shrunk value.
     */
    public void rescaleText(float titleTextSize, float dataTextSize) {
        titleLabel().setTextSize(titleTextSize);
        subtitleLabel().setTextSize((int) (titleTextSize * subtitleMultiplier));
        if (measurement.getSubtitle() != null) {
            // values split over several lines need to shrink
            dataTextSize *= dataScaleMultiplier;
        }

        dataLabel().getTextSize();
        dataLabel().setTextSize(dataTextSize);
        unitLabel().setTextSize(dataSize / 3);
    }

    /**
     * Returning true consumes the long-press, so no click fires after it. The chosen reference is
     * stored under uuid and then bound through a new lookup.
     */
    @Override
    public boolean onLongClick(View v) {
        MyApplication.requestService(getContext(), new ICallback<MainService>() {
            @Override
            public void onResult(Exception e, MainService service) {
                // create a sorted list and display it to the user.
                final String[] names = service.getMeasurementReferenceArray();
                final Util.MapToString< Measurement> mapper = new Util.MapToString<Measurement>() {
                    @Override
                    public String map(Measurement measurement) {
                        if (measurement.getUnit() != null)
                            return measurement.getTitleText() + " - " + measurement.getUnit();
                        else
                            return "" + measurement.getTitleText();
                    }
                };
                final String[] itemsOrig = Util.mapString(service.getMeasurementArray(), mapper);
                // Sorting an index array instead of the labels keeps each label paired with its
                // reference; this relies on both service arrays having the same length and order.
                Integer[] index = new Integer[names.length];
                for(int i = 0; i < index.length; i++)
                    index[i] = i;
                Arrays.sort(index, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer integer, Integer t1) {
                        // Null labels compare as equal to anything, so they keep no fixed place in
                        // the order.
                        if (itemsOrig[integer] == null || itemsOrig[t1] == null)
                            return 0;
                        return itemsOrig[integer].compareTo(itemsOrig[t1]);
                    }
                });
                // One extra slot: index 0 is the default, so the dialog's which maps straight onto
                // both arrays. Example: three measurements give four items, and which = 2 picks
                // the second in sorted order.
                final String[] measurementReferences = new String[names.length + 1];
                final String[] items = new String[names.length + 1];
                measurementReferences[0] = measurementReferenceDefault;
                items[0] = "Default: " + mapper.map(service.getMeasurement(measurementReferenceDefault));
                for(int i = 0; i < names.length; i++) {
                    measurementReferences[i + 1] = names[index[i]];
                    items[i + 1] = itemsOrig[index[i]];
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Select Measurement");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RealmDataCellReference.set(uuid, measurementReferences[which]);
                        measurementReference = measurementReferences[which];
                        connectMeasurement(measurementReferences[which]);
                    }
                });
                builder.show();
            }
        });
        return true;
    }

    @Override
    public void onReplace(String measurementReference) {
        connectMeasurement(measurementReference);
    }
}
