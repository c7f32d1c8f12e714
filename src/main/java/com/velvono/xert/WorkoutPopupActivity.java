package com.velvono.xert;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.pro.R;

public class WorkoutPopupActivity extends AppCompatActivity {

    public WorkoutMeasurement currentWorkout;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_workout_popup );
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                if( currentWorkout != null ) {
                    currentWorkout.setPopupControlInterface( null );
                    currentWorkout.setPopupShown( false );
                    currentWorkout = null;
                }
                finish();
            }
        }, 3000 );

        View layout = findViewById( R.id.workout_popup_layout );
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = (int) (200 * Util.getConstScale( this ));
        layoutParams.height = (int) (275 * Util.getConstScale( this ));
        ShiftController.request( this, new ShiftController.ICallback() {
            @Override
            public void on_available( ShiftController controller ) {
                currentWorkout = controller.getFatigueMeasurement().getCurrentWorkout();
                if( currentWorkout != null ) {
                    currentWorkout.setPopupShown( true );
                    currentWorkout.setPopupControlInterface(
                            new WorkoutMeasurement.PopupControlInterface() {
                            }
                    );
                }
            }
        } );
    }

    @Override
    public void onDestroy() {
        if( currentWorkout != null ) {
            currentWorkout.setPopupShown( false );
        }
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if( currentWorkout == null ) {
            setTitle( "ERROR" );
        } else {
            Button button = findViewById( R.id.skip );
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    finish();
                    currentWorkout.skip();
                }
            } );
            WorkoutMeasurement.TestWorkoutSet set = currentWorkout.mWorkout.current_set;
            if( set == null ) {
                finish();
                return;
            }
            setTitle( set.name );
        }
    }

    @Override
    public void setTitle( CharSequence title ) {
        TextView text = findViewById( R.id.title_view );
        text.setText( title );
    }

    @Override
    public void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
    }
}
