/*
 * Shows tabs over a ViewPager whose pages come from FragmentGetter entries. A page can be swapped
 * for another getter with the same title, and the displaced getter goes onto an undo stack.
 * Lifting a touch on the tab strip, deselecting a tab or reselecting one calls back(), which posts
 * a single undo to the pager. When the orientation changes, the pager's adapter is refreshed after
 * 100 ms.
 */
package com.velvono.xert;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvono.xert.pro.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class TabbedFragmentLollipop extends Fragment {
    public static final String TAG = TabbedFragmentLollipop.class.getSimpleName();
    public MyPagerAdapter.Builder adapterBuilder;

    /**
     * A null builder is rejected here; the adapter is built later in onCreateView, using the child
     * fragment manager.
     */
    public static TabbedFragmentLollipop newInstance(MainActivity ma, MyPagerAdapter.Builder  adapterBuilder, boolean showSettingsIcon){
        if(null == adapterBuilder )
            throw new RuntimeException("TabbedFragmentLollipop.newInstance(adapterBuilder = null)");
        TabbedFragmentLollipop tff =  new TabbedFragmentLollipop();
        tff.adapterBuilder = adapterBuilder;
        tff.showSettingsIcon = showSettingsIcon;
        return tff;
    }

    public TouchablePager viewPager;
    public CoordinatorLayout pager_container_view;
    public boolean showSettingsIcon;
    public Configuration oldConfiguration;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Also fires on the first change seen, because oldConfiguration starts null; an undefined
        // orientation never triggers a refresh.
        if( newConfig.orientation != Configuration.ORIENTATION_UNDEFINED && (oldConfiguration == null || newConfig.orientation != oldConfiguration.orientation)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(null != getView()) {
                        ViewPager pager = getView().findViewById(R.id.viewpager);
                        if (pager != null && pager.getAdapter() != null) {
                            pager.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            },100);
        }

        // A copy is stored so the next call compares against this orientation.
        oldConfiguration = new Configuration(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tabbed_fragment_lollipop, container, false);
        viewPager = view.findViewById(R.id.viewpager);
        pager_container_view = view.findViewById(R.id.pager_container_view);
        if( !showSettingsIcon ) view.findViewById(R.id.settingsIcon).setVisibility(View.GONE);
        // Without a builder the pager gets no adapter, so back() returns false until one is set.
        if( null != adapterBuilder) viewPager.setAdapter(adapterBuilder.build(getChildFragmentManager()));
        else adapterBuilder = new MyPagerAdapter.Builder();

        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MyApplication.startMainService(getContext());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(null != tab) {
                    back();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if(null != tab) {
                    back();
                }
            }
        });
        tabLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One undo for each touch the strip handles itself, when the touch ends.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) back();
                return false; // return false so events propagate to views
            }
        });

        return view;
    }

    public void selectFirstTab(){
        if(null == getView()) return;
        TabLayout tabLayout = getView().findViewById(R.id.sliding_tabs);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if( null != tab ) {
            tab.select();
        }
    }

    public boolean back() {
        MyPagerAdapter adapter = (MyPagerAdapter) viewPager.getAdapter();
        // Returns true when an undo has been posted rather than performed; the posted runnable
        // reads the adapter again when it runs.
        if( null == adapter || !adapter.canBack()) {
            return false;
        } else {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ((MyPagerAdapter) viewPager.getAdapter()).back();
                }
            });
            return true;
        }
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Current getter for each tab position; titles identify tabs for replace and back.
         */
        public final List<FragmentGetter> fragmentGetters = new ArrayList<>();

        /**
         * Displaced getters across all tabs, in last-in first-out order; back() always restores
         * the most recent one, whichever tab it belongs to.
         */
        public ArrayDeque<FragmentGetter> backstack = new ArrayDeque<>();
        
        public MyPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentGetters.get( position).title;
        }

        @Override
        public int getCount() {
            return fragmentGetters.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so notifyDataSetChanged rebuilds the pages after
            // replace or back.
            return POSITION_NONE; // forces updating of itmes that change order in the list!
        }

        @Override
        public long getItemId(int position) {
            // The id follows the getter object, so a new getter in the same position gets a new
            // id, and a new fragment instead of the cached one.
            return fragmentGetters.get( position ).hashCode();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentGetters.get( position ).getInstanceInternal();
        }

        /**
         * Only the first tab whose title equals the new title is swapped; with no match, nothing
         * is pushed onto the undo stack.
         */
        public void replace(FragmentGetter newFragmentGetter) {

            for( int i=0; i < fragmentGetters.size(); ++i ){
                FragmentGetter oldFragmentGetter = fragmentGetters.get( i );
                if( oldFragmentGetter.title.equals(newFragmentGetter.title )) {
                    // we have found the tab to replace
                    backstack.addLast(oldFragmentGetter); // add to the stack
                    fragmentGetters.set(i,newFragmentGetter);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public String getFragmentGetterTitle( int i ){
            return fragmentGetters.get(i).title;
        }

        public boolean canBack(){
            return backstack.size() > 0;
        }

        public void back(){
            if( backstack.isEmpty()) return;

            FragmentGetter restoredFragmentGetter = backstack.removeLast();
            for( int i=0; i < fragmentGetters.size(); ++i ){
                FragmentGetter oldFragmentGetter = fragmentGetters.get( i );
                if( oldFragmentGetter.title.equals(restoredFragmentGetter.title )) {
                    fragmentGetters.set(i, restoredFragmentGetter );
                    notifyDataSetChanged();
                    return;
                }
            }
            // Reached when no current tab has the title of the popped getter; that getter has
            // already been removed from the stack.
            throw new IllegalStateException("Unable to undo tab replacement.");
        }

        public static abstract class FragmentGetter {
            public String title = "";
            public boolean isActive(){
                return true;
            }
            public FragmentGetter(){}
            public void setTitle(String title){
                this.title = title;
            }
            public FragmentGetter(String title){
                setTitle( title );
            }
            public final Fragment getInstanceInternal(){
                Fragment f = getInstance();
                // A getter returning null shows a basic about-layout page instead.
                if( null == f ) f = BasicFragment.newInstance(R.layout.about_layout);
                return f;
            }
            public abstract Fragment getInstance();

            @Override
            public String toString() {
                return "FragmentGetter{" +
                        "title='" + title + '\'' +
                        '}';
            }
        }

        public static class Builder {

            public final List<FragmentGetter> fragmentGetters = new ArrayList<>();

            public Builder addTab(FragmentGetter fragmentGetter){
                // Inactive getters are dropped here and never become tabs.
                if( fragmentGetter.isActive()) fragmentGetters.add(fragmentGetter);
                return this;
            }

            public MyPagerAdapter build(FragmentManager fm){
                MyPagerAdapter adapter = new MyPagerAdapter(fm);
                // Copies the list, so the same builder can create a new adapter each time the view
                // is created.
                adapter.fragmentGetters.addAll(fragmentGetters);
                return adapter;
            }


        }
    }

}
