/*
 * A tab fragment that inflates the data-cell grid, reports screen views to Firebase Analytics and
 * attaches fragment-level behavior to certain cells. getTab returns a FragmentGetter that creates
 * the fragment and puts its tab name into the arguments as well as the field. On each resume it
 * logs a view event, sets the gear image, shows a PB medal through ShiftController, and sets click
 * handlers on the Time and distance cells. The PB listener is released in onDetach.
 */
package com.velvono.xert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velvono.xert.Events.NewPbEvent;
import com.velvono.xert.pro.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvifen.observer.IListener;
import com.calvifen.observer.NewPbEventListener;

public class DataFragment extends Fragment {

    /**
     * The tab name, used as the analytics screen class override and event item name; reloaded from
     * the arguments in onCreateView.
     */
    public String fragmentGetterName = "";

    public static TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter getTab(final String name) {
        return new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter(name){
            @Override
            public Fragment getInstance() {
                DataFragment fragment = new DataFragment();
                fragment.fragmentGetterName = name;
                Bundle args = new Bundle();
                // The arguments bundle survives when the system recreates the fragment, while the
                // field alone would not.
                args.putString("fragmentGetterName", name);
                fragment.setArguments(args);
                return fragment;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.getId();
        if (getArguments() != null)
            fragmentGetterName = getArguments().getString("fragmentGetterName", fragmentGetterName);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        mFirebaseAnalytics.setCurrentScreen(getActivity(), DataFragment.class.getSimpleName(), fragmentGetterName);


        return inflater.inflate(R.layout.data_cell_grid, container, false);
    }

    /**
     * Replaced on each resume once ShiftController responds; released in onDetach.
     */
    public IListener<NewPbEvent> pbEventIListener;

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fragmentGetterName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        final View view = getView();
        // getView is null if no view was created, and every step below needs it.
        if (view == null)
            return;

        ImageView chainwheelImage = view.findViewById(R.id.imageGearCenter);
        if (chainwheelImage != null)
            chainwheelImage.setImageBitmap(((MainActivity)getActivity()).getGearBitmap());

        ShiftController.request(getActivity(), new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController shiftController) {
                final ImageView pbMedal = view.findViewById(R.id.pbmedal);
                // A PB that already exists shows the medal at once; the listener below shows it
                // for later ones.
                if (shiftController.athleteHasNewPB() && pbMedal != null)
                    pbMedal.setVisibility(View.VISIBLE);
                pbEventIListener = new NewPbEventListener() {
                    @Override
                    public void onEvent(NewPbEvent event) {
                        // The visibility check avoids extra posts once the medal is shown, and
                        // post makes the change on the medal's UI thread.
                        if (pbMedal != null && pbMedal.getVisibility() != View.VISIBLE) {
                            pbMedal.post(new Runnable() {
                                @Override
                                public void run() {
                                    pbMedal.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                };

            }
        });

        // Found by tag because DataCell tags itself with its reference.
        // DataCell.connectMeasurement(Measurement) also replaces the click listener each time it
        // binds, so this listener lasts only until the next bind.
        DataCell timeView = view.findViewWithTag("Time");
        if (timeView != null) {
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).doShowNewActivityOptions(v);
                    }
                }
            });
        }

        DataCell distanceCell = view.findViewById(R.id.distance_cell);
        if (distanceCell != null) {
            distanceCell.setOnClickListener(new View.OnClickListener() {
                // Captures the activity when the listener is created, for the map fragment built
                // later.
                final Context ctx = getActivity();
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).replace(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter(fragmentGetterName){
                            @Override
                            public Fragment getInstance() {
                                return MapFragmentWrapper.newInstance(ctx);
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pbEventIListener != null) {
            pbEventIListener.unregister();
            pbEventIListener = null;
        }
    }


}
