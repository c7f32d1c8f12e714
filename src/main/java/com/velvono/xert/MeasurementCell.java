/*
 * Shows one live measurement as a cell with a title, the current value, and lap and session
 * average and maximum figures. The constructor reads the DataCell XML attributes and inflates the
 * layout, taking the measurement reference, colors and sizes from them. The measurement itself is
 * resolved through the MainService requested from MyApplication. Connecting happens on attach or
 * when a reference or object is supplied; it colors and fills every text view, registers the cell
 * for change and replace callbacks, and sets connectedToMeasurement, while detaching undoes the
 * registration and clears that flag. Change callbacks refresh the text on the UI thread, a replace
 * callback reconnects by name, and a long press offers a dialog to pick another measurement.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.pro.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Use this to display a specific measurement on screen in a dataCell form with title and data.
 */
public class MeasurementCell extends FrameLayout implements Measurement.OnChangeListener, Measurement.OnReplaceListener, View.OnLongClickListener {
    public static final String TAG = MeasurementCell.class.getSimpleName();
    /**
     * Text sizes in scaled pixels (sp); these starting values serve as defaults that init replaces
     * from the XML attributes.
     */
    public float titleSize = 20f, dataSize = 40f;
    public int titleColor, dataColor;
    /**
     * The measurement currently shown; it stays null until a connect resolves one, and each
     * connect unregisters the previous one before replacing it.
     */
    public Measurement.Basic measurement;
    /**
     * Kept after construction because init and onAttachedToWindow read the measurement reference
     * from it again.
     */
    public TypedArray attrs;
    /**
     * True only after a connect ran while attached; onAttachedToWindow uses it to skip
     * reconnecting, and onDetachedFromWindow resets it.
     */
    public boolean connectedToMeasurement = false;


    public MeasurementCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes must be stored before init, since init reads attrs for the title, colors and
        // sizes.
        storeAttrs(attributeSet);
        init();
    }

    public final void storeAttrs(AttributeSet attributeSet) {
        // Resolves the DataCell attributes against the theme; the reference string is then used to
        // connect only when measurementInit reports that the service has a measurement under it.
        attrs = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.DataCell, 0, 0);
        if(getContext() != null){
            if(measurementInit(attrs)){
                connectMeasurement(attrs.getString(R.styleable.DataCell_measurementReference));
            }
        }
    }

    public final boolean measurementInit(TypedArray attrs){
        final String measurementReference = attrs.getString(R.styleable.DataCell_measurementReference);
        // The callback writes its answer into this holder; the returned value reflects it only if
        // requestService has invoked the callback before returning, and it stays false otherwise.
        final AtomicBoolean out = new AtomicBoolean(false);
        MyApplication.requestService(getContext(), new com.velvono.libxert.ICallback<MainService>() {
            public void onResult(Exception error, MainService service) {
                out.set(service.getMeasurement(measurementReference) != null);
            }
        });
        return out.get();
    }

    public final void init(){
        // Passing true attaches the inflated layout to this FrameLayout, so the child ids used
        // below resolve through findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.measurement_cell_view, this, true);
        final String measurementReference = attrs.getString(R.styleable.DataCell_measurementReference);

        TextView title = findViewById(R.id.data_cell_title);
        // A titleOverride attribute wins over the raw reference as the initial title; a later
        // connect with a measurement replaces it with that measurement's own title.
        if(attrs.hasValue(R.styleable.DataCell_titleOverride)){
            title.setText(attrs.getString(R.styleable.DataCell_titleOverride));
        } else {
            title.setText(measurementReference);
        }
        // Both colors fall back to white when the attribute is absent.
        dataColor = attrs.getColor(R.styleable.DataCell_dataColor, Color.WHITE);
        titleColor = attrs.getColor(R.styleable.DataCell_titleColor, Color.WHITE);
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // getDimension returns pixels, so the default is scaled up and the result divided back to
        // sp; with scaledDensity 2.0 and no attribute, 20 becomes 40 px and then 20 sp again,
        // while a 30sp attribute gives 60 px and 30 sp.
        titleSize = attrs.getDimension(R.styleable.DataCell_titleSize, titleSize * scale) / scale;
        dataSize = attrs.getDimension(R.styleable.DataCell_dataSize, dataSize * scale) / scale;
        // Tagging the view with its reference makes the cell findable by that string through
        // findViewWithTag.
        setTag(measurementReference);
    }

    /**
     * Connects by reference: the previous measurement stops notifying this cell, the new one is
     * looked up through the service, and the views are refreshed only when attached; otherwise
     * onAttachedToWindow repeats the connect later.
     */
    public void connectMeasurement(final String measurementReference){
        if(measurement != null) { measurement.unregister(this); }

        MyApplication.requestService(getContext(), new com.velvono.libxert.ICallback<MainService>() {
            public void onResult(Exception error, MainService service) {
                // When the service returns null for the reference, the field becomes null, which
                // skips filling and registering below but still colors and sizes the views.
                measurement = (Measurement.Basic) service.getMeasurement(measurementReference);
            }
        });

        // Views are only touched while attached; connectedToMeasurement stays false otherwise, so
        // the attach hook connects again.
        if(isAttachedToWindow()) {
            TextView data = findViewById(R.id.data_cell_data);
            data.setTextColor(dataColor);
            TextView titleView = findViewById(R.id.data_cell_title);
            titleView.setTextColor(titleColor);

            TextView lapTitleTxt = findViewById(R.id.lap_title);
            lapTitleTxt.setTextColor(titleColor);
            TextView lapData = findViewById(R.id.lap_data);
            lapData.setTextColor(dataColor);
            TextView lapMax = findViewById(R.id.lap_max_title);
            lapMax.setTextColor(titleColor);
            TextView lapMaxData = findViewById(R.id.lap_max_data);
            lapMaxData.setTextColor(dataColor);

            TextView sessionTitle = findViewById(R.id.session_title);
            sessionTitle.setTextColor(titleColor);
            TextView sessionData = findViewById(R.id.session_data);
            sessionData.setTextColor(dataColor);
            TextView sessionMax = findViewById(R.id.session_max_title);
            sessionMax.setTextColor(titleColor);
            TextView sessionMaxData = findViewById(R.id.session_max_data);
            sessionMaxData.setTextColor(dataColor);

            if (measurement != null) {
                titleView.setText(measurement.getTitle());
                // Labels here carry the measurement title as a prefix, unlike the other connect
                // and onChange, which write plain Lap Avg and Avg.
                lapTitleTxt.setText(measurement.getTitle() + " Lap Avg");
                lapData.setText(measurement.getFormat().format(measurement.getLapAvg()));
                lapMaxData.setText(measurement.getFormat().format(measurement.getLapMax()));
                sessionTitle.setText(measurement.getTitle() + " Avg");
                sessionData.setText(measurement.getFormat().format(measurement.getSessionAvg()));
                sessionMaxData.setText(measurement.getFormat().format(measurement.getSessionMax()));

                // format reports whether the measurement styled the value view itself; on false
                // the cell writes the display text and resets dataColor.
                if (!measurement.format(data)) {
                    data.setText(measurement.getDisplayData());
                    data.setTextColor(dataColor);
                }
                // Registering after the views are filled means change callbacks start from a
                // populated cell; the replace listener routes swaps to onReplace.
                measurement.register(this);
                measurement.setOnReplaceListener(this);
            }
            // Sizes are applied on each attached connect, using the sp values init derived.
            rescaleText(titleSize, dataSize);
            connectedToMeasurement = true;
        }
    }

    /**
     * Works like the reference overload but with a ready measurement object, which is stored
     * before the attached check so a later attach reuses it; a null argument leaves the cell with
     * no measurement.
     */
    public void connectMeasurement(Measurement.Basic m) {
        if(measurement != null) { measurement.unregister(this); }
        measurement = m;

        if(isAttachedToWindow()){
            TextView data = findViewById(R.id.data_cell_data);
            data.setTextColor(dataColor);
            TextView titleView = findViewById(R.id.data_cell_title);
            titleView.setTextColor(titleColor);

            TextView lapTitleTxt = findViewById(R.id.lap_title);
            lapTitleTxt.setTextColor(titleColor);
            TextView lapData = findViewById(R.id.lap_data);
            lapData.setTextColor(dataColor);
            TextView lapMax = findViewById(R.id.lap_max_title);
            lapMax.setTextColor(titleColor);
            TextView lapMaxData = findViewById(R.id.lap_max_data);
            lapMaxData.setTextColor(dataColor);

            TextView sessionTitle = findViewById(R.id.session_title);
            sessionTitle.setTextColor(titleColor);
            TextView sessionData = findViewById(R.id.session_data);
            sessionData.setTextColor(dataColor);
            TextView sessionMax = findViewById(R.id.session_max_title);
            sessionMax.setTextColor(titleColor);
            TextView sessionMaxData = findViewById(R.id.session_max_data);
            sessionMaxData.setTextColor(dataColor);

            if(measurement != null){
                titleView.setText(measurement.getTitle());
                lapTitleTxt.setText("Lap Avg");
                lapData.setText(measurement.getFormat().format(measurement.getLapAvg()));
                lapMaxData.setText(measurement.getFormat().format(measurement.getLapMax()));
                sessionTitle.setText("Avg");
                sessionData.setText(measurement.getFormat().format(measurement.getSessionAvg()));
                sessionMaxData.setText(measurement.getFormat().format(measurement.getSessionMax()));

                if(!measurement.format(data)){
                    data.setText(measurement.getDisplayData());
                    data.setTextColor(dataColor);
                }
                measurement.register(this);
                measurement.setOnReplaceListener(this);
            }
            rescaleText(titleSize, dataSize);
            connectedToMeasurement = true;
        }
    }


    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Once a connect has run while attached, reconnecting is skipped until the next detach.
        if(connectedToMeasurement) {
            return;
        }
        // A measurement set while detached is reused; otherwise the XML reference is resolved
        // again.
        if(measurement != null) { connectMeasurement(measurement); } 
        else {
            connectMeasurement(attrs.getString(R.styleable.DataCell_measurementReference));
        }
    }

    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Removing both listeners stops change and replace callbacks for a view no longer on
        // screen; the field keeps the measurement, so the next attach reconnects to it.
        if(measurement != null) {
            measurement.unregister(this);
            measurement.setOnReplaceListener(null);
        }
        connectedToMeasurement = false;
    }

    /**
     * Refreshes from the cell's own measurement field rather than the argument; post moves the
     * work onto the UI thread, where view updates must run.
     */
    public void onChange(Measurement measurement){
        post(new Runnable() {
            @Override
            public void run() {
                TextView titleView = findViewById(R.id.data_cell_title);
                titleView.setText(MeasurementCell.this.measurement.getTitle());

                TextView data = findViewById(R.id.data_cell_data);
                if(!MeasurementCell.this.measurement.format(data)){
                    data.setText(MeasurementCell.this.measurement.getDisplayData());
                    data.setTextColor(dataColor);
                }

                TextView lapMeasurement = findViewById(R.id.lap_title);
                lapMeasurement.setText("Lap Avg");
                TextView lapData = findViewById(R.id.lap_data);
                lapData.setText(MeasurementCell.this.measurement.getFormat().format(MeasurementCell.this.measurement.getLapAvg()));

                TextView lapMaxData = findViewById(R.id.lap_max_data);
                lapMaxData.setText(MeasurementCell.this.measurement.getFormat().format(MeasurementCell.this.measurement.getLapMax()));

                TextView sessionMeasurement = findViewById(R.id.session_title);
                sessionMeasurement.setText("Avg");
                TextView sessionData = findViewById(R.id.session_data);
                sessionData.setText(MeasurementCell.this.measurement.getFormat().format(MeasurementCell.this.measurement.getSessionAvg()));

                TextView sessionMaxData = findViewById(R.id.session_max_data);
                sessionMaxData.setText(MeasurementCell.this.measurement.getFormat().format(MeasurementCell.this.measurement.getSessionMax()));
            }
        });
    }

    /**
     * Applies the title size to every title view and the data size to every value view;
     * setTextSize with a float takes sp.
     */
    public final void rescaleText(float titleSize, float dataSize){
        TextView title = findViewById(R.id.data_cell_title);
        title.setTextSize(titleSize);
        TextView data = findViewById(R.id.data_cell_data);
        data.setTextSize(dataSize);

        TextView lapTitleTxt = findViewById(R.id.lap_title);
        lapTitleTxt.setTextSize(titleSize);
        TextView lapData = findViewById(R.id.lap_data);
        lapData.setTextSize(dataSize);
        TextView lapMax = findViewById(R.id.lap_max_title);
        lapMax.setTextSize(titleSize);
        TextView lapMaxData = findViewById(R.id.lap_max_data);
        lapMaxData.setTextSize(dataSize);

        TextView sessionTitle = findViewById(R.id.session_title);
        sessionTitle.setTextSize(titleSize);
        TextView sessionData = findViewById(R.id.session_data);
        sessionData.setTextSize(dataSize);
        TextView sessionMax = findViewById(R.id.session_max_title);
        sessionMax.setTextSize(titleSize);
        TextView sessionMaxData = findViewById(R.id.session_max_data);
        sessionMaxData.setTextSize(dataSize);
    }
    
    public boolean onLongClick(View v) {
        MyApplication.requestService(getContext(), new ICallback<MainService>() {
            @Override
            public void onResult(Exception e, MainService mainService) {
                // The two arrays are used side by side: the dialog labels come from both, and the
                // chosen index picks a reference from the second, so they must share order and
                // length.
                final Measurement[] measurementArray = mainService.getMeasurementArray();
                final String[] measurementReferences = mainService.getMeasurementReferenceArray();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Select Measurement");
                builder.setItems(Util.stringArray(measurementArray, measurementReferences), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectMeasurement(measurementReferences[which]);
                    }
                });
                builder.show();
            }
        });
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
    /**
     * Called when the measurement is swapped out; reconnecting by the new name unregisters the old
     * one first.
     */
    public void onReplace(String name){
        connectMeasurement(name);
    }
}
