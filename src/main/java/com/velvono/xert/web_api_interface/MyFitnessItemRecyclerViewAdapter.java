/*
 * Shows an athlete's profile summary and a list of activities in a RecyclerView, as one header row
 * followed by one row per activity. The dataStatus field decides what the list holds. While
 * loading, after a server error or with no activities, there is a single status row. With real
 * data the header sits at adapter position 0 and list item i at position i + 1. The fragment calls
 * the refresh, insert and remove methods, which change mValues and dataStatus before notifying
 * RecyclerView. getItemViewType then picks one of eight layouts and onBindViewHolder fills it.
 * Detailed rows open a detail screen, web rows open pages with an access token, and local rows
 * upload a generated FIT file.
 */
package com.velvono.xert.web_api_interface;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvono.libxert.ICallback;
import com.velvono.libxert.XertMath;
import com.velvono.xert.DefaultParameters;
import com.velvono.xert.Model.IRealmCallback;
import com.velvono.xert.Model.MyFitness;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.realm.Realm;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class MyFitnessItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "MyFitnessItemRecyclerViewAdapter";

    /**
     * Backing list of activity rows, held by reference to the list given to the constructor, so
     * the refresh methods change the caller's list too. Each element's index field is expected to
     * equal its position here. refreshItem and removeItem rely on that to work out adapter
     * positions.
     */
    public final List<MyFitness> mValues;
    /**
     * Text shown for any missing value. The delta blocks in onBindViewHolder also compare
     * formatted strings against it to decide whether a delta is shown, so it must not be a value a
     * number could format to.
     */
    public String na = "N/A";
    public final MyFitnessFragment fragment;

    /**
     * Full pattern used by setDate for anything older than yesterday: abbreviated month, day,
     * year, then hour, minutes and AM/PM.
     */
    public SimpleDateFormat sdf;
    /**
     * Time-only pattern appended after "Today" or "Yesterday". Its leading space keeps the result
     * reading like the full pattern, e.g. "Today @ 6:05 PM".
     */
    public SimpleDateFormat sdfTimeOnly;

    /**
     * One fixed decimal, used for distance, kJ and W/kg values; zeroDecFormat below rounds to
     * whole numbers for watts, heart rate, speed, elevation and scores.
     */
    public DecimalFormat oneDecFormat = new DecimalFormat("0.0");
    public DecimalFormat zeroDecFormat = new DecimalFormat("0");

    /**
     * Starts as LOADING, so the list shows one loading row until refreshList, refreshError or
     * refreshNoActivity runs. getItemCount and getItemViewType both switch on this value.
     */
    public Status dataStatus = Status.LOADING;

    public DefaultParameters mDefaultParameters;
    /**
     * Overwritten on every onCreateViewHolder call and used as the scene root for the transition
     * when a detailed row is tapped.
     */
    public ViewGroup parent;

    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * REALDATA means header plus activity rows; each of the other three states shows exactly one
     * row and ignores mValues.
     */
    public enum Status {
        REALDATA,
        ERROR,
        LOADING,
        NO_ACTIVITY
    }

    /**
     * Loads the profile values the header binding reads, so the first bind has a name, avatar,
     * unit and training status. The athlete power parameters used for the header's power figures
     * are only loaded here by refreshHeader.
     */
    public MyFitnessItemRecyclerViewAdapter(List<MyFitness> items, MyFitnessFragment.OnListFragmentInteractionListener listener, MyFitnessFragment fragment, DefaultParameters parameters) {
        mValues = items;
        this.fragment = fragment;
        new PrettyTime();
        sdf = new SimpleDateFormat("MMM d, yyyy @ h:mm a");
        sdfTimeOnly = new SimpleDateFormat(" @ h:mm a");

        mDefaultParameters = parameters;
        mDefaultParameters.lastName.load();
        mDefaultParameters.firstName.load();
        mDefaultParameters.athleteType.load();
        mDefaultParameters.avatarUrl.load();
        mDefaultParameters.unit.load();
        mDefaultParameters.trainingStatus.load();
        mDefaultParameters.subscription.load();

        // Used to log SELECT_CONTENT events when a row opens a web page.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.getContext());
    }

    /**
     * Switches to real data and refills the shared list from items. Because mValues is cleared
     * before addAll, items must be a different list object from mValues, or the adapter ends up
     * empty.
     */
    synchronized public void refreshList(List<MyFitness> items) {
        dataStatus = Status.REALDATA;
        mValues.clear();
        mValues.addAll(items);
        // A full rebind is used because the row count, the header and the view types can all
        // change at once.
        notifyDataSetChanged();
    }

    /**
     * Drops all rows and shows the single server error row. refreshItem and insertItemAtTop do
     * nothing while this state holds.
     */
    synchronized public void refreshError() {
        dataStatus = Status.ERROR;
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Shows the single no-activity row. removeItem also lands here when it leaves the list empty.
     */
    synchronized public void refreshNoActivity() {
        dataStatus = Status.NO_ACTIVITY;
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Reloads every profile and athlete value the header binding reads, including CriticalPower,
     * wPrime, Pmax and BodyMass, then rebinds position 0 only. With real data that is the header;
     * in the other states it is the status row, which is simply rebound.
     */
    synchronized public void refreshHeader() {
        mDefaultParameters.lastName.load();
        mDefaultParameters.firstName.load();
        mDefaultParameters.athleteType.load();
        mDefaultParameters.avatarUrl.load();
        mDefaultParameters.unit.load();
        mDefaultParameters.trainingStatus.load();
        mDefaultParameters.subscription.load();
        mDefaultParameters.mAthleteParameters.CriticalPower.load();
        mDefaultParameters.mAthleteParameters.wPrime.load();
        mDefaultParameters.mAthleteParameters.Pmax.load();
        mDefaultParameters.mAthleteParameters.BodyMass.load();
        notifyItemChanged(0);
    }

    /**
     * Rebinds one activity row; the + 1 skips the header, so an item with index 4 is at adapter
     * position 5. It is skipped in the two states that have no activity rows.
     */
    synchronized public void refreshItem(MyFitness item) {
        if (dataStatus != Status.ERROR && dataStatus != Status.NO_ACTIVITY)
            notifyItemChanged(item.index + 1);
    }

    /**
     * Prepends the given items just below the header, at adapter positions 1 to item.size(). For
     * example, inserting three items notifies positions 1, 2 and 3, and every older row moves down
     * by three.
     */
    synchronized public void insertItemAtTop(List<MyFitness> item) {
        if (dataStatus != Status.ERROR && dataStatus != Status.NO_ACTIVITY) {
            mValues.addAll(0, item);
            notifyItemRangeInserted(1, item.size());
        }
    }

    /**
     * A null item is ignored entirely, including the empty-list check at the end.
     */
    synchronized public void removeItem(MyFitness item) {
        if (item==null)
            return;
        if (dataStatus != Status.ERROR && dataStatus != Status.NO_ACTIVITY) {

            // item.index is used as the item's current position in mValues. Every later item's
            // index is then lowered by one so the index-equals-position rule still holds: removing
            // index 2 from five items turns indexes 3 and 4 into 2 and 3.
            mValues.remove(item.index);
            if (item.index < mValues.size()) {
                for (int i = item.index; i < mValues.size(); i++) {
                    mValues.get(i).index -= 1;
                }
            }
            // The removed row was at adapter position index + 1 because of the header. The loop
            // above never touches the removed item, so its index still names that old slot.
            notifyItemRemoved(item.index + 1);
        }

        // This check runs in every state, so an empty list switches the adapter to the single
        // no-activity row even when the removal branch above was skipped.
        if (mValues.size()==0) {
            refreshNoActivity();
        }
    }

    /**
     * Appends unit to value and draws only the unit part at half the text size. For "250" and "W"
     * the span covers characters 3 to 4. Callers pass units with or without a leading space, and
     * that space is kept and also drawn at half size.
     */
    public final CharSequence formatValueWithUnit(String value, String unit) {
        SpannableStringBuilder modified = new SpannableStringBuilder(value + unit);
        modified.setSpan (new RelativeSizeSpan(0.5f), value.length(), modified.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return modified;
    }

    /**
     * Resolves the colour with no theme, so it comes from the resources alone; getDrawableHelper
     * below does the same for drawables.
     */
    public static int getColourHelper(Context context, int id) {
        return ResourcesCompat.getColor(context.getResources(), id, null);
    }

    public static Drawable getDrawableHelper(Context context, int id) {
        return ResourcesCompat.getDrawable(context.getResources(), id, null);
    }

    /**
     * Maps a freshness label, compared ignoring case, to its colour. A null or unlisted label gets
     * colorPrimary. The View parameter is only used for its Context.
     */
    public static int getTrainingStatusColour(View context, String status) {
        if ("Fresh".equalsIgnoreCase(status))
            return getColourHelper(context.getContext(), R.color.freshness_fresh);

        if ("Very Fresh".equalsIgnoreCase(status))
            return getColourHelper(context.getContext(), R.color.freshness_very_fresh);


        if ("Detraining".equalsIgnoreCase(status))
            return getColourHelper(context.getContext(), R.color.freshness_detraining);

        if ("Tired".equalsIgnoreCase(status))
            return getColourHelper(context.getContext(), R.color.freshness_tired);

        if ("Very Tired".equalsIgnoreCase(status))
            return getColourHelper(context.getContext(), R.color.freshness_very_tired);

        return getColourHelper(context.getContext(), R.color.colorPrimary);
    }

    /**
     * The athlete types here match getMMPDuration one for one, so a new type has to be added to
     * both. It also goes in getSpecializedPower if it should be shown per kilogram. An unknown or
     * null type gives "N/A".
     */
    public static String getPowerType(String athleteType) {
        // Label of the mean maximal power duration that matches the athlete type

        if ("Power Sprinter".equalsIgnoreCase(athleteType))
            return "10 Sec Power";

        if ("Road Sprinter".equalsIgnoreCase(athleteType))
            return "2 Min Power";

        if ("Pursuiter".equalsIgnoreCase(athleteType))
            return "3 Min Power";

        if ("Puncheur".equalsIgnoreCase(athleteType))
            return "4 Min Power";

        if ("Breakaway Specialist".equalsIgnoreCase(athleteType))
            return "5 Min Power";

        if ("Rouleur".equalsIgnoreCase(athleteType))
            return "6 Min Power";

        if ("GC Specialist".equalsIgnoreCase(athleteType))
            return "8 Min Power";

        if ("Climber".equalsIgnoreCase(athleteType))
            return "10 Min Power";

        if ("Sprint Time-Triallist".equalsIgnoreCase(athleteType))
            return "20 Min Power";

        if ("Time-Triallist".equalsIgnoreCase(athleteType))
            return "1 Hr Power";

        if ("Century Rider".equalsIgnoreCase(athleteType))
            return "2 Hr Power";

        if ("Triathlete".equalsIgnoreCase(athleteType))
            return "3+ Hr Power";

        return "N/A";
    }

    /**
     * Example: "Climber" gives 10*60 = 600 seconds. Unknown or null types fall back to 3600
     * seconds, the same as "Time-Triallist", while getPowerType labels them "N/A".
     */
    public static int getMMPDuration(String athleteType) {
        // Mean maximal power duration in seconds for the athlete type

        if ("Power Sprinter".equalsIgnoreCase(athleteType))
            return 10;

        if ("Road Sprinter".equalsIgnoreCase(athleteType))
            return 2*60;

        if ("Pursuiter".equalsIgnoreCase(athleteType))
            return 3*60;

        if ("Puncheur".equalsIgnoreCase(athleteType))
            return 4*60;

        if ("Breakaway Specialist".equalsIgnoreCase(athleteType))
            return 5*60;

        if ("Rouleur".equalsIgnoreCase(athleteType))
            return 6*60;

        if ("GC Specialist".equalsIgnoreCase(athleteType))
            return 8*60;

        if ("Climber".equalsIgnoreCase(athleteType))
            return 10*60;

        if ("Sprint Time-Triallist".equalsIgnoreCase(athleteType))
            return 20*60;

        if ("Time-Triallist".equalsIgnoreCase(athleteType))
            return 60*60;

        if ("Century Rider".equalsIgnoreCase(athleteType))
            return 120*60;

        if ("Triathlete".equalsIgnoreCase(athleteType))
            return 3*60*60;

        return 60*60;   //default
    }

    /**
     * p is in watts. For the per-kilogram types it is divided by the body mass. A failed read or a
     * mass of zero leaves the divisor at 1.0, so the watt value is shown with a W/kg unit.
     * Example: 320 W and 80 kg give "4.0" plus half-size "W/kg"; for other types 320 gives "320"
     * plus "W".
     */
    public CharSequence getSpecializedPower(String athleteType, double p, DecimalFormat zeroDecFormat, DecimalFormat oneDecFormat) {
        // Road Sprinter, Puncheur, GC Specialist and Climber are shown in W/kg, the rest in W

        if ("Road Sprinter".equalsIgnoreCase(athleteType) || "Puncheur".equalsIgnoreCase(athleteType) || "GC Specialist".equalsIgnoreCase(athleteType) || "Climber".equalsIgnoreCase(athleteType)) {
            double d = 1.0;
            try {
                d = mDefaultParameters.mAthleteParameters.BodyMass.doubleValue();
            } catch (Exception e) { }
            if (d == 0) {
                d = 1.0;
            }

            return (formatValueWithUnit(oneDecFormat.format(p/d), "W/kg"));
        }

        return (formatValueWithUnit(zeroDecFormat.format(p), "W"));
    }

    /**
     * Returns "Today" or "Yesterday" plus the time-only format for activities from the current or
     * previous calendar day, and the full sdf format for older ones. A null item date returns an
     * empty string; the current date is only substituted so the comparisons below have something
     * to compare.
     */
    public String setDate(MyFitness item) {
        String dateStr = null;


        // The current time is read once and shared by both calendars, so both comparisons refer to
        // the same instant.
        final Date curDate = new Date();
        Calendar curDateIn = Calendar.getInstance();
        if (item.date == null) {
            curDateIn.setTime(curDate);
        } else {
            curDateIn.setTime(item.date);
        }

        final Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(curDate);

        // Year, month and day are compared field by field and the time of day is ignored, so a
        // minute after midnight and a minute before the next midnight both count as today.
        if ((curDateIn.get(Calendar.YEAR) == nowDate.get(Calendar.YEAR)) && (curDateIn.get(Calendar.MONTH) == nowDate.get(Calendar.MONTH)) && (curDateIn.get(Calendar.DAY_OF_MONTH) == nowDate.get(Calendar.DAY_OF_MONTH))) {
            dateStr = "Today";
        } else {

            // Going back one day through Calendar handles month and year boundaries, so on the
            // first of a month the last day of the previous month is recognised as yesterday.
            nowDate.add(Calendar.DATE, -1);
            if ((curDateIn.get(Calendar.YEAR) == nowDate.get(Calendar.YEAR)) && (curDateIn.get(Calendar.MONTH) == nowDate.get(Calendar.MONTH)) && (curDateIn.get(Calendar.DAY_OF_MONTH) == nowDate.get(Calendar.DAY_OF_MONTH))) {
                dateStr = "Yesterday";
            }
        }

        return (item.date == null) ? "" : ((dateStr == null) ? sdf.format(item.date) : dateStr + sdfTimeOnly.format(item.date));
    }

    /**
     * Any unit other than "metric", ignoring case, is treated as imperial and multiplied by
     * 0.62137. For example, 40 km becomes 24.8548, shown as "24.9" by oneDecFormat. unit must not
     * be null, since equalsIgnoreCase is called on it.
     */
    public static double convertDistanceSpeedToDisplayUnit(String unit, double distance) { //Input is in km or km/h
        if (unit.equalsIgnoreCase("metric"))
            return distance;

        return (distance * 0.62137);
    }

    /**
     * Same unit rule, metres to feet by 3.28084. For example, 500 m gives 1640.42, shown as "1640
     * ft" when formatted with zeroDecFormat.
     */
    public static double convertElevationToDisplayUnit(String unit, double elevation) {//Input is in metres
        if (unit.equalsIgnoreCase("metric"))
            return elevation;

        return (elevation * 3.28084);
    }


    /**
     * The viewType numbers are those listed above getItemViewType. Type 1 shares the default
     * branch, so any other number also gets a detailed row holder. Types 2, 5 and 7 bind no fields
     * and share GenericViewHolder with different layouts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent; //Kept for the item click transition

        RecyclerView.ViewHolder returnViewHolder = null;
        View view;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitnessoverview_item_new, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.OverviewViewHolder(view);
                break;
            case 1:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitness_item_jamie, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.ItemViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitness_item_jamie_loading, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.GenericViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitness_item_jamie_partial_loading, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.PartialLoadingViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_outage_layout, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.ServerErrorViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitnessview_more_data, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.GenericViewHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_myfitness_local_item_jamie, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.LocalItemViewHolder(view);
                break;
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_activity_layout, parent, false);
                returnViewHolder = new MyFitnessItemRecyclerViewAdapter.GenericViewHolder(view);
                break;

        }
        return returnViewHolder;
    }

    /**
     * Only real data counts the list: five activities give six rows, the extra one being the
     * header. The other states give one row whatever mValues holds.
     */
    @Override
    public int getItemCount() {
        switch (dataStatus) {
            case NO_ACTIVITY:
                return 1; //No Activity Text
            case ERROR:
                return 1; //Server problem and text
            case REALDATA: {
                return 1 + mValues.size();   //One extra row for the overview header
            }
            case LOADING:
                return 1; //Loading item
            default:
                return 0;
        }
    }

    /*
    0 overview
    1 detailed item
    2 loading
    3 partially loaded item
    4 server error
    5 more data on server
    6 local item
    7 no activity
     */
    @Override
    public int getItemViewType(int position) {
        // With real data the order of checks matters. A row with loaded details is always type 1,
        // even when moreDataOnServer or uploadToXertActivity is also set. Otherwise the more-data
        // row wins over a local upload row, and everything left shows as partially loaded.
        switch (dataStatus) {
            case REALDATA:
                if (position == 0) {
                    return 0;  //Overview
                }

                if (mValues.get(position-1).activityDetailLoaded) {  //Each real element
                    return 1; //Detailed
                } else {
                    if (mValues.get(position-1).moreDataOnServer) {
                        return 5;
                    } else {
                        if (mValues.get(position-1).uploadToXertActivity) {
                            return 6;
                        }
                        return 3; //Loading Partial
                    }
                }
            case LOADING:
                return 2;
            case ERROR:
                return 4;
            case NO_ACTIVITY:
                return 7;
            default:
                return 2; //Loading

        }
    }

    /**
     * Dispatches on the holder's view type rather than recomputing it from position. List-backed
     * types read mValues.get(position - 1). Holders are recycled between rows, so each branch
     * resets the visibility and text of the views it may have changed for an earlier row.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position1) {

        final int position = position1;

        switch (holder.getItemViewType()) {
            case 0:
                OverviewViewHolder overviewViewHolder = (OverviewViewHolder) holder;
                // First and last name are joined with a space only when both are present; a null
                // part is skipped, so a missing first name gives the last name alone with no
                // leading space.
                String name = "";
                name += (mDefaultParameters.firstName.toString() != null) ? mDefaultParameters.firstName.toString() : "";
                if (mDefaultParameters.lastName.toString() != null) {
                    if (name.length() > 0)
                        name += " ";
                    name += mDefaultParameters.lastName.toString();
                }

                overviewViewHolder.mName.setText(name);
                if (mDefaultParameters.athleteType.toString() != null)
                    overviewViewHolder.mAthleteType.setText(mDefaultParameters.athleteType.toString());

                // Picasso loads the avatar asynchronously, showing the avatar drawable while
                // loading and on failure. noFade stops the image fading in again on every header
                // rebind.
                if (mDefaultParameters.avatarUrl.toString() != null) {
                    RequestCreator r = Picasso.get().load(mDefaultParameters.avatarUrl.toString());
                    r.placeholder(R.drawable.avatar);
                    r.error(R.drawable.avatar);
                    r.noFade();
                    r.into(overviewViewHolder.mAvatar);
                }

                // Trial and Premium both show the membership icon and any other value hides it. A
                // null subscription leaves the icon's visibility as it was.
                if (mDefaultParameters.subscription.toString() != null) {
                    String subscription = mDefaultParameters.subscription.toString();
                    if ("Trial".equalsIgnoreCase(subscription)) {
                        overviewViewHolder.mMembershipIcon.setVisibility(View.VISIBLE);
                    } else if ("Premium".equalsIgnoreCase(subscription)) {
                        overviewViewHolder.mMembershipIcon.setVisibility(View.VISIBLE);
                    } else {
                        overviewViewHolder.mMembershipIcon.setVisibility(View.GONE);
                    }
                }

                // The training status is multiplied by 20 and truncated to whole dp, scaled by
                // screen density, then rounded to pixels. For example, a status of 2.57 gives 51
                // dp, which at density 2.0 is a 102 px wide bar.
                int stars = Math.round((int) (mDefaultParameters.trainingStatus.doubleValue() * 20) * overviewViewHolder.mTrainingProgressBar.getResources().getDisplayMetrics().density);
                if (stars == 0) { //Worst case is a 1px wide bar
                    stars = 1;
                }

                // The width is written straight into the existing layout params. The bar's colour
                // follows the freshness label rather than the numeric status used for the width.
                overviewViewHolder.mTrainingProgressBar.getLayoutParams().width = stars;
                overviewViewHolder.mTrainingProgressBar.setBackgroundColor(getTrainingStatusColour(overviewViewHolder.mTrainingProgressBar, mDefaultParameters.freshness.toString()));

                //Specialized Power text
                int duration = MyFitnessItemRecyclerViewAdapter.getMMPDuration(mDefaultParameters.athleteType.toString());
                // The athlete type's duration is passed with Pmax, critical power and wPrime to
                // XertMath.meanMaximalPower. The watt result is then formatted by
                // getSpecializedPower, which may divide it by body mass.
                double specializedPower = XertMath.meanMaximalPower(duration, mDefaultParameters.mAthleteParameters.Pmax.doubleValue(), mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue(), 0, mDefaultParameters.mAthleteParameters.wPrime.doubleValue());

                // Example: a critical power of 250 and a wPrime of 20000 give 250 - 20000/400 =
                // 200, shown as "200W".
                double lowerThreshold = mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue() - (mDefaultParameters.mAthleteParameters.wPrime.doubleValue() / 400);

                // Threshold power is set as a bare number with no unit span, unlike the three
                // values below it.
                overviewViewHolder.mThresholdPower.setText(zeroDecFormat.format(mDefaultParameters.mAthleteParameters.CriticalPower.doubleValue()));
                overviewViewHolder.mLowerThresholdPower.setText(formatValueWithUnit(zeroDecFormat.format(lowerThreshold), "W"));
                // wPrime is divided by 1000 and shown with one decimal, so 20000 gives "20.0" plus
                // half-size "kJ".
                overviewViewHolder.mHighIntensityEnergy.setText(formatValueWithUnit(oneDecFormat.format(mDefaultParameters.mAthleteParameters.wPrime.doubleValue() / 1000), "kJ"));
                overviewViewHolder.mPeakPower.setText(formatValueWithUnit(zeroDecFormat.format(mDefaultParameters.mAthleteParameters.Pmax.doubleValue()), "W"));

                overviewViewHolder.mSpecializedPowerLabel.setText(MyFitnessItemRecyclerViewAdapter.getPowerType(mDefaultParameters.athleteType.toString()));
                overviewViewHolder.mSpecializedPower.setText(getSpecializedPower(mDefaultParameters.athleteType.toString(), specializedPower, zeroDecFormat, oneDecFormat));


                break;
            case 1:
                final ItemViewHolder holder1 = (ItemViewHolder) holder;
                // Stored on the holder so the click listeners, the pager pages and goToActivity
                // can read this row's item after binding has finished.
                holder1.mItem = mValues.get(position-1);

                holder1.mName.setText(holder1.mItem.name);

                holder1.mDuration.setText(getDurationStr(holder1.mItem.duration));

                holder1.mDate.setText(setDate(holder1.mItem));

                // The unit defaults to metric only when there are no parameters. It drives the
                // distance, elevation and speed conversions and their labels below.
                String unit = (mDefaultParameters == null)?"metric":mDefaultParameters.unit.toString();

                MyFitness item = holder1.mItem;

                // A null distance shows na; otherwise it is converted and shown with one decimal
                // and a half-size " km" or " mi". For example, 40 km in imperial shows "24.9 mi".
                holder1.mDistance.setText((item.distance == null) ? na : formatValueWithUnit(oneDecFormat.format(convertDistanceSpeedToDisplayUnit(unit, item.distance)), unit.equalsIgnoreCase("metric") ? " km" : " mi"));

                // The generic icon is set first so a recycled holder does not keep the previous
                // row's icon when no case below matches.
                holder1.mActivityIcon.setImageDrawable(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.icon_other));

                if ("Cycling".equalsIgnoreCase(item.activityType) || "Ride".equalsIgnoreCase(item.activityType)) {
                    holder1.mActivityIcon.setImageDrawable(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.icon_cycling));
                } else if ("VirtualRide".equalsIgnoreCase(item.activityType)) {
                    holder1.mActivityIcon.setImageDrawable(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.icon_indoor_bike));
                } else if ("Run".equalsIgnoreCase(item.activityType) || item.activityType.startsWith("Run")) {
                    holder1.mActivityIcon.setImageDrawable(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.icon_running));
                } else if ("Swimming".equalsIgnoreCase(item.activityType)) {
                    holder1.mActivityIcon.setImageDrawable(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.icon_swimming));
                } else {
                    String type = "00000000--------- " + item.activityType;
                }

                // The label is hidden first for the same recycling reason. It is shown only for a
                // breakthrough value of 1 with a non-null medal, or as the Derived label below.
                holder1.mAwardLabel.setVisibility(View.INVISIBLE);
                boolean hasAward = false;
                if ((holder1.mItem.breakthrough!=null) && (holder1.mItem.medal!=null) && (holder1.mItem.breakthrough == 1)) {
                    hasAward = true;
                    holder1.mAwardLabel.setVisibility(View.VISIBLE);
                    holder1.mAwardLabel.setText("Breakthrough");
                    holder1.mAwardLabel.setTextColor(holder1.mAwardLabel.getContext().getResources().getColor(R.color.pure_white));

                    // Medal -1 relabels the badge "Near Breakthrough" on black; 1, 2 and 3 keep
                    // "Breakthrough" on bronze, silver and gold shapes. Any other value hides the
                    // label again, but hasAward stays true, so the Derived label is skipped and
                    // the deltas below can still appear.
                    switch (holder1.mItem.medal) {
                        case -1:
                            holder1.mAwardLabel.setText("Near Breakthrough");
                            holder1.mAwardLabel.setBackgroundColor(Color.BLACK);
                            break;
                        case 1:
                            holder1.mAwardLabel.setBackground(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.bronze_shape));
                            break;
                        case 2:
                            holder1.mAwardLabel.setBackground(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.silver_shape));
                            break;
                        case 3:
                            holder1.mAwardLabel.setBackground(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.gold_shape));

                            break;
                        default:
                            //Unknown medal
                            holder1.mAwardLabel.setVisibility(View.INVISIBLE);
                            break;
                    }
                }

                // The Derived label only appears when there is no breakthrough, so a row that is
                // both a breakthrough and isHRDM shows the breakthrough badge.
                if (!hasAward && (holder1.mItem.isHRDM)) {
                    holder1.mAwardLabel.setVisibility(View.VISIBLE);
                    holder1.mAwardLabel.setText("Derived");
                    holder1.mAwardLabel.setTextColor(holder1.mAwardLabel.getContext().getResources().getColor(R.color.pure_white));
                    holder1.mAwardLabel.setBackground(getDrawableHelper(holder1.mActivityIcon.getContext(), R.drawable.derived_shape));
                }

                // The expand icon is hidden on every bind; expandExtra later changes only its
                // drawable, never this visibility.
                holder1.mExpandIcon.setVisibility(View.GONE);

                // Each summary value shows na when null. High intensity energy is divided by 1000
                // and shown in kJ with one decimal.
                holder1.mThresholdPower.setText((item.thresholdPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.thresholdPower), "W"));
                holder1.mHighIntensityEnergy.setText((item.highIntensityEnergy == null) ? na : formatValueWithUnit(oneDecFormat.format(item.highIntensityEnergy / 1000), "kJ"));
                holder1.mPeakPower.setText((item.peakPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.peakPower), "W"));


                // The three delta blocks share one rule. The number and arrow appear only when the
                // delta is non-null and the row has an award, and a zero delta hides just the
                // arrow. A positive delta gets the up arrow and a negative one the down arrow,
                // e.g. -3 shows "-3W" with a down arrow.
                String thresholdPowerDeltaStr = (item.thresholdPowerDelta == null) ? na : zeroDecFormat.format(item.thresholdPowerDelta);
                if (na.equalsIgnoreCase(thresholdPowerDeltaStr) || !hasAward) {
                    holder1.mThresholdPowerDelta.setVisibility(View.GONE);
                    holder1.mThresholdPowerDeltaIcon.setVisibility(View.GONE);

                } else {
                    holder1.mThresholdPowerDelta.setVisibility(View.VISIBLE);
                    holder1.mThresholdPowerDeltaIcon.setVisibility(View.VISIBLE);

                    holder1.mThresholdPowerDelta.setText(formatValueWithUnit(thresholdPowerDeltaStr, "W"));
                    if ((item.thresholdPowerDelta == null) || (item.thresholdPowerDelta == 0)) {
                        holder1.mThresholdPowerDeltaIcon.setVisibility(View.GONE);
                    } else if (item.thresholdPowerDelta > 0) {
                        holder1.mThresholdPowerDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mThresholdPowerDeltaIcon.getContext(), R.drawable.arrow_up));
                    } else {
                        holder1.mThresholdPowerDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mThresholdPowerDeltaIcon.getContext(), R.drawable.arrow_down));
                    }
                }

                // The energy delta is converted to kJ and rounded to a whole number before
                // display.
                String highIntensityEnergyDeltaStr = (item.highIntensityEnergyDelta == null) ? na : zeroDecFormat.format(item.highIntensityEnergyDelta / 1000);
                if (na.equalsIgnoreCase(highIntensityEnergyDeltaStr) || !hasAward) {
                    holder1.mHighIntensityEnergyDelta.setVisibility(View.GONE);
                    holder1.mHighIntensityEnergyDeltaIcon.setVisibility(View.GONE);

                } else {
                    holder1.mHighIntensityEnergyDelta.setText(formatValueWithUnit(highIntensityEnergyDeltaStr, "kJ"));
                    holder1.mHighIntensityEnergyDelta.setVisibility(View.VISIBLE);
                    holder1.mHighIntensityEnergyDeltaIcon.setVisibility(View.VISIBLE);

                    if ((item.highIntensityEnergyDelta == null) || (item.highIntensityEnergyDelta == 0)) {
                        holder1.mHighIntensityEnergyDeltaIcon.setVisibility(View.GONE);
                    } else if (item.highIntensityEnergyDelta > 0) {
                        holder1.mHighIntensityEnergyDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mHighIntensityEnergyDeltaIcon.getContext(), R.drawable.arrow_up));
                    } else {
                        holder1.mHighIntensityEnergyDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mHighIntensityEnergyDeltaIcon.getContext(), R.drawable.arrow_down));
                    }


                }

                String peakPowerDelta = (item.peakPowerDelta == null) ? na : zeroDecFormat.format(item.peakPowerDelta);
                if (na.equalsIgnoreCase(peakPowerDelta) || !hasAward) {
                    holder1.mPeakPowerDeltaIcon.setVisibility(View.GONE);
                    holder1.mPeakPowerDelta.setVisibility(View.GONE);

                } else {
                    holder1.mPeakPowerDelta.setText((item.peakPowerDelta == null) ? na : formatValueWithUnit(peakPowerDelta, "W"));
                    holder1.mPeakPowerDeltaIcon.setVisibility(View.VISIBLE);
                    holder1.mPeakPowerDelta.setVisibility(View.VISIBLE);
                    if ((item.peakPowerDelta == null) || (item.peakPowerDelta == 0)) {
                        holder1.mPeakPowerDeltaIcon.setVisibility(View.GONE);
                    } else if (item.peakPowerDelta > 0) {
                        holder1.mPeakPowerDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mPeakPowerDeltaIcon.getContext(), R.drawable.arrow_up));
                    } else {
                        holder1.mPeakPowerDeltaIcon.setImageDrawable(getDrawableHelper(holder1.mPeakPowerDeltaIcon.getContext(), R.drawable.arrow_down));
                    }
                }

                // Only the speed label changes with the unit here; the speed values themselves are
                // converted further down.
                if (unit.equalsIgnoreCase("metric")) {
                    holder1.mSpeedText.setText("Speed (km/h)");
                } else {
                    holder1.mSpeedText.setText("Speed (mph)");
                }
                holder1.mEquivalentPower.setText((item.equivalentPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.equivalentPower), "W"));
                // Max and average power and heart rate are shown as bare whole numbers with no
                // unit span.
                holder1.mMaxPower.setText((item.maxPower == null) ? na : zeroDecFormat.format(item.maxPower));
                holder1.mAvgPower.setText((item.avgPower == null) ? na : zeroDecFormat.format(item.avgPower));
                holder1.mStrainScore.setText((item.strainScore == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.strainScore), " XSS"));
                holder1.mMaxHeartRate.setText((item.maxHeartRate == null) ? na : zeroDecFormat.format(item.maxHeartRate));
                holder1.mAvgHeartRate.setText((item.avgHeartRate == null) ? na : zeroDecFormat.format(item.avgHeartRate));
                // Elevation is converted to feet for imperial and shown with a half-size " m" or "
                // ft".
                holder1.mTotalElevation.setText((item.totalElevation == null) ? na : formatValueWithUnit(zeroDecFormat.format(convertElevationToDisplayUnit(unit, item.totalElevation)), unit.equalsIgnoreCase("metric") ? " m" : " ft"));
                // Speeds use the same conversion as distance and are rounded to whole numbers, so
                // 32.4 km/h shows as "20" in imperial.
                holder1.mMaxSpeed.setText((item.maxSpeed == null) ? na : zeroDecFormat.format(convertDistanceSpeedToDisplayUnit(unit, item.maxSpeed)));
                holder1.mAverageSpeed.setText((item.averageSpeed == null) ? na : zeroDecFormat.format(convertDistanceSpeedToDisplayUnit(unit, item.averageSpeed)));
                // focus and maxEffortTime are seconds formatted by getDurationStr, e.g. 95 gives
                // "01:35".
                holder1.mFocus.setText((item.focus == null) ? na : getDurationStr(item.focus));
                holder1.mMaxEffortTime.setText((item.maxEffortTime == null) ? na : getDurationStr(item.maxEffortTime));
                holder1.mDifficultyScore.setText((item.difficultyScore == null) ? na : zeroDecFormat.format(item.difficultyScore));
                // The focus and difficulty deltas are already text and are shown as given.
                holder1.mFocusDelta.setText((item.focusDelta == null) ? na : item.focusDelta);
                // The effort label comes from the max effort time in seconds: 0 is None, below 10
                // is Brief, 10 up to 60 is Sustained, and 60 or more is Prolonged. For example, 45
                // gives Sustained. A negative time keeps na.
                String maxEffortDeltaStr = na;
                if (item.maxEffortTime != null){
                    double d = item.maxEffortTime;
                    if ( d == 0) {
                        maxEffortDeltaStr = "None";
                    } else if ((d > 0) && (d < 10)) {
                        maxEffortDeltaStr = "Brief";
                    } else if ((d >= 10) && (d < 60)) {
                        maxEffortDeltaStr = "Sustained";
                    } else if (d >= 60) {
                        maxEffortDeltaStr = "Prolonged";
                    }
                }
                holder1.mMaxEffortTimeDelta.setText(maxEffortDeltaStr);
                holder1.mDifficultyScoreDelta.setText((item.difficultyScoreDelta == null) ? na : item.difficultyScoreDelta);
                holder1.mTotalCalories.setText((item.totalCalories == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalCalories), " kcals"));
                holder1.mTotalFat.setText((item.totalFat == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalFat), " g"));
                holder1.mTotalCarbs.setText((item.totalCarbs == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalCarbs), " g"));

                // Applies the item's own expanded flag so a recycled holder matches the row it now
                // shows.
                expandExtra(holder1, holder1.mItem.expanded);

                // Set after expandExtra, so the share icon stays hidden even though expandExtra
                // shows it for collapsed rows.
                holder1.mShareIcon.setVisibility(View.GONE);

                // Images are collected in a fixed order, map then street view then chart, skipping
                // null URLs, so the pager holds zero to three pages.
                final List<String> pagerImages = new ArrayList<>(3);

                if (holder1.mItem.activityMapUrl != null) {
                    pagerImages.add(holder1.mItem.activityMapUrl);
                }

                if (holder1.mItem.streetViewUrl != null) {
                    pagerImages.add(holder1.mItem.streetViewUrl);
                }

                if (holder1.mItem.chartViewUrl != null) {
                    pagerImages.add(holder1.mItem.chartViewUrl);
                }

                // The pager takes the full display width with a height of 0.5625 times that width.
                // For example, 1080 px wide gives 607 px high after the cast truncates 607.5.
                ViewGroup.LayoutParams params = holder1.mViewPager.getLayoutParams();
                final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                params.width = width;
                params.height = (int) (width*0.5625);

                holder1.mViewPager.setLayoutParams(params);

                // With no images both the pager and its indicator are removed from layout;
                // expandExtra then anchors the end spacer directly.
                if (pagerImages.size() == 0) {
                    holder1.mViewPager.setVisibility(View.GONE); //Hide the view pager
                    holder1.mPagerIndicator.setVisibility(View.GONE);
                } else {
                    holder1.mViewPager.setVisibility(View.VISIBLE);
                    holder1.mPagerIndicator.setVisibility(View.VISIBLE);

                    // A fresh PagerAdapter is set on every bind, capturing this bind's image list
                    // and holder.
                    holder1.mViewPager.setAdapter(new PagerAdapter() {

                        @Override
                        public int getCount() {
                            return (pagerImages.size()==0)?1:pagerImages.size();
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            // Each page is keyed by its own root view, which instantiateItem
                            // returns and destroyItem removes.
                            return object == view;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {

                            LayoutInflater inflater = (LayoutInflater) container.getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            ViewGroup imageLayout = (ViewGroup) inflater.inflate(R.layout.pager_image_layout, container,
                                    false);

                            ImageView imageView = (ImageView) imageLayout
                                    .findViewById(R.id.image);

                            MyFitness item = holder1.mItem;
                            if (pagerImages.size()==0) {
                                imageView.setImageResource(R.drawable.image_loading);
                            } else {
                                // Each page loads its URL through Picasso, with a loading drawable
                                // until the image arrives and an error drawable if it fails.
                                RequestCreator r = Picasso.get().load(pagerImages.get(position));
                                r.placeholder(R.drawable.image_loading);
                                r.error(R.drawable.image_loading_error);
                                r.into(imageView);
                            }
                            ViewPager vp = (ViewPager) container;
                            // ViewPager only tracks the returned object, so the page view has to
                            // be added to the container here.
                            vp.addView(imageLayout, 0);

                            return imageLayout;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            // The cast requires pager_image_layout to have a ConstraintLayout
                            // root; a different root type would make this throw.
                            container.removeView((ConstraintLayout) object);
                        }
                    });

                    // Dots are linked only when there is more than one image. With one image the
                    // indicator is INVISIBLE rather than GONE, so it keeps its space.
                    if (pagerImages.size()>1) {
                        holder1.mPagerIndicator.setVisibility(View.VISIBLE);
                        // Passing true makes the TabLayout follow later changes to the pager's
                        // adapter, so the dot count stays equal to the page count.
                        holder1.mPagerIndicator.setupWithViewPager(holder1.mViewPager, true);
                    } else {
                        holder1.mPagerIndicator.setVisibility(View.INVISIBLE);
                    }
                }

                // Fetches an access token asynchronously, then on the UI thread logs an analytics
                // event and opens the activity's web page through an ACTION_VIEW intent. When no
                // token comes back, the URL is opened without the query parameter.
                holder1.mActivityDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int clickedPosition = holder1.getAdapterPosition();
                        new XertAuthHelper().getAccessToken(new ICallback<String>() {
                            @Override
                            public void onResult(Exception e, String result) {
                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("View", "Activity Detail");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                        // The row's position at the click, not at binding, so
                                        // rows inserted or removed above it since are counted.
                                        final MyFitness item = mValues.get(clickedPosition - 1);

                                        String url = new XertAuthHelper().getServer() + "oauth/redirect/activities/" + item.path;
                                        if (result != null) {
                                            url += "?access_token=" + result;
                                        }
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                        intent2.setData(Uri.parse(url));
                                        // startActivity throws when no installed app can handle
                                        // the URL; the catch keeps that exception inside the click
                                        // handler.
                                        try {
                                            v.getContext().startActivity(intent2);
                                        } catch (Exception ex) {
                                            String tag = TAG;
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

                // Tapping the row starts a transition on the RecyclerView saved by
                // onCreateViewHolder and rebinds every row. It then opens the detail screen with
                // values read from this holder's bound views.
                holder1.mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TransitionManager.beginDelayedTransition(parent);
                        MyFitnessItemRecyclerViewAdapter.this.notifyDataSetChanged();
                        goToActivity(v, holder1);
                    }
                });
                break;

            case 2:  //Loading

                break;
            case 3:
                // Partially loaded rows bind only the activity name.
                PartialLoadingViewHolder loadingViewHolder = (PartialLoadingViewHolder) holder;
                MyFitness item3 = mValues.get(position-1);
                loadingViewHolder.mName.setText(item3.name);
                break;
            case 4:
                final ServerErrorViewHolder errorViewHolder = (ServerErrorViewHolder) holder;
                errorViewHolder.mRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.refresh();
                    }
                });
                break;
            case 5:
                // The whole more-data row is clickable and opens the activities list on the web,
                // with the token appended when one is returned.
                final GenericViewHolder gh = (GenericViewHolder) holder;

                gh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new XertAuthHelper().getAccessToken(new ICallback<String>() {
                            @Override
                            public void onResult(Exception e, String result) {
                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("View", "More Data On Server");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                        String url = new XertAuthHelper().getServer() + "oauth/redirect/activities";
                                        if (result != null) {
                                            url += "?access_token=" + result;
                                        }
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                        intent2.setData(Uri.parse(url));
                                        try {
                                            v.getContext().startActivity(intent2);
                                        } catch (Exception ex) {
                                            String tag = TAG;
                                        }
                                    }
                                });
                            }
                        });
                    }
                });



                break;

            case 6:
                final LocalItemViewHolder holder2 = (LocalItemViewHolder) holder;
                // The item is captured at bind time and used later by the share click.
                final MyFitness lItem = mValues.get(position-1);
                holder2.mName.setText(lItem.name);
                holder2.mDate.setText(setDate(lItem));
                holder2.mShareButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View view) {
                        // The button is hidden at once so the upload cannot be started again while
                        // it runs. It is shown again, on the main thread, when the upload reports
                        // failure.
                        view.setVisibility(View.INVISIBLE);

                        final RealmActivity info = lItem.activity.getInfo();
                        if (info != null) {
                            // A FIT file is generated from the stored activity info, and only a
                            // file that exists is uploaded, under the activity's name.
                            FitActivityHelper.generateValidFitFile(view.getContext(), info, new ICallback<File>() {
                                @Override
                                public void onResult(Exception e, File file) {
                                    if ((file != null) && file.exists()) {
                                        //upload File
                                        new XertAuthHelper().uploadFit(info.realmGet$name(), file, view.getContext(), new ICallback<Boolean>() {
                                            @Override
                                            public void onResult(Exception error, Boolean result) {
                                                if (result) {
                                                    // On success the activity is fetched again through a
                                                    // Realm callback, marked as uploaded inside a write
                                                    // transaction, and the fragment is then asked to
                                                    // refresh the list.
                                                    lItem.activity.getInfo(new IRealmCallback<RealmActivity>() {
                                                        @Override
                                                        public void onResult(Realm realm, RealmActivity activity) {
                                                            //update local db
                                                            realm.beginTransaction();
                                                            activity.setUploadedXert();
                                                            realm.commitTransaction();
                                                            fragment.refresh();
                                                        }
                                                    });
                                                } else {
                                                    MainThread.run(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }


                    }
                });
                break;
            case 7:
                break;
        }

    }

    /**
     * The id equals the adapter position, so it changes whenever rows are inserted or removed
     * above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Collects the row's values into a Bundle for ActivityItemView. Many strings are read back
     * from the holder's text views, so the holder must already be bound to item. The rest are
     * formatted again from the item using the same rules as onBindViewHolder.
     */
    public void goToActivity(View view, ItemViewHolder holder) {
        Intent intent = new Intent(view.getContext(), ActivityItemView.class);
        Bundle b = new Bundle();

        MyFitness item = holder.mItem;
        String unit = (mDefaultParameters == null)?"metric":mDefaultParameters.unit.toString();

        b.putString("name", "" + holder.mName.getText());
        b.putCharSequence("distance", (item.distance == null) ? na : formatValueWithUnit(oneDecFormat.format(convertDistanceSpeedToDisplayUnit(unit, item.distance)), unit.equalsIgnoreCase("metric") ? " km" : " mi"));
        b.putString("duration", "" + holder.mDuration.getText());
        b.putString("date", "" + holder.mDate.getText());
        b.putCharSequence("elevation", (item.totalElevation == null) ? na : formatValueWithUnit(zeroDecFormat.format(convertElevationToDisplayUnit(unit, item.totalElevation)), unit.equalsIgnoreCase("metric") ? " m" : " ft"));
        // Concatenating with "" turns a null activity type or freshness into the text "null"
        // rather than leaving the key out.
        b.putString("activityType", "" + item.activityType);
        // Null breakthrough, medal and training status values are sent as 0.
        b.putInt("breakthrough", (holder.mItem.breakthrough==null)?0:holder.mItem.breakthrough);
        b.putInt("medal", (holder.mItem.medal==null)?0:holder.mItem.medal);
        b.putDouble("trainingStatus", (holder.mItem.trainingStatus==null)?0:holder.mItem.trainingStatus);
        b.putString("freshness", "" + holder.mItem.freshness);
        b.putBoolean("hrdm", holder.mItem.isHRDM);


        // Delta strings use the same na and rounding rules as the row; the raw deltas below go
        // alongside them, with 0 for null.
        b.putString("tpDeltaStr", (item.thresholdPowerDelta == null) ? na : zeroDecFormat.format(item.thresholdPowerDelta));
        b.putString("hieDeltaStr", (item.highIntensityEnergyDelta == null) ? na : zeroDecFormat.format(item.highIntensityEnergyDelta / 1000));
        b.putString("ppDeltaStr", (item.peakPowerDelta == null) ? na : zeroDecFormat.format(item.peakPowerDelta));

        b.putDouble("tpVal", (item.thresholdPowerDelta == null) ? 0 : item.thresholdPowerDelta.doubleValue());
        b.putDouble("hieVal", (item.highIntensityEnergyDelta == null) ? 0 : item.highIntensityEnergyDelta.doubleValue());
        b.putDouble("ppVal", (item.peakPowerDelta == null) ? 0 : item.peakPowerDelta.doubleValue());


        b.putCharSequence("TP", (item.thresholdPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.thresholdPower), "W"));
        b.putCharSequence("HIE", (item.highIntensityEnergy == null) ? na : formatValueWithUnit(oneDecFormat.format(item.highIntensityEnergy / 1000), "kJ"));
        b.putCharSequence("PP", (item.peakPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.peakPower), "W"));

        b.putString("Focus", "" + holder.mFocus.getText());
        b.putString("Difficulty Score", "" + holder.mDifficultyScore.getText());
        b.putString("Max Effort Time", "" + holder.mMaxEffortTime.getText());
        b.putString("Focus Delta", "" + holder.mFocusDelta.getText());
        b.putString("Difficulty Score Delta", "" + holder.mDifficultyScoreDelta.getText());
        b.putString("Max Effort Time Delta", "" + holder.mMaxEffortTimeDelta.getText());
        b.putCharSequence("Equivalent Power", (item.equivalentPower == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.equivalentPower), "W"));
        b.putCharSequence("Strain Score", (item.strainScore == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.strainScore), " XSS"));
        b.putString("Max Power", "" + holder.mMaxPower.getText());
        b.putString("Average Power", "" + holder.mAvgPower.getText());
        b.putString("Max Heart Rate", "" + holder.mMaxHeartRate.getText());
        b.putString("Average Heart Rate", "" + holder.mAvgHeartRate.getText());
        b.putString("Max Speed", "" + holder.mMaxSpeed.getText());
        b.putString("Average Speed", "" + holder.mAverageSpeed.getText());
        b.putString("Power Text", "" + holder.mPowerText.getText());
        b.putString("Heart Rate Text", "" + holder.mHeartText.getText());
        b.putString("Speed Text", "" + holder.mSpeedText.getText());
        b.putCharSequence("Total Calories", (item.totalCalories == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalCalories), " kcals"));
        b.putCharSequence("Total Fat", (item.totalFat == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalFat), " g"));
        b.putCharSequence("Total Carbs", (item.totalCarbs == null) ? na : formatValueWithUnit(zeroDecFormat.format(item.totalCarbs), " g"));
        // Same web path as the detail button, but without an access token.
        b.putString("URL", new XertAuthHelper().getServer() + "oauth/redirect/activities/" + item.path);

        // Missing image URLs are sent as empty strings rather than left out of the bundle.
        b.putString("Chart URL", (holder.mItem.chartViewUrl == null) ? "" : holder.mItem.chartViewUrl);
        b.putString("Activity URL", (holder.mItem.activityMapUrl == null) ? "" : holder.mItem.activityMapUrl);
        b.putString("Street URL", (holder.mItem.streetViewUrl == null) ? "" : holder.mItem.streetViewUrl);

        intent.putExtras(b);
        view.getContext().startActivity(intent);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, pads minutes and seconds to two
     * digits, and omits hours when zero. For example, 3725 gives "1:02:05" and 125 gives "02:05".
     * intValue drops any fraction, and null gives na.
     */
    public final String getDurationStr(Double duration) {
        String thresholdDurationStr = na;
        if (duration != null) {
            int d = duration.intValue();
            int hours = d / 3600;
            int mins = (d - (hours * 3600)) / 60;
            int secs = (d - (hours * 3600)) - (mins * 60);

            thresholdDurationStr = (hours == 0) ? "" : hours + ":";
            thresholdDurationStr += ((mins < 10) ? "0" + mins : mins) + ":" + ((secs < 10) ? "0" + secs : secs);
        }
        return thresholdDurationStr;
    }


    /**
     * Shows or hides the detail section of a detailed row and swaps the arrow drawable. The share
     * icon always gets the opposite visibility to the detail views.
     */
    public void expandExtra(ItemViewHolder holder, boolean expand) {
        holder.mExpandIcon.setImageDrawable(getDrawableHelper(holder.mExpandIcon.getContext(), expand?R.drawable.expand_up_arrow:R.drawable.expand_down_arrow));

        int toShow = expand?View.VISIBLE:View.GONE;
        holder.mShareIcon.setVisibility(expand?View.GONE:View.VISIBLE);
        holder.mEquivalentPower.setVisibility(toShow);
        holder.mMaxPower.setVisibility(toShow);
        holder.mAvgPower.setVisibility(toShow);
        holder.mEquivalentPowerText.setVisibility(toShow);
        holder.mStrainScore.setVisibility(toShow);
        holder.mMaxHeartRate.setVisibility(toShow);
        holder.mAvgHeartRate.setVisibility(toShow);
        holder.mStrainScoreText.setVisibility(toShow);
        holder.mMaxSpeed.setVisibility(toShow);
        holder.mAverageSpeed.setVisibility(toShow);

        holder.mFocus.setVisibility(toShow);
        holder.mMaxEffortTime.setVisibility(toShow);
        holder.mDifficultyScore.setVisibility(toShow);
        holder.mFocusText.setVisibility(toShow);
        holder.mMaxEffortTimeText.setVisibility(toShow);
        holder.mDifficultyScoreText.setVisibility(toShow);

        holder.mFocusDelta.setVisibility(toShow);
        holder.mMaxEffortTimeDelta.setVisibility(toShow);
        holder.mDifficultyScoreDelta.setVisibility(toShow);

        holder.mTotalCalories.setVisibility(toShow);
        holder.mTotalFat.setVisibility(toShow);
        holder.mTotalCarbs.setVisibility(toShow);

        holder.mTotalCaloriesText.setVisibility(toShow);
        holder.mTotalFatText.setVisibility(toShow);
        holder.mTotalCarbsText.setVisibility(toShow);


        holder.mDividerLine.setVisibility(toShow);
        holder.mBackground2.setVisibility(toShow);

        holder.mMaxText.setVisibility(toShow);
        holder.mAvgText.setVisibility(toShow);
        holder.mPowerText.setVisibility(toShow);
        holder.mHeartText.setVisibility(toShow);
        holder.mSpeedText.setVisibility(toShow);

        // The detail button is hidden when collapsed, which is why the collapsed layout below
        // anchors to the expand icon instead.
        holder.mActivityDetailButton.setVisibility(toShow);


        // The constraints are rewired so the pager, or the end spacer when there is no pager,
        // hangs below the last visible block: the detail button when expanded, the expand icon
        // when collapsed. When the pager is shown, the spacer always sits under it.
        if (holder.mViewPager.getVisibility() == View.VISIBLE) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)holder.mViewPager.getLayoutParams();
            if (expand) {
                lp.topToBottom = holder.mActivityDetailButton.getId();
            } else {
                lp.topToBottom = holder.mExpandIcon.getId();
            }
            // The layout params are edited in place, so requestLayout is needed for the new
            // constraint to take effect.
            holder.mViewPager.requestLayout();

            lp = (ConstraintLayout.LayoutParams)holder.mEndSpacer.getLayoutParams();
            lp.topToBottom = holder.mViewPager.getId();
            holder.mEndSpacer.requestLayout();

        } else {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)holder.mEndSpacer.getLayoutParams();
            if (expand) {
                lp.topToBottom = holder.mActivityDetailButton.getId();
            } else {
                lp.topToBottom = holder.mExpandIcon.getId();
            }
            holder.mEndSpacer.requestLayout();

        }
    }

    /**
     * Views of the profile header row. mSpecializedPower and its label receive the text from
     * getSpecializedPower and getPowerType.
     */
    public class OverviewViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;
        public final TextView mAthleteType;
        public final ImageView mAvatar;
        public final ImageView mMembershipIcon;
        public final View mTrainingProgressBar;
        public final TextView mThresholdPower;
        public final TextView mPeakPower;
        public final TextView mHighIntensityEnergy;
        public final TextView mSpecializedPower;
        public final TextView mLowerThresholdPower;

        public final TextView mSpecializedPowerLabel;


        public OverviewViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mAthleteType = view.findViewById(R.id.athlete_type);
            mAvatar= view.findViewById(R.id.profile_image);
            mMembershipIcon= view.findViewById(R.id.membership_icon);
            final ImageView s1 = view.findViewById(R.id.star1);
            final ImageView s2 = view.findViewById(R.id.star2);
            final ImageView s3 = view.findViewById(R.id.star3);
            final ImageView s4 = view.findViewById(R.id.star4);
            final ImageView s5 = view.findViewById(R.id.star5);
            // A plain view whose width and background colour are set on each header bind to draw
            // the training status bar.
            mTrainingProgressBar = view.findViewById(R.id.progress_background);
            mThresholdPower = view.findViewById(R.id.thresholdPower);
            mPeakPower = view.findViewById(R.id.peakPower);
            mHighIntensityEnergy = view.findViewById(R.id.highIntensityEnergy);
            mSpecializedPower = view.findViewById(R.id.fiveMinutePower);
            mLowerThresholdPower = view.findViewById(R.id.lowerThresholdPower);
            mSpecializedPowerLabel = view.findViewById(R.id.fiveMinutePowerLabel);

        }
    }

    /**
     * Holder for rows whose details are not loaded yet; only the name is bound.
     */
    public class PartialLoadingViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;


        public PartialLoadingViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
        }
    }

    //Loading, more data and no activity rows
    public class GenericViewHolder extends RecyclerView.ViewHolder {



        public GenericViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for the server error row; only the retry button is wired, and it calls
     * fragment.refresh().
     */
    public class ServerErrorViewHolder extends RecyclerView.ViewHolder {
        public final Button mRetryButton;

        public ServerErrorViewHolder(View view) {
            super(view);
            mRetryButton = view.findViewById(R.id.retry_btm);
        }
    }


    /**
     * Holder for rows flagged uploadToXertActivity; binding fills the name and date and wires the
     * share button to the upload.
     */
    public class LocalItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;
        public final TextView mDate;
        public final ImageView mShareButton;

        public LocalItemViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mShareButton = view.findViewById(R.id.shareButton);
        }
    }

    /**
     * Holder for a detailed activity row. Every view is looked up once here and reused each time
     * the holder is rebound to another item.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mActivityIcon;
        public final TextView mAwardLabel;
        public final ViewPager mViewPager;

        public final TextView mName;
        public final TextView mDate;
        public final TextView mDistance;
        public final TextView mDuration;
        public final ImageView mShareIcon;

        public final TextView mThresholdPower;
        public final TextView mHighIntensityEnergy;
        public final TextView mPeakPower;

        public final TextView mThresholdPowerDelta;
        public final TextView mHighIntensityEnergyDelta;
        public final TextView mPeakPowerDelta;

        public final ImageView mThresholdPowerDeltaIcon;
        public final ImageView mHighIntensityEnergyDeltaIcon;
        public final ImageView mPeakPowerDeltaIcon;

        public final TextView mEquivalentPower;
        public final TextView mMaxPower;
        public final TextView mAvgPower;

        public final TextView mEquivalentPowerText;
        public final TextView mStrainScore;
        public final TextView mMaxHeartRate;
        public final TextView mAvgHeartRate;
        public final TextView mStrainScoreText;

        public final TextView mTotalElevation;
        public final TextView mMaxSpeed;
        public final TextView mAverageSpeed;

        public final TextView mFocus;
        public final TextView mMaxEffortTime;
        public final TextView mDifficultyScore;
        public final TextView mFocusText;
        public final TextView mMaxEffortTimeText;
        public final TextView mDifficultyScoreText;

        public final TextView mFocusDelta;
        public final TextView mMaxEffortTimeDelta;
        public final TextView mDifficultyScoreDelta;
        public final TextView mTotalCalories;
        public final TextView mTotalFat;
        public final TextView mTotalCarbs;
        public final TextView mTotalCaloriesText;
        public final TextView mTotalFatText;
        public final TextView mTotalCarbsText;
        public final Button mActivityDetailButton;
        public final ImageView mExpandIcon;

        public final ImageView mDividerLine;
        public final View mBackground2;

        public final TextView mMaxText;
        public final TextView mAvgText;
        public final TextView mPowerText;
        public final TextView mHeartText;
        public final TextView mSpeedText;
        /**
         * TabLayout used as the pager's dot indicator, linked only when there are at least two
         * images.
         */
        public final TabLayout mPagerIndicator;
        public final View mEndSpacer;

        /**
         * The item from the latest bind. It is read after binding by the click handlers, the pager
         * pages and goToActivity, so it must be set before any of those run.
         */
        public MyFitness mItem;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            mActivityIcon = view.findViewById(R.id.activityIcon);
            mAwardLabel= view.findViewById(R.id.awardLabel);
            mViewPager = view.findViewById(R.id.pager);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mDistance = view.findViewById(R.id.distance);
            mDuration = view.findViewById(R.id.duration);

            final ImageView s1 = view.findViewById(R.id.star1);
            final ImageView s2 = view.findViewById(R.id.star2);
            final ImageView s3 = view.findViewById(R.id.star3);
            final ImageView s4 = view.findViewById(R.id.star4);
            final ImageView s5 = view.findViewById(R.id.star5);
            view.findViewById(R.id.progress_background);

            mShareIcon= view.findViewById(R.id.shareButton);

            mThresholdPower = view.findViewById(R.id.thresholdPower);
            mHighIntensityEnergy = view.findViewById(R.id.highIntensityEnergy);
            mPeakPower = view.findViewById(R.id.peakPower);

            final LinearLayout peakPowerLL= view.findViewById(R.id.peakPowerLL);

            mThresholdPowerDelta = view.findViewById(R.id.thresholdPowerDelta);
            mHighIntensityEnergyDelta = view.findViewById(R.id.highIntensityEnergyDelta);
            mPeakPowerDelta = view.findViewById(R.id.peakPowerDelta);

            mThresholdPowerDeltaIcon= view.findViewById(R.id.thresholdPowerDeltaIcon);
            mHighIntensityEnergyDeltaIcon= view.findViewById(R.id.highIntensityEnergyDeltaImage);
            mPeakPowerDeltaIcon = view.findViewById(R.id.peakPowerDeltaImage);

            mEquivalentPower = view.findViewById(R.id.equivalentPower);
            mMaxPower = view.findViewById(R.id.maxPower);
            mAvgPower = view.findViewById(R.id.averagePower);
            mEquivalentPowerText = view.findViewById(R.id.equivalentPowerText);
            mStrainScore = view.findViewById(R.id.strainScore);
            mMaxHeartRate = view.findViewById(R.id.maxHeartRate);
            mAvgHeartRate = view.findViewById(R.id.averageHeartRate);
            mStrainScoreText = view.findViewById(R.id.strainScoreText);
            mTotalElevation = view.findViewById(R.id.totalElevation);
            mMaxSpeed = view.findViewById(R.id.maxSpeed);
            mAverageSpeed = view.findViewById(R.id.averageSpeed);
            mFocus = view.findViewById(R.id.focus);
            mMaxEffortTime = view.findViewById(R.id.maxEffortTime);
            mDifficultyScore = view.findViewById(R.id.difficultyScore);
            mFocusText = view.findViewById(R.id.focusText);
            mMaxEffortTimeText = view.findViewById(R.id.maxEffortTimeText);
            mDifficultyScoreText = view.findViewById(R.id.difficultyScoreText);

            mFocusDelta = view.findViewById(R.id.focusDelta);
            mMaxEffortTimeDelta = view.findViewById(R.id.maxEffortTimeDelta);
            mDifficultyScoreDelta = view.findViewById(R.id.difficultyScoreDelta);

            mTotalCalories = view.findViewById(R.id.totalCalories);
            mTotalFat = view.findViewById(R.id.totalFat);
            mTotalCarbs = view.findViewById(R.id.totalCarbs);

            mTotalCaloriesText = view.findViewById(R.id.totalCaloriesText);
            mTotalFatText = view.findViewById(R.id.totalFatText);
            mTotalCarbsText = view.findViewById(R.id.totalCarbsText);

            mActivityDetailButton = view.findViewById(R.id.activity_detail_button);
            mExpandIcon = view.findViewById(R.id.expandIcon);

            mDividerLine = view.findViewById(R.id.dividerLine);
            mBackground2 = view.findViewById(R.id.background2);

            mMaxText = view.findViewById(R.id.maxLabel);
            mAvgText = view.findViewById(R.id.avgLabel);
            mPowerText = view.findViewById(R.id.powerText);
            mHeartText = view.findViewById(R.id.heartRateText);
            mSpeedText = view.findViewById(R.id.speedText);
            mPagerIndicator = view.findViewById(R.id.pageIndicator);
            mEndSpacer = view.findViewById(R.id.endSpacer);
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
