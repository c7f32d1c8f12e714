/*
 * Fills a detail screen for one fitness activity entirely from the launching intent's extras.
 * onCreate loads the layout and, only when extras exist, hands the Bundle to setFields, which
 * reads every key, writes the labels, picks icons and headers, sizes a progress bar and builds an
 * image pager. The breakthrough flag worked out for the header also decides whether the three
 * delta rows appear, so the header logic has to run before them. The detail button fetches an
 * access token through a callback and switches back to the UI thread before opening a browser.
 * formatValueWithUnit shrinks the unit suffix on the delta values.
 */
package com.velvono.xert.web_api_interface;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvono.libxert.ICallback;
import com.velvono.xert.pro.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class shows the details of a single activity passed in through the intent extras.
 * It sets all of the fields such as name, distance, duration, date, calories, elevation, breakthrough and derived headers,
 * metrics for power, speed, and heart rate, and the activity icon.
 * There is also a button that opens the activity details in the browser, and a pager that displays the activity images.
 * */
public class ActivityItemView extends FragmentActivity {
    /**
     * Assigned in setFields and read later inside the button's token callback, so it holds
     * whatever URL the most recent setFields call received.
     */
    public String url;
    /**
     * Window context kept for the analytics call that runs inside the token callback.
     */
    public Context c;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);
        //get it from the previous activity via an intent
        Intent intent  = getIntent();
        Bundle infoBundle = intent.getExtras();

        // With no extras nothing is filled in, and every view keeps what the layout resource
        // defines.
        if(infoBundle != null)
        {
            System.out.println(savedInstanceState);
            setFields(infoBundle);
        }
    }

    /**
     * Reads with the typed Bundle getters, so a missing numeric or boolean key reads as 0, 0.0 or
     * false. Here that means no breakthrough, no derived header, and a progress bar one pixel
     * wide.
     */
    public void setFields(Bundle info){
        ImageView activityIcon = findViewById(R.id.activityIcon);
        String activityType = info.getString("activityType");
        ImageView awardIcon = findViewById(R.id.awardIcon);
        TextView awardLabel = findViewById(R.id.awardLabel);
        LinearLayout theLayout  = findViewById(R.id.theLayout);
        // A value of 1 marks a breakthrough; the medal value then picks the header style, as
        // listed beside the switch below.
        int type = info.getInt("breakthrough");
        int medalType = info.getInt("medal");
        final double trainingStatusBar = info.getDouble("trainingStatus");
        View progressBar = findViewById(R.id.progress_background);
        String readinessLevel = info.getString("freshness");
        boolean isHeartRateDerived = info.getBoolean("hrdm");

        TextView tpDeltaEntry = findViewById(R.id.thresholdPowerDelta);
        TextView hieDeltaEntry = findViewById(R.id.highIntensityEnergyDelta);
        TextView ppDeltaEntry = findViewById(R.id.peakPowerDelta);
        ImageView tpIcon = findViewById(R.id.thresholdPowerDeltaIcon);
        ImageView hieIcon = findViewById(R.id.highIntensityEnergyDeltaImage);
        ImageView ppIcon = findViewById(R.id.peakPowerDeltaImage);
        String tpDeltaStr = info.getString("tpDeltaStr");
        String hieDeltaStr = info.getString("hieDeltaStr");
        String ppDeltaStr = info.getString("ppDeltaStr");
        double tpDelta = info.getDouble("tpVal");
        double hieDelta = info.getDouble("hieVal");
        double ppDelta = info.getDouble("ppVal");

        url = info.getString("URL");
        ActivityItemView.this.c = getWindow().getContext();

        // These three keys feed the pager list, where equals is called on each one directly, so
        // each must be present; an empty string is how an image is left out.
        String chartURL = info.getString("Chart URL");
        String scatterURL = info.getString("Activity URL");
        String streetURL = info.getString("Street URL");

        ViewPager pager = findViewById(R.id.pager);
        TabLayout pageIndicator = findViewById(R.id.pageIndicator);

        ((TextView) findViewById(R.id.name)).setText(info.getString("name"));
        ((TextView) findViewById(R.id.distance)).setText(info.getCharSequence("distance"));
        ((TextView) findViewById(R.id.duration)).setText(info.getString("duration"));
        ((TextView) findViewById(R.id.date)).setText(info.getString("date"));
        ((TextView) findViewById(R.id.totalElevation)).setText(info.getCharSequence("elevation"));
        ((TextView) findViewById(R.id.thresholdPower)).setText(info.getCharSequence("TP"));
        ((TextView) findViewById(R.id.highIntensityEnergy)).setText(info.getCharSequence("HIE"));
        ((TextView) findViewById(R.id.peakPower)).setText(info.getCharSequence("PP"));

        ((TextView) findViewById(R.id.focus)).setText(info.getString("Focus"));
        ((TextView) findViewById(R.id.difficultyScore)).setText(info.getString("Difficulty Score"));
        ((TextView) findViewById(R.id.maxEffortTime)).setText(info.getString("Max Effort Time"));
        ((TextView) findViewById(R.id.focusDelta)).setText(info.getString("Focus Delta"));
        ((TextView) findViewById(R.id.difficultyScoreDelta)).setText(info.getString("Difficulty Score Delta"));
        ((TextView) findViewById(R.id.maxEffortTimeDelta)).setText(info.getString("Max Effort Time Delta"));

        ((TextView) findViewById(R.id.equivalentPower)).setText(info.getCharSequence("Equivalent Power"));
        ((TextView) findViewById(R.id.strainScore)).setText(info.getCharSequence("Strain Score"));
        ((TextView) findViewById(R.id.maxPower)).setText(info.getString("Max Power"));
        ((TextView) findViewById(R.id.averagePower)).setText(info.getString("Average Power"));

        ((TextView) findViewById(R.id.maxHeartRate)).setText(info.getString("Max Heart Rate"));
        ((TextView) findViewById(R.id.averageHeartRate)).setText(info.getString("Average Heart Rate"));

        ((TextView) findViewById(R.id.maxSpeed)).setText(info.getString("Max Speed"));
        ((TextView) findViewById(R.id.averageSpeed)).setText(info.getString("Average Speed"));

        ((TextView) findViewById(R.id.powerText)).setText(info.getString("Power Text"));
        ((TextView) findViewById(R.id.heartRateText)).setText(info.getString("Heart Rate Text"));
        ((TextView) findViewById(R.id.speedText)).setText(info.getString("Speed Text"));

        ((TextView) findViewById(R.id.totalCalories)).setText(info.getCharSequence("Total Calories"));
        ((TextView) findViewById(R.id.totalFat)).setText(info.getCharSequence("Total Fat"));
        ((TextView) findViewById(R.id.totalCarbs)).setText(info.getCharSequence("Total Carbs"));

        //first setup a default icon
        activityIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(activityIcon.getContext(),R.drawable.icon_other));

        //setup the activity image
        if("Cycling".equalsIgnoreCase(activityType) || "Ride".equalsIgnoreCase(activityType)){
            // Cycling and Ride share one icon, and each comparison ignores case.
            activityIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(activityIcon.getContext(),R.drawable.icon_cycling));
        }else if("VirtualRide".equalsIgnoreCase(activityType)){
            activityIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(activityIcon.getContext(),R.drawable.icon_indoor_bike));
        }else if("Run".equalsIgnoreCase(activityType) || activityType.startsWith("Run")){
            // This branch also takes any type that begins with "Run" in that exact case, such as
            // "RunTrail".
            activityIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(activityIcon.getContext(),R.drawable.icon_running));
        }else if("Swimming".equalsIgnoreCase(activityType)){
            activityIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(activityIcon.getContext(),R.drawable.icon_swimming));
        }else{
            // An unmatched type keeps the default icon that was set before these checks.
            System.out.println("00000000---------" + " ");
        }

        // The three header views start hidden, so only the branches below can reveal them.
        theLayout.setVisibility(View.GONE);//hide the breakthrough header
        awardLabel.setVisibility(View.GONE);
        awardIcon.setVisibility(View.GONE);

        //first check to see if we received a breakthrough
        boolean isIndeedBreakthrough = false;
        // Both values must be nonzero, so a breakthrough type of 1 with a medal of 0 shows no
        // header at all.
        if(type != 0 && medalType != 0)
        {
            if (type == 1) {
                theLayout.setVisibility(View.VISIBLE);
                awardLabel.setVisibility(View.VISIBLE);
                awardIcon.setVisibility(View.VISIBLE);
                awardLabel.setText("Breakthrough");
                // The flag stays true even in the near-breakthrough and default medal cases, so
                // those cases still block the derived header and still allow the delta rows.
                isIndeedBreakthrough = true;
                switch (medalType) //1 = Bronze, 2 = Silver, 3 = Gold, -1 = Near Breakthrough
                {
                    case 1:
                        theLayout.setBackgroundResource(R.drawable.bronze_header);
                        break;
                    case 2:
                        theLayout.setBackgroundResource(R.drawable.silver_header);
                        break;
                    case 3:
                        theLayout.setBackgroundResource(R.drawable.gold_header);
                        break;
                    // A near breakthrough keeps the label but hides the medal icon and uses a
                    // plain black background instead of a header drawable.
                    case -1:
                        awardIcon.setVisibility(View.GONE);
                        awardLabel.setText("Near Breakthrough");
                        theLayout.setBackgroundColor(Color.BLACK);
                        break;
                    // Any other medal value hides the whole header again, and because the flag is
                    // already set the derived header cannot take its place.
                    default:
                        theLayout.setVisibility(View.GONE);
                        awardLabel.setVisibility(View.GONE);
                        awardIcon.setVisibility(View.GONE);
                }
            }
        }
        //check to see if we have a derived activity
        if(!isIndeedBreakthrough && isHeartRateDerived){
            // Used only when there is no breakthrough; the award icon stays hidden because only
            // the layout and the label are shown.
            theLayout.setVisibility(View.VISIBLE);
            awardLabel.setVisibility(View.VISIBLE);
            awardLabel.setText("Derived");
            theLayout.setBackgroundResource(R.drawable.derived_header);
        }

        //set the training status progress bar
        int pixels = Math.round((int)(trainingStatusBar * 20) * progressBar.getResources().getDisplayMetrics().density);
        // The status is scaled by 20 and truncated before density is applied, so 2.37 gives 47 dp,
        // or 141 px at density 3. A zero result becomes 1 pixel so the bar still exists.
        progressBar.getLayoutParams().width = pixels == 0 ? 1:pixels;
        // The bar's colour comes from the readiness level, not from the status value.
        progressBar.setBackgroundColor(MyFitnessItemRecyclerViewAdapter.getTrainingStatusColour(progressBar, readinessLevel));

        //setup the breakthrough entries
        if(!"N/A".equalsIgnoreCase(tpDeltaStr) && isIndeedBreakthrough){
            // The threshold power row appears only for a breakthrough whose delta text is not
            // "N/A", compared without regard to case.
            tpDeltaEntry.setVisibility(View.VISIBLE);
            tpIcon.setVisibility(View.VISIBLE);
            // The value text is shown with a half-size "W" suffix.
            tpDeltaEntry.setText(formatValueWithUnit(tpDeltaStr, "W"));
            // The arrow follows the sign of the numeric tpVal, not the text. Zero hides the arrow
            // but keeps the value visible.
            if(tpDelta == 0){
                tpIcon.setVisibility(View.GONE);
            }else if(tpDelta > 0){
                tpIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(tpIcon.getContext(),R.drawable.arrow_up));
            }else{
                tpIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(tpIcon.getContext(),R.drawable.arrow_down));
            }
        }else{
            tpDeltaEntry.setVisibility(View.GONE);
            tpIcon.setVisibility(View.GONE);
        }

        // High-intensity energy uses the same rule as threshold power, with a "kJ" suffix and the
        // sign of hieVal.
        if(!"N/A".equalsIgnoreCase(hieDeltaStr) && isIndeedBreakthrough){
            hieDeltaEntry.setText(formatValueWithUnit(hieDeltaStr, "kJ"));
            hieDeltaEntry.setVisibility(View.VISIBLE);
            hieIcon.setVisibility(View.VISIBLE);
            if(hieDelta == 0){
                hieIcon.setVisibility(View.GONE);
            }else if(hieDelta > 0){
                hieIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(hieIcon.getContext(),R.drawable.arrow_up));
            }else{
                hieIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(hieIcon.getContext(),R.drawable.arrow_down));
            }
        }else{
            hieDeltaEntry.setVisibility(View.GONE);
            hieIcon.setVisibility(View.GONE);
        }

        if(!"N/A".equalsIgnoreCase(ppDeltaStr) && isIndeedBreakthrough){
            // Peak power follows the same pattern with a "W" suffix and the sign of ppVal.
            ppDeltaEntry.setText(ppDeltaEntry != null ? formatValueWithUnit(ppDeltaStr, "W") : "N/A");
            ppIcon.setVisibility(View.VISIBLE);
            ppDeltaEntry.setVisibility(View.VISIBLE);
            if(ppDelta == 0){
                ppIcon.setVisibility(View.GONE);
            }else if(ppDelta > 0){
                ppIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(ppIcon.getContext(),R.drawable.arrow_up));
            }else{
                ppIcon.setImageDrawable(MyFitnessItemRecyclerViewAdapter.getDrawableHelper(ppIcon.getContext(),R.drawable.arrow_down));
            }
        }else{
            ppIcon.setVisibility(View.GONE);
            ppDeltaEntry.setVisibility(View.GONE);
        }
        //open the activity details in the browser
        findViewById(R.id.activity_detail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //get the access token
                XertAuthHelper xahObj = new XertAuthHelper();
                // The error argument is not examined. A null token opens the plain URL without any
                // token.
                xahObj.getAccessToken(new ICallback<String>(){
                    @Override
                    public void onResult(Exception err,String freshToken)
                    {
                        // runOnUiThread runs the block at once when already on the UI thread;
                        // otherwise it posts the block there, because analytics and startActivity
                        // are done from the UI thread.
                        ActivityItemView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putString("View", "Activity Detail");
                                FirebaseAnalytics.getInstance(ActivityItemView.this.c).logEvent("select_content", bundle);
                                //append the token to a copy so repeated taps don't stack tokens on the url
                                String detailUrl = url;
                                if(freshToken != null)
                                {
                                    // For example, a url U and a token T produce
                                    // "U?access_token=T".
                                    detailUrl = url + "?access_token=" + freshToken;
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(detailUrl));
                                // If no app can handle ACTION_VIEW for this URI, startActivity
                                // throws, and the exception is printed instead of ending the
                                // screen.
                                try
                                {
                                    v.getContext().startActivity(i);
                                }catch (Exception e)
                                {
                                    System.out.print("Error Starting Chrome" +  e.toString());
                                }
                            }
                        });
                    }
                });
            }
        });
        // The pages are ordered scatter, street, chart, with empty URLs skipped. The list holds 0
        // to 3 entries, and page positions index straight into it.
        final List<String> pagerImages = new ArrayList<String>(3);
        if(!scatterURL.equals("")) {
            pagerImages.add(scatterURL);
        }
        if(!streetURL.equals("")){
            pagerImages.add(streetURL);
        }
        if(!chartURL.equals("")){
            pagerImages.add(chartURL);
        }

        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        // The width is the full screen width from system display metrics, not the parent's width.
        // The height is 9/16 of it, so 1080 px gives 607.
        lp.width = Resources.getSystem().getDisplayMetrics().widthPixels;
        lp.height = (int) (lp.width * .5625); //setup to a ratio of 16:9
        pager.setLayoutParams(lp);

        // With no images, both the pager and its indicator are removed from the layout.
        if(pagerImages.size() == 0)
        {
            pager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }
        else
        {
            pager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

            pager.setAdapter(new PagerAdapter()
            {
                @Override
                public int getCount()
                {
                    // The adapter is attached only when the list is non-empty, so this returns the
                    // list size.
                    return pagerImages.size() == 0 ? 1 :pagerImages.size();
                }
                @Override
                public Object instantiateItem(ViewGroup container, int position)
                {
                    LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup view = (ViewGroup)inflater.inflate(R.layout.pager_image_layout, container, false);
                    ImageView image = view.findViewById(R.id.image);

                    if(pagerImages.size() == 0)
                    {
                        image.setImageResource(R.drawable.image_loading);
                    }
                    else
                    {
                        // Picasso loads the image asynchronously, showing the loading drawable
                        // meanwhile and the error drawable if the load fails.
                        RequestCreator creator = Picasso.get().load(pagerImages.get(position));
                        creator.placeholder(R.drawable.image_loading);
                        creator.error(R.drawable.image_loading_error);
                        creator.into(image);
                    }
                    ((ViewPager) container).addView(view, 0);
                    // The inflated view serves as both the page key and its view, which is why
                    // isViewFromObject compares identity.
                    return view;
                }
                @Override
                public void destroyItem(ViewGroup container, int position, Object object)
                {
                    // The cast requires the root of pager_image_layout to be a ConstraintLayout.
                    container.removeView((ConstraintLayout) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object)
                {
                    return object == view;
                }
            });
            // Tab dots appear only for more than one image. INVISIBLE, not GONE, keeps the
            // indicator's space in the layout.
            if (pagerImages.size() > 1)
            {
                pageIndicator.setVisibility(View.VISIBLE);
                pageIndicator.setupWithViewPager(pager, true);
            }
            else
            {
                pageIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The span covers only the unit, from value.length() to the end, and draws it at half size.
     * For example, "+12" with "W" gives "+12W" with the span over 3–4. value must not be null.
     */
    public final CharSequence formatValueWithUnit(String value, String unit)
    {
        SpannableStringBuilder valueWithUnit = new SpannableStringBuilder(value+unit);
        valueWithUnit.setSpan(new RelativeSizeSpan(0.5f), value.length(), valueWithUnit.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return valueWithUnit;
    }
}
