package com.velvono.xert;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WorkoutGraphFragment extends Fragment {

    public static final String TAG = WorkoutGraphFragment.class.getSimpleName();
    public static final int[] secondUnits = new int[]{
            1000, 5000, 10000, 15000, 30000, 60000
    };
    public int mProgressBoundary;
    public WorkoutMeasurement currentWorkout;

    public static WorkoutGraphFragment newInstance() {
        WorkoutGraphFragment fragment = new WorkoutGraphFragment();

        return fragment;
    }

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString( FirebaseAnalytics.Param.ITEM_CATEGORY, "screen" );
        bundle.putString( FirebaseAnalytics.Param.ITEM_NAME, "Workout" );
        mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.VIEW_ITEM, bundle );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        currentWorkout = get_current_workout();
    }

    public WorkoutMeasurement get_current_workout() {
        final AtomicReference<WorkoutMeasurement> workoutRef = new AtomicReference<>();
        ShiftController.request( getActivity(), new ShiftController.ICallback() {
            @Override
            public void on_available( ShiftController controller ) {
                workoutRef.set( controller.getFatigueMeasurement().getCurrentWorkout() );
            }
        } );
        return workoutRef.get();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        if( currentWorkout == null ) {
            currentWorkout = get_current_workout();
        }

        View view = inflater.inflate( R.layout.fragment_workout_graph, container, false );
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen( getActivity(), WorkoutGraphFragment.class.getSimpleName(), "Workout" );
        return view;

    }

    public static int getDelim( int msTotal ) {
        int delim = (int)(Math.pow( 10.0, Math.floor( Math.log10( msTotal / 100 ) ) ) * 25);
        if( delim * 2 < msTotal / 4 )
            delim = delim * 2;
        if( delim * 2 < msTotal / 4 )
            delim = delim * 2;
        return delim;
    }

    public static int getDelimMillis( int msTotal ) {
        int delim = secondUnits[0];
        for( int i = 0; delim < msTotal / 6 && i < secondUnits.length; ++i ) {
            delim = secondUnits[i];
        }
        return delim;
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser ) {
        super.setUserVisibleHint( isVisibleToUser );

        if( isVisibleToUser ) {
            if( mOverlay != null )
                mOverlay.refreshGraph();
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        init(view, get_current_workout() );
    }

    public Disposable serviceDisposable;

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.request(
            getContext(), new ICallback<MyApplication>() {
                @Override
                public void onResult( Exception e, MyApplication mainService ) {
                    WorkoutGraphFragment.this.serviceDisposable =
                        mainService.mainService.subscribe(
                            new Consumer<MainService>() {
                                @Override
                                public void accept( MainService ms ) throws Throwable {
                                    if (WorkoutGraphFragment.this.getView() == null)
                                        return;
                                    WorkoutGraphFragment.this.getView().post( new Runnable() {
                                        @Override
                                        public void run() {
                                            init( getView(), ms.getWorkoutMeasurement() );
                                        }
                                    } );
                                }
                            }
                        );
                }
            }
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        if( serviceDisposable != null ) {
            serviceDisposable.dispose();
            serviceDisposable = null;
        }
    }

    public final void init( View view, final WorkoutMeasurement newWorkout ) {
        currentWorkout = newWorkout;
        if( currentWorkout != null && view != null ) {
            ((DataCell) view.findViewWithTag( "TargetPower" )).connectMeasurement();
            ((DataCell) view.findViewWithTag( "TargetMPA" )).connectMeasurement();
            ((DataCell) view.findViewWithTag( "MPA" )).connectMeasurement();
            ((DataCell) view.findViewWithTag( "IntervalTimer" )).connectMeasurement();
            ((DataCell) view.findViewWithTag( "WorkoutTimer" )).connectMeasurement();

            final WorkoutGraphFragment thisFragment = this;
            currentWorkout.setOnWorkoutChangedListener(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FragmentTransaction ft =
                                        getFragmentManager().beginTransaction();
                                ft.detach( thisFragment );
                                ft.attach( thisFragment );
                                ft.commit();
                            } catch( RuntimeException e1 ) {
                                e1.printStackTrace();
                            }
                        }
                    }
            );

            GraphView graphView = view.findViewById( R.id.graph_view );

            mOverlay = view.findViewById( R.id.overlay );

            if( currentWorkout.isEmpty() ) {
                graphView.setVisibility( View.INVISIBLE );
                mOverlay.setVisibility( View.INVISIBLE );
                return;
            }
            final Viewport viewPort = graphView.getViewport();
            viewPort.setXAxisBoundsManual( true );
            viewPort.setYAxisBoundsManual( true );
            viewPort.setMinX( 0 );
            viewPort.setMaxX( 0 );
            viewPort.setMinY( 0.0 );
            ShiftController.request( getActivity(), new ShiftController.ICallback() {
                @Override
                public void on_available( ShiftController controller ) {
                    viewPort.setMaxY( ((int) (controller.getPmax0() / 100.0) + 1) * 100 );
                }
            } );
            viewPort.setScrollable( true );

            ArrayList<DataPoint> graphPoints = new ArrayList<>();
            ArrayList<DataPoint> graphBackgroundPoints = new ArrayList<>();
            currentWorkout.generateWorkoutGraph( graphPoints, graphBackgroundPoints );
            LineGraphSeries<DataPoint> graphSeries =
                    new LineGraphSeries<>( graphPoints.toArray( new DataPoint[graphPoints.size()] ) );
            graphSeries.setColor( 0xFF3498DB );
            graphSeries.setThickness( 3 );
            graphSeries.setDrawBackground( false );
            graphSeries.setBackgroundColor( 0xFF3498DB  );

            LineGraphSeries<DataPoint> graphBackgroundSeries =
                    new LineGraphSeries<>( graphBackgroundPoints
                            .toArray( new DataPoint[graphBackgroundPoints.size()] ) );
            graphBackgroundSeries.setColor( 0xFF2ECC71 );
            graphBackgroundSeries.setThickness( 1 );
            graphBackgroundSeries.setDrawBackground( true );
            graphBackgroundSeries.setBackgroundGradient( Color.GREEN, Color.RED );
            graphView.removeAllSeries();
            graphView.addSeries( graphSeries );
            graphView.addSeries( graphBackgroundSeries );
            graphView.getGridLabelRenderer().setDeltaHorizontalLabels( 1000 * 60 );
            graphView.getGridLabelRenderer().setTextSize(
                    Util.getConstScale( getActivity() ) * 10 );
            graphView.getGridLabelRenderer().reloadStyles();
            viewPort.fakeScrollStart();
            final LabelFormatter defaultLabelFormatter =
                    graphView.getGridLabelRenderer().getLabelFormatter();
            final AtomicBoolean fullView = new AtomicBoolean( false );
            graphView.getGridLabelRenderer().setLabelFormatter( new LabelFormatter() {
                @Override
                public String formatLabel( double value, boolean isValueX ) {
                    if( isValueX ) {
                        if( !fullView.get() ) {
                            value -= mProgressBoundary;
                        }
                        boolean negative = value < 0;
                        value = negative ? -value : value;
                        value = value / 1000;
                        int hours = (int) Math.floor( value / 3600.0 );
                        value -= hours * 3600;
                        int minutes = (int) Math.floor( value / 60.0 );
                        value -= minutes * 60;
                        int seconds = (int) Math.floor( value );
                        if( hours > 0 )
                            return String.format( "%d:%02d", negative ? -hours : hours, minutes );
                        if( fullView.get() || viewPort.getScrollMaxX() - viewPort.getScrollMinX() > 300000 )
                            return String.format( "%d", negative ? -minutes : minutes );
                        if( minutes > 0 )
                            return String.format( "%d:%02d", negative ? -minutes : minutes, seconds );
                        if( negative )
                            return String.format( "-0:%02d", seconds );
                        return String.format( "0:%02d", seconds );
                    }
                    return defaultLabelFormatter.formatLabel( value, false );
                }

                @Override
                public void setViewport( Viewport viewport ) {
                }
            } );

            final GraphView finalGraphView = graphView;
            final WorkoutMeasurement.OnSetChangedListener onSetChangedListener =
                    new WorkoutMeasurement.OnSetChangedListener() {
                        @Override
                        public void onSetChanged( int progressBoundary, int totalTimeMs ) {
                            mProgressBoundary = progressBoundary;
                            if( fullView.get() )
                                return;
                            int delim;
                            int totalSeconds = totalTimeMs / 1000;
                            int hours = (int) Math.floor( totalSeconds / 3600 );
                            totalSeconds -= hours * 3600;
                            final int minutes = Math.max( 1, (int) Math.floor( totalSeconds / 60 ) );
                            if( hours > 4 ) // More than four whole hours
                                delim = getDelim( hours * 1000 ) * 3600;
                            else if( minutes > 2 ) // More than two minutes beyond the whole hours
                                delim = Math.max( 1000 * 60, getDelim( minutes * 1000 ) * 60 );
                            else // Short remainder: use second units
                                delim = getDelimMillis( totalSeconds * 1000 );
                            int xOld = progressBoundary;
                            int widthOld = 0;
                            int xNew = Math.max( 0, xOld / delim * delim );
                            if( xOld - xNew < delim / 2 && xNew - delim / 2 >= 0 )
                                xNew -= delim / 2;
                            int widthNew = 0;
                            if( xOld + totalTimeMs + delim / 2 > xNew + widthOld
                                    || xOld + totalTimeMs < xNew + widthOld ) {
                                widthNew = ((xOld + totalTimeMs) / delim + 1) * delim;
                                if( widthNew - (xOld + totalTimeMs) < delim / 2 )
                                    widthNew += delim / 2;
                                widthNew -= xNew;
                            }
                            final int finalDelim = delim;
                            final int finalXNew = xNew;
                            final int finalWidthNew = widthNew;
                            final int finalProgressBoundary = progressBoundary;
                            finalGraphView.post( new Runnable() {
                                @Override
                                public void run() {
                                    finalGraphView.getGridLabelRenderer()
                                            .setDeltaHorizontalLabels( finalDelim );
                                    finalGraphView.getGridLabelRenderer().setInitialHorizontalLabel(
                                            finalProgressBoundary );
                                    viewPort.setAbsoluteScrollX( finalXNew,
                                            finalXNew + finalWidthNew + 0 );
                                }
                            } );
                        }
                    };
            currentWorkout.registerOnSetChangedListener( onSetChangedListener );

            graphView.setClickable( true );
            graphView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    animDuration = 0;
                    fullView.set( !fullView.get() );
                    if( fullView.get() ) {
                        viewPort.setFullX();
                        finalGraphView.getGridLabelRenderer().setDeltaHorizontalLabels( 1000 * 60 * 10 );
                        finalGraphView.getGridLabelRenderer().setInitialHorizontalLabel( 0 );
                        finalGraphView.onDataChanged( true, false );
                        ViewCompat.postInvalidateOnAnimation( finalGraphView );
                        ViewCompat.postInvalidateOnAnimation( mOverlay );
                    } else {
                        currentWorkout.getCurrentSet();
                    }
                }
            } );
            mOverlay.setProgress( 0, 0 );
            ShiftController.request( getActivity(), new ShiftController.ICallback() {
                @Override
                public void on_available( ShiftController controller ) {
                    mOverlay.setFtpProgress( (float) (controller.getFtp() / viewPort.getMaxY( false )) );
                }
            } );
            graphView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if( mOverlay != null )
                        mOverlay.attachGraph( finalGraphView );
                }
            }, 250 );
            // Each init starts one loop; the loop of an earlier init stops at its next frame.
            mOverlay.postOnAnimation( overlayAnimation = new Runnable() {
                final WorkoutOverlayView overlay = mOverlay;
                int animateProgress;

                @Override
                public void run() {
                    if( overlay == null )
                        return;
                    if( mOverlay == null || mOverlay != overlay || overlayAnimation != this
                            || currentWorkout == null || currentWorkout.mWorkout == null )
                        return;
                    animateProgress = currentWorkout.mWorkout.getProgress() - (int) viewPort.getScrollMinX();
                    overlay.setProgress( (float) ((double) animateProgress /
                                    (viewPort.getScrollMaxX() - viewPort.getScrollMinX())),
                            (float) (currentWorkout.getCurrentPower() / viewPort.getMaxY( false )) );
                    currentWorkout.updateTimers();
                    overlay.postOnAnimation( this );
                }
            } );
        }
    }

    public int animDuration;
    public WorkoutOverlayView mOverlay;
    public Runnable overlayAnimation;

    @Override
    public void onDetach() {
        super.onDetach();
        if( currentWorkout != null )
            currentWorkout.unregisterListeners();
        mOverlay = null;
    }
}
