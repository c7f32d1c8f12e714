/*
 * Shows recorded activities in a swipe-to-refresh expandable list, grouped under date headers, and
 * opens a dialog for each activity where it can be shared, uploaded or deleted. refreshFiles
 * builds a header list and a header-to-items map from RealmActivity.getAll() and swaps in a new
 * adapter on the UI thread; the AtomicBoolean refreshing makes an overlapping refresh fail at
 * once. A swipe, or the fragment becoming visible, runs refreshFiles on a background executor
 * through MyApplication.execute; only the swipe also finalizes activities, and only when the
 * network is connected. Upload progress events drive a progress bar and the swipe spinner, and the
 * list reloads when the status turns empty. The manualRefresh flag is shared between these paths
 * so progress events leave the spinner alone while a user refresh owns it.
 */
package com.velvono.xert.web_api_interface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvono.libxert.ICallback;
import com.velvono.xert.ConstantScaleTextView;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.LoginActivity;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MainService;
import com.velvono.xert.Model.IRealmCallback;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Model.RealmMaximalEffortData;
import com.velvono.xert.Model.RealmWexp;
import com.velvono.xert.MyApplication;
import com.velvono.xert.ShiftController;
import com.velvono.xert.Util;
import com.velvono.xert.pro.R;
import com.example.xert_icons.XertIcons;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.calvifen.observer.IListener;
import com.calvifen.observer.UploadProgressEventListener;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own swipe-refresh listener and child-click listener; both are wired in onCreateView.
 */
public class FitActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = FitActivityFragment.class.getSimpleName();
    private FitActivityAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ExpandableListView mListView;
    /**
     * Claimed with compareAndSet at the start of refreshFiles. It is cleared on the UI thread
     * after the adapter swap, or at once when there is no host activity.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * True from the start of a swipe or visibility refresh until its completion runnable runs on
     * the UI thread. While it is set, setUploadProgress does not start or stop the spinner.
     */
    private boolean manualRefresh = false;
    /**
     * Used unscaled as the toolbar text size, and multiplied by Util.getConstScale to get the
     * pixel size of the menu icons.
     */
    private final int toolbar_text_size = 18;
    /**
     * No-op placeholder, so onEvent and unregister calls made before onActivityCreated or after
     * onDetach reach an object instead of null.
     */
    IListener<MainService.UploadProgressEvent> uploadProgressListener = new IListener<MainService.UploadProgressEvent>() {
        @Override
        public void onEvent(MainService.UploadProgressEvent event) { }
        @Override
        public void register() {}
        @Override
        public void unregister() {}
    };

    /**
     * Returns a fragment with no arguments. All of its state is built later by the lifecycle
     * methods.
     */
    public static FitActivityFragment newInstance() {
        FitActivityFragment fragment = new FitActivityFragment();
        return fragment;
    }

    public FitActivityFragment() {
    }

    /**
     * Reloads the grouped list and, when finalize is set and a connection is up, also asks
     * FitActivityHelper to finalize all activities. It can be called from any thread, because
     * every view change is posted to the UI thread. A non-null listener gets onComplete right
     * after that post is queued, so the callback can run before the new adapter is attached.
     */
    private void refreshFiles(boolean finalize, OnProgressListener listener)
    {
        // If another refresh already holds the flag, this call reports failure and returns without
        // touching the list.
        if (!refreshing.compareAndSet(false, true)) {
            if (listener != null)
                listener.onFail();
            return;
        }

        refreshing.set(true);
        Log.d(TAG, "Refreshing file list.");

        final FragmentActivity hostActivity = getActivity();
        // A detached fragment has no activity. The flag is released here because the UI runnable
        // that normally clears it will never be posted.
        if (hostActivity == null) {
            refreshing.set(false);
            if (listener != null)
                listener.onFail();
            return;
        }

        ConnectivityManager cm =
            (ConnectivityManager)hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        // When finalize is false or no connection is up, a non-null listener gets onFail here and
        // still gets onComplete at the end. Callers therefore see onFail followed by onComplete.
        if (finalize && netinfo != null && netinfo.isConnected()) {
            FitActivityHelper.finalizeAllActivities(hostActivity, listener);
        } else if (listener != null) {
                listener.onFail();
        }

        // Headers keep the order in which they are first seen, and the map holds the items for
        // each header.
        final List<String> listDataHeader = new ArrayList<>();
        final HashMap<String, List<RealmActivity.Item>> listDataChild = new HashMap<>();

        final CalendarHelper when = new CalendarHelper();

        // Items whose timestamps map to the same header string share one group, and the group
        // order follows the order of getAll. Example: items A, B, C with headers X, Y, X give
        // headers [X, Y], with X holding [A, C] and Y holding [B].
        for (RealmActivity.Item item : RealmActivity.getAll()) {
            long timestamp = item.timestamp;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(timestamp);
            String header = when.when(cal);
            if (!listDataHeader.contains(header))
                listDataHeader.add(header);
            // Every header added above gets a list here, so the adapter's map lookups by header
            // never return null.
            if (listDataChild.get(header) == null) {
                listDataChild.put(header, new ArrayList<RealmActivity.Item>());
            }
            listDataChild.get(header).add(item);
        }

        // The list view may only be touched on the UI thread. The flag is released inside this
        // runnable, so a second refresh cannot start until the swap is done.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter = new FitActivityAdapter(hostActivity, listDataHeader, listDataChild);
                // The list view is still null when the first refresh runs from onCreate. The
                // adapter stays in mAdapter, and onCreateView attaches it later.
                if (mListView != null) {
                    mListView.setAdapter(mAdapter);
                    if (mAdapter.getGroupCount() > 0) {
                        mListView.expandGroup(0);
                    }
                }
                refreshing.set(false);
                Log.d(TAG, "Refresh complete.");
            }
        });

        if (listener != null)
            listener.onComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First load, before any view exists. There is no finalizing and no listener.
        refreshFiles(false, null);
    }

    /**
     * Runs only after onCreateView has set mSwipeLayout, and only when no manual refresh is
     * already in flight. It refreshes without finalizing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null && mSwipeLayout != null && !manualRefresh) {
            mSwipeLayout.setRefreshing(false);
            manualRefresh = true;
            mSwipeLayout.setRefreshing(true);

            MyApplication.execute(getActivity(), new Runnable() {
                @Override
                public void run() {
                    refreshFiles(false, new OnProgressListener() {
                        @Override
                        public void onComplete() {
                            // The listener is called on the executor thread. Posting to the
                            // spinner view moves the flag reset and the spinner stop onto the UI
                            // thread.
                            mSwipeLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    manualRefresh = false;
                                    mSwipeLayout.setRefreshing(false);
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            Log.d(TAG, "Activity refresh failed.");
                            // Failure reuses the completion path, so the spinner is stopped
                            // whatever the outcome.
                            onComplete();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Refreshing activities.");
        mSwipeLayout.setRefreshing(false);
        manualRefresh = true;
        mSwipeLayout.setRefreshing(true);

        MyApplication.execute(getActivity(), new Runnable() {
            @Override
            public void run() {

                refreshFiles(true, new OnProgressListener() {
                    @Override
                    public void onComplete() {
                        mSwipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                manualRefresh = false;
                                mSwipeLayout.setRefreshing(false);
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        Log.d(TAG, "Activity refresh failed.");
                        onComplete();
                    }
                });
            }
        });
    }

    /**
     * The view can be created after the adapter swap posted from onCreate has already run.
     * Attaching mAdapter here covers that order; when the swap runs second, it attaches the
     * adapter itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fitactivity_list, container, false);

        mListView = view.findViewById(R.id.expandableListView);
        mListView.setAdapter(mAdapter);
        if (mAdapter != null && mAdapter.getGroupCount() > 0)
            mListView.expandGroup(0);
        mListView.setOnChildClickListener(this);

        mSwipeLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);

        return view;
    }

    /**
     * Reuses the toolbar's last child when it is a ConstantScaleTextView, so repeated calls
     * replace the text instead of adding more views. The size is applied only when a new view is
     * created.
     */
    private void toolbar_add_text(Toolbar toolbar, int size, String text) {
        TextView authText;
        View tv = toolbar.getChildAt(toolbar.getChildCount()-1);
        if (tv instanceof ConstantScaleTextView) {
            authText = (TextView) tv;
        } else {
            authText = new ConstantScaleTextView(getContext());
            authText.setTextSize(size);
            toolbar.addView(authText);
        }
        authText.setText(text);
    }

    /**
     * Shows the user name and binds the two account menu items. Each click handler calls this
     * method again once the login state changes, so icon colour and action flip together. It does
     * nothing before the view exists.
     */
    private void refreshLoginMenuButtons() {
        if (getView() == null)
            return;
        final Toolbar toolbar = getView().findViewById(R.id.toolbar);

        // Icon size in pixels. For example, a scale of 2.0 gives 18 × 2.0 = 36 px.
        final int toolbar_size = (int)(toolbar_text_size*Util.getConstScale(getContext()));

        toolbar_add_text(toolbar, toolbar_text_size, XertAuthHelper.getUser());

        // View.post queues the binding on the UI thread, whatever thread this method was called
        // from.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // With a stored user key the icon is coloured and a click logs out. Without one
                // the icon is grey and a click opens the login screen.
                if (XertAuthHelper.getCurrentUserKey() != null) {
                    toolbar.getMenu().findItem(R.id.xert_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try {
                                // An IOException is only printed. The buttons are redrawn anyway,
                                // matching whatever state logout left behind.
                                XertAuthHelper.logout();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            refreshLoginMenuButtons();
                            return true;
                        }
                    }).setIcon(new IconDrawable(getActivity(), XertIcons.mf_xert_logo).color(Util.resolveColor(getActivity(), R.color.xertTeal)).sizePx(toolbar_size));
                } else {
                    toolbar.getMenu().findItem(R.id.xert_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            ((MainActivity)getActivity()).registerResultListener(TAG, new PreferenceManager.OnActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    if (requestCode == 555) {
                                        refreshLoginMenuButtons();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            getActivity().startActivityForResult(intent, 555);
                            return true;
                        }
                    }).setIcon(new IconDrawable(getActivity(), XertIcons.mf_xert_logo).color(Color.GRAY).sizePx(toolbar_size));
                }

                // Same pattern as above, keyed on whether an access token is stored.
                if (StravaAuthHelper.getStoredAccessToken() != null) {
                    toolbar.getMenu().findItem(R.id.strava_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try {
                                StravaAuthHelper.logout(getActivity());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            refreshLoginMenuButtons();
                            return true;
                        }
                    }).setIcon(new IconDrawable(getActivity(), XertIcons.mf_strava_logo).color(Util.resolveColor(getActivity(), R.color.stravaOrange)).sizePx(toolbar_size));
                } else {
                    toolbar.getMenu().findItem(R.id.strava_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The buttons are redrawn after the login attempt whatever its result,
                            // so a failed login leaves the grey icon in place.
                            StravaAuthHelper.login(getActivity(), new ICallback<Boolean>() {
                                @Override
                                public void onResult(Exception ex, Boolean result) {
                                    refreshLoginMenuButtons();
                                }
                            }, true);
                            return true;
                        }
                    }).setIcon(new IconDrawable(getActivity(), XertIcons.mf_strava_logo).color(Color.GRAY).sizePx(toolbar_size));
                }
            }
        });
    }

    /**
     * getView is non-null here because onCreateView has already returned. The menu has to be
     * inflated into the toolbar before refreshLoginMenuButtons looks up its items.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.activity_menu, toolbar.getMenu());

        refreshLoginMenuButtons();

        // Observe Service messages for upload progress
        final TextView progress_text = getView().findViewById(R.id.progress_text);
        final IconTextView progress_cog = getView().findViewById(R.id.progress_cog);
        Iconify.addIcons(progress_cog);
        final LinearLayout progress_layout = getView().findViewById(R.id.progress_layout);

        // Starts from the last known status, so a recreated view shows an upload already in
        // progress.
        setUploadProgress(progress_text, progress_layout, MainService.UploadProgressEvent.getLastMesg());
        // Unregisters the previous listener before replacing it, so an earlier instance is not
        // left registered.
        if (uploadProgressListener != null)
            uploadProgressListener.unregister();
        uploadProgressListener = new UploadProgressEventListener() {
            @Override
            public void onEvent(final MainService.UploadProgressEvent event) {
                // Events can arrive off the UI thread, so the view update is posted to the
                // progress layout.
                progress_layout.post(new Runnable() {
                    @Override
                    public void run() {
                        setUploadProgress(progress_text, progress_layout, event);
                    }
                });
            }
        };
    }

    /**
     * Unregisters and falls back to a no-op listener. Upload callbacks still in flight then call
     * onEvent on that object and do not touch the detached views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        uploadProgressListener.unregister();
        uploadProgressListener = new IListener<MainService.UploadProgressEvent>() {
            @Override
            public void onEvent(MainService.UploadProgressEvent event) { }
            public void register() {}
            public void unregister() {}
        };
    }

    /**
     * Assumes getStatus is non-null. The visibility checks make each change fire once, so the list
     * reloads only on a shown-to-hidden transition. Example: "Finalizing" shows the bar,
     * "Uploading" only changes the text, and "" hides the bar and reloads the list.
     */
    private void setUploadProgress(TextView progress_text, View progress_layout, MainService.UploadProgressEvent event) {
        String message = event.getStatus();
        // The spinner is touched only when no manual refresh owns it. Otherwise that refresh's
        // completion runnable stops it.
        if (message.isEmpty()) {
            if (progress_layout.getVisibility() != View.GONE) {
                progress_text.setText("");
                progress_layout.setVisibility(View.GONE);
                if (!manualRefresh)
                    mSwipeLayout.setRefreshing(false);

                refreshFiles(false, null);
            }
        } else {
            if (progress_layout.getVisibility() != View.VISIBLE) {
                progress_layout.setVisibility(View.VISIBLE);
                if (!manualRefresh)
                    mSwipeLayout.setRefreshing(true);
            }
            progress_text.setText(message);
        }
    }

    /**
     * Opens a dialog for the clicked row with share, summary, upload and delete actions. Rows
     * whose activity exists but is not finalized consume the click and do nothing.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, final int childPosition, long id) {
        final RealmActivity.Item activity = (RealmActivity.Item)mAdapter.getChild(groupPosition, childPosition);
        Log.d(TAG, "Item clicked: " + activity.tag);
        final RealmActivity info = activity.getInfo();
        // A null info still opens the dialog, titled "ERROR" and without a summary.
        if (info != null && !info.finalized())
            return true;

        // The dialog gets its own inflated toolbar and menu, separate from the fragment's toolbar.
        Toolbar toolbar = (Toolbar)LayoutInflater.from(getActivity()).inflate(R.layout.generic_toolbar, null);
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.file_browser_menu, toolbar.getMenu());

        MenuItem share = toolbar.getMenu().findItem(R.id.action_share);
        ShareActionProvider mShareActionProvider = new ShareActionProvider(getActivity());
        MenuItemCompat.setActionProvider(share, mShareActionProvider);
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.view_summary, null);

        if (info != null) {
            toolbar_add_text(toolbar, toolbar_text_size, info.realmGet$name());

            // Sharing is set up only when the output file path is set and the file exists. The
            // FileProvider authority string must match a provider declared by the app, or
            // getUriForFile throws.
            if (info.realmGet$outputFitFilename() != null) {
                File f = new File(info.realmGet$outputFitFilename());
                if (f.exists()) {
                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.velvono.xert", f);
                    if (uri != null) {
                        shareIntent.setType("*/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mShareActionProvider.setShareIntent(shareIntent);
                    }
                }
            }

            // Fills the summary view from the activity's own realm, which is identified by the tag
            // built from its start time.
            FatigueMeasurement.getSummary(FitActivityHelper.createActivityTag(info.realmGet$startTime()), view2);
        } else {
            toolbar_add_text(toolbar, toolbar_text_size, "ERROR");
        }
        share.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_share)
                .color(Color.WHITE).actionBarSize());
        share.setVisible(true);

        // The toolbar and the summary view are stacked in the dialog body, followed by the two
        // upload buttons. The dismiss listener does nothing.
        final Dialog dialog = Util.genericDialog(getActivity(), null, new View[]{toolbar, view2}, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            new Util.GenericButton("Upload to Xert Online", 0xFF1FFF65) {
            @Override
            public void onClick(View v) {
                // Info is read again when the button is clicked instead of reusing the value
                // captured when the dialog opened.
                dismiss();
                final RealmActivity info = activity.getInfo();
                if (info != null) {
                    FitActivityHelper.generateValidFitFile(getActivity(), info, new ICallback<File>() {
                        @Override
                        public void onResult(Exception ex, File result) {
                            // A missing file clears the status, which hides the bar and reloads
                            // the list through setUploadProgress.
                            if (result == null || !result.exists()) {
                                uploadProgressListener.onEvent(new MainService.UploadProgressEvent("", null, 0));
                                return;
                            }
                            uploadProgressListener.onEvent(new MainService.UploadProgressEvent("Uploading", null, 0));
                            XertAuthHelper auth = new XertAuthHelper();
                            auth.uploadFit(info.realmGet$name(), result, getActivity(), new ICallback<Boolean>() {
                                @Override
                                public void onResult(Exception ex, Boolean success) {
                                    // The status is cleared whether or not the upload succeeded.
                                    // The uploaded flag is written only on success.
                                    uploadProgressListener.onEvent(new MainService.UploadProgressEvent("", null, 0));
                                    if (success) {
                                        // The callback supplies a Realm instance, and the write
                                        // has to sit inside a transaction on that instance.
                                        activity.getInfo(new IRealmCallback<RealmActivity>() {
                                            @Override
                                            public void onResult(Realm realm, RealmActivity info) {
                                                realm.beginTransaction();
                                                info.setUploadedXert();
                                                realm.commitTransaction();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                    Log.d(TAG, "Upload button clicked.");
                    uploadProgressListener.onEvent(new MainService.UploadProgressEvent("Finalizing", null, 0));
                }
            }
        }, new Util.GenericButton("Upload to Strava", -308478) {
            @Override
            public void onClick(View v) {
                dismiss();
                final RealmActivity info = activity.getInfo();
                if (info != null) {
                    // Runs login first and continues only on success. The rest then runs on the
                    // background executor: Finalizing, generating the file, Uploading, the upload
                    // itself, clearing the status, and on success marking the activity.
                    StravaAuthHelper.login(getActivity(), new ICallback<Boolean>() {
                        @Override
                        public void onResult(Exception ex, Boolean success) {
                            if (!success)
                                return;
                            MyApplication.execute(getActivity(), new Runnable(){
                                @Override
                                public void run() {
                                Log.d(TAG, "Upload button clicked.");
                                    uploadProgressListener.onEvent(new MainService.UploadProgressEvent("Finalizing", null, 0));
                                    FitActivityHelper.generateValidFitFile(getActivity(), info, new ICallback<File>() {
                                        @Override
                                        public void onResult(Exception ex, File result) {
                                            if (result == null || !result.exists()) {
                                                uploadProgressListener.onEvent(new MainService.UploadProgressEvent("", null, 0));
                                                return;
                                            }

                                            uploadProgressListener.onEvent(new MainService.UploadProgressEvent("Uploading", null, 0));

                                            StravaAuthHelper.uploadFit(result, info.realmGet$name(), getActivity(), new ICallback<Boolean>() {
                                                @Override
                                                public void onResult(Exception ex, Boolean success) {
                                                    uploadProgressListener.onEvent(new MainService.UploadProgressEvent("", null, 0));
                                                    if (success) {
                                                        activity.getInfo(new IRealmCallback<RealmActivity>() {
                                                            @Override
                                                            public void onResult(Realm realm, RealmActivity info) {
                                                                realm.beginTransaction();
                                                                info.setUploadedStrava();
                                                                realm.commitTransaction();
                                                            }
                                                        });
                                                        Log.d(TAG, "Strava upload success.");
                                                        // Reloads the list so the row shows the new upload
                                                        // icon.
                                                        refreshFiles(false, null);
                                                    }
                                                    // Runs after both success and failure, because the
                                                    // upload can change the stored login state.
                                                    refreshLoginMenuButtons();
                                                }
                                            }, true);
                                        }
                                    });
                                }
                            });
                        }
                    }, true);
                }
            }
        });
        // Opens a confirmation dialog. Closing it by either button also closes the activity dialog
        // and reloads the list.
        toolbar.getMenu().findItem(R.id.action_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Dialog delete_dialog = Util.genericDialog(getActivity(), "Delete Activity?", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog.dismiss();
                        refreshFiles(false, null);
                    }
                }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        new Util.GenericButton("Yes", Util.resolveColor(getActivity(), android.R.color.holo_green_light)) {
                            @Override
                            public void onClick(View v) {
                                // Without info there is nothing to delete, so the dialog just
                                // closes.
                                if (info == null) {
                                    dismiss();
                                    return;
                                }
                                try {
                                    // Realm.deleteRealm throws IllegalStateException while any
                                    // instance of that realm is open. In that case a snackbar is
                                    // shown and the dialog stays open, leaving the record and the
                                    // file in place so the user can retry.
                                    Log.d(TAG, "Deleting Realm: " + Realm.deleteRealm(FatigueMeasurement.buildRealmConfig(FitActivityHelper.createActivityTag(info.realmGet$startTime()))));
                                } catch (IllegalStateException e) {
                                    MainActivity.postNotification(v, "Activity busy - can't delete. Try again.", Snackbar.LENGTH_SHORT, Util.resolveColor(v.getContext(), R.color.flatRed));
                                    return;
                                }
                                // The per-activity realm is deleted first, so a busy realm aborts
                                // before the record or the file are touched.
                                activity.getInfo(new IRealmCallback<RealmActivity>() {
                                    @Override
                                    public void onResult(Realm realm, RealmActivity info) {
                                        realm.beginTransaction();
                                        info.deleteFromRealm();
                                        realm.commitTransaction();
                                    }
                                });
                                if (info.realmGet$outputFitFilename() != null) {
                                    File f = new File(info.realmGet$outputFitFilename());
                                    if (f.exists())
                                        f.delete();
                                }
                                dismiss();
                            }
                        },
                        new Util.GenericButton("No", Util.resolveColor(getActivity(), android.R.color.holo_red_light)) {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                delete_dialog.show();
                return true;
            }
        });

        dialog.show();

        return true;
    }

    /**
     * Groups come from the header list in its order, and rows come from the map. The adapter
     * stores the list and map it is given and does not copy them.
     */
    private class FitActivityAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> listDataHeader;
        private HashMap<String, List<RealmActivity.Item>> listDataChild;

        public FitActivityAdapter(Context context, List<String> listDataHeader, HashMap<String, List<RealmActivity.Item>> listChildData) {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Uses the header string as the map key. refreshFiles gives every header a list, so
            // the lookup finds one for any valid group position.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, and hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final RealmActivity.Item activity = (RealmActivity.Item)getChild(groupPosition, childPosition);

            // A recycled row view is reused, and only a new one is inflated.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.fragment_fitactivity_item, null);
            }

            TextView nameText = convertView.findViewById(R.id.name_text);
            final TextView difficultyText = convertView.findViewById(R.id.difficulty_text);
            TextView infoText = convertView.findViewById(R.id.info_text);
            TextView dateText = convertView.findViewById(R.id.date_text);
            TextView uploadText = convertView.findViewById(R.id.upload_text);

            final RealmActivity info = activity.getInfo();
            // The view is returned without rebinding, so a recycled row keeps whatever it last
            // showed.
            if (info == null)
                // If we don't have a valid RealmActivity item yet, just return the convertView as is.
                return convertView;

            nameText.setText(info.realmGet$name());

            // Difficulty is filled in whenever ShiftController calls back. Difficulty text is
            // captured here, so the result goes to this row view while it still shows this item.
            difficultyText.setTag(activity);
            // The callback can fire after the row has been recycled, so the tag check drops
            // results meant for another item. Worked example: total_strain 0.5 gives strain 50;
            // with pp 300 and ftp0 250, vi = 50 × 300 / (250 × 3.6 × 250) ≈ 0.067. A duration of
            // 3,600,000 ms gives swts = 3600.
            ShiftController.request(FitActivityFragment.this.getContext(), new ShiftController.ICallback() {
                @Override
                public void on_available(ShiftController controller) {
                    if (difficultyText.getTag() != activity)
                        return;
                    // Opens the activity's realm and wraps the reads in a transaction, because
                    // RealmWexp.get may write. The realm is closed after the commit.
                    Realm realm = FatigueMeasurement.buildRealm(info.realmGet$activity_tag());
                    realm.beginTransaction();
                    RealmWexp wexp = RealmWexp.get(controller, realm);

                    double swts = RealmMaximalEffortData.get(realm, System.currentTimeMillis()).getDuration()/1000.0;
                    double strain = wexp.realmGet$total_strain()*100;
                    double vi = strain*wexp.realmGet$pp()/(wexp.realmGet$ftp0()*3.6*wexp.realmGet$ftp0());
                    difficultyText.setText(ShiftController.getDifficultyStar(vi, swts));
                    realm.commitTransaction();
                    realm.close();
                }
            });
            // Integer division turns milliseconds into whole seconds before formatting. For
            // example, 5,430,900 ms becomes 5430 s.
            infoText.setText("Activity duration: " + Util.formatTime((double) ((info.realmGet$endTime()-info.realmGet$startTime())/1000L)));
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(info.realmGet$startTime());
            // Date.toString formats the start time in the device's default time zone.
            dateText.setText(start.getTime().toString());

            // Builds Iconify markup, one token per service the activity has been uploaded to. Each
            // token pairs an icon name with a colour written out by Integer.toHexString.
            StringBuilder uploadsText = new StringBuilder("");
            if (info.uploadedXert()) {
                uploadsText.append(" {mf-xert-logo #").append(Integer.toHexString(Util.resolveColor(FitActivityFragment.this.getActivity(), R.color.xertTeal))).append("}");
            }
            if (info.uploadedStrava()) {
                uploadsText.append(" {mf-strava-logo #").append(Integer.toHexString(Util.resolveColor(FitActivityFragment.this.getActivity(), R.color.stravaOrange))).append("}");
            }

            uploadText.setText(uploadsText);

            // Unfinalized rows are highlighted. Finalized rows alternate by position within their
            // group: even positions dark grey, odd positions black.
            if (!info.finalized()) {
                convertView.setBackgroundColor(Util.resolveColor(FitActivityFragment.this.getActivity(), R.color.dullGreen));
            } else if (childPosition % 2 == 0)
                convertView.setBackgroundColor(Color.DKGRAY);
            else
                convertView.setBackgroundColor(Color.BLACK);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for an empty adapter. Otherwise the header at that position must have a
            // list in the map.
            if (this.listDataChild.isEmpty() || this.listDataHeader.isEmpty())
                return 0;
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Recycles the group view and shows the header string in bold.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.fragment_fitactivity_group, null);
            }

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.header_text);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row is selectable, which onChildClick needs in order to fire.
            return true;
        }
    }
}
