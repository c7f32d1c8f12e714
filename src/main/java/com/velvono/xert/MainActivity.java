/*
 * Runs the player screen. It builds a pager with an activity tab and a workout-graph tab, and
 * covers the screen with a blurred overlay that shows one of five option panels (save/discard,
 * discard confirmation, overwrite, new activity, resume workout). The do* methods take a View so
 * they can act as click handlers, and they switch between these panels. Most of their work runs
 * through the asynchronous MyApplication.request or ShiftController.request callbacks, so it can
 * finish after the overlay is already hidden. Notifications emitted on the application's
 * notificationSubject appear as top snackbars while this activity is between onStart and onStop.
 * Location permission requests first show a PromptActivity explanation, and a lock-button gesture
 * toggles touch locking on the container.
 */
package com.velvono.xert;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.androidadvance.topsnackbar.TSnackbar;
import com.velvono.libxert.ICallback;
import com.velvono.xert.Events.NewPbEvent;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.UI.PromptActivity;
import com.velvono.xert.UI.UI;
import com.velvono.xert.Utils.Database;
import com.velvono.xert.Utils.ObjectRegistry;
import com.velvono.xert.Utils.Permissions;
import com.velvono.xert.Utils.PermissionsActivity;
import com.velvono.xert.Utils.PermissionsResultListener;
import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.SelectedWorkoutFragment;
import com.velvono.xert.web_api_interface.WorkoutSelectionFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvifen.observer.IListener;
import com.calvifen.observer.NewPbEventListener;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements android.widget.AdapterView.OnItemSelectedListener, PermissionsActivity {
	/**
	 * Message and text color carried through the application's notification subject to
	 * setNotification.
	 */
	public static class NotificationItem {
		public String message;
		public int color;
		public NotificationItem(String message, int color, int borderColor) {
			this.message = message;
			this.color = color;
		}
	}
	public static final String TAG = MainActivity.class.getSimpleName();
	public ViewGroup playerDiscardConfirm;
	public ViewGroup playerSaveDiscardOptions;
	public ViewGroup playerOverwriteActivityOptions;
	public ViewGroup playerNewActivityOptions;
	public ViewGroup playerResumeWorkoutOptions;
	public IListener<NewPbEvent> mPbEventListener;
	public TabbedFragmentLollipop tabbedFragment;
	public Bitmap gearBitmap;
	/**
	 * Set by doShowDiscardAndStartNewConfirmation and read and cleared by doConfirmDiscard, which
	 * then starts a new activity instead of finishing.
	 */
	public AtomicBoolean startNewActivityOnDiscard = new AtomicBoolean(false);

	/**
	 * Subscription to the notification subject, created in onStart; it is disposed in onStop and
	 * before each new subscription.
	 */
	public Disposable notificationDisposable;

	/**
	 * Listener from the latest requestPermissions call; onRequestPermissionsResult does nothing
	 * while this is null.
	 */
	public PermissionsResultListener permissionsResultListener = null;

	public BlurView blur;
	public FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onResume() {
		super.onResume();
		// Every resume broadcasts the MainActivityStarted action before logging the screen view.
		Intent i = new Intent();
		i.setAction("MainActivityStarted");
		this.sendBroadcast(i);
		// [START screen_view_hit]
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Player");
        mFirebaseAnalytics.logEvent("view_item", bundle);
        // [END screen_view_hit]
	}

	/**
	 * Matches ignoring case; an empty array gives false. requestPermissions tests this before the
	 * basic-location check, so an array holding both kinds takes the background path with code 1.
	 */
	public final boolean isRequestingBackgroundLocationPermission(String[] permissions) {
		for(int i = 0; i < permissions.length; i++) {
			if(permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) return true;
		}
		return false;
	}

	/**
	 * True if any entry is fine or coarse location; either one is enough.
	 */
	public final boolean isRequestingBasicLocationPermission(String[] permissions) {
		for(int i = 0; i < permissions.length; i++) {
			if(permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)) return true;
			if(permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_COARSE_LOCATION)) return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(permissionsResultListener != null) {
			// Stays false for any request code other than 1 or 2, and the listener is still called
			// with that false.
			boolean isPermissionGranted = false;
			// Code 1 reads the background permission result, code 2 the fine location one; any
			// other code reports false.
			if(requestCode == 1) {
				isPermissionGranted = Permissions.wasPermissionGranted(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, permissions, grantResults);
			} else if(requestCode == 2) {
				isPermissionGranted = Permissions.wasPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults);
			}
			permissionsResultListener.didGetPermissionsResult(permissions, isPermissionGranted);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Codes 1 and 2 are the ones requestPermissions uses to launch PromptActivity. Whatever
		// resultCode the prompt returns, the flow continues into
		// Permissions.requestPermissionsForLocationUpdates.
		if(requestCode == 1 || requestCode == 2) {
			Permissions.requestPermissionsForLocationUpdates(MainActivity.this);
		}
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionsResultListener prl) {
		// Shows an explanation screen instead of asking the system directly. The prompt text goes
		// through the ObjectRegistry under promptText, so it is set before the activity starts. If
		// the array holds no location permission, nothing is launched and the stored listener is
		// not called from here.
		this.permissionsResultListener = prl;
		if(isRequestingBackgroundLocationPermission(permissions)) {
			Intent launchPromptActivityIntent = new Intent(MainActivity.this, PromptActivity.class);
			ObjectRegistry.instance().set("promptText", this.getString(R.string.backgroundLocationPermissionPrompt));
			startActivityForResult(launchPromptActivityIntent, 1);
		}
		else if (isRequestingBasicLocationPermission(permissions)) {
			Intent launchPromptActivityIntent = new Intent(MainActivity.this, PromptActivity.class);
			ObjectRegistry.instance().set("promptText", this.getString(R.string.basicLocationPermissionPrompt));
			startActivityForResult(launchPromptActivityIntent, 2);
		}

	}

	public final void initView() {
		// Relies on mFirebaseAnalytics, which onCreate assigns before calling this method.
		mFirebaseAnalytics.setCurrentScreen(this, MainActivity.class.getSimpleName(), "Player");

		TabbedFragmentLollipop.MyPagerAdapter.Builder builder = new TabbedFragmentLollipop.MyPagerAdapter.Builder();
		builder.addTab(DataFragment.getTab("Activity"));
		// The anonymous getter creates the workout graph fragment only when the adapter asks for
		// it.
		builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("Workout") { @Override public Fragment getInstance() { return WorkoutGraphFragment.newInstance(); }});
		tabbedFragment = TabbedFragmentLollipop.newInstance(this,
				builder,
				true);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.add(R.id.container_view, tabbedFragment);
		t.commit();
	}
	public Bitmap getGearBitmap() {
		// The bitmap is rebuilt whenever it is missing or has been recycled, for example by
		// onDestroy.
		if(gearBitmap == null || gearBitmap.isRecycled()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side. A 400x400 resource becomes 100x100, and in
			// RGB_565 (2 bytes per pixel, no alpha) that is 20,000 bytes.
			options.inSampleSize = 4;
			Bitmap src_bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.gear_med, options);
			Bitmap bmResult = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(),  Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bmResult);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(src_bitmap, 0.0f, 0.0f, paint);
			// The decoded source is freed once it has been drawn into the RGB_565 copy; only the
			// copy is cached.
			src_bitmap.recycle();
			gearBitmap = bmResult;
		}
		return gearBitmap;
	}
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because initView, called at the end of onCreate, uses it.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.activity_main);
		XertLogger.setActivity(this);
		blur = findViewById(R.id.blur);
		// These panels and blur are used by all the do* methods, so activity_main must contain
		// every one of these ids.
		playerDiscardConfirm = findViewById(R.id.player_confirm_layout);
		playerSaveDiscardOptions = findViewById(R.id.player_save_discard_layout);
		playerOverwriteActivityOptions = findViewById(R.id.player_overwrite_activity_layout);
		playerNewActivityOptions = findViewById(R.id.player_new_activity_layout);
		playerResumeWorkoutOptions = findViewById(R.id.player_resume_workout_layout);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The 500 ms transition on the container animates fragments as they are added to or
		// removed from it.
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.setDuration(500);
		container = findViewById(R.id.container_view);
		container.setLayoutTransition(layoutTransition);

		final TextView lockButton = findViewById(R.id.lock);
		// Long press, then drag upwards to toggle the screen lock
		if(lockButton != null)
		lockButton.setOnTouchListener(new View.OnTouchListener() {
			Handler h = new Handler(Looper.getMainLooper());
			Vibrator vb = (Vibrator)MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			int LONG_PRESS_TIMEOUT = 100;
			// Gesture state: 0 idle, 1 pressed and waiting for the 100 ms timer, 2 timer fired, 3
			// dragging, 4 released after the timer fired.
			int state = 0;
			Runnable onLongPress = new Runnable() {
				public void run() {
					// Advances only while still in state 1, so a press released before the 100 ms
					// timer (state back to 0) never counts as a long press.
					if (state == 1) {
						Log.d(TAG, "Gesture complete");
						if(vb != null) {
							vb.vibrate(100);
						}
						state = 2;
					}
				}
			};
			float dragY = 0.0f;
			// Reset on every press; in state 3 pdy always holds the y of the previous move,
			// because the move that entered state 3 already stored it.
			float touchY = -1.0f;
			boolean locked = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				boolean ret = false;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						h.removeCallbacks(onLongPress);
						state = 1;
						h.postDelayed(onLongPress, LONG_PRESS_TIMEOUT);
						touchY = -1.0f;
						dragY = 0.0f;
						break;
					case MotionEvent.ACTION_MOVE:
						float pdy = touchY;
						if(state == 2) {
							state = 3;
						}
						else if(state == 3){
							touchY = event.getY();
							// Sums the vertical steps between moves, and upward movement is
							// negative. With moves at y=500 (entering state 3), 380 and 190, dragY
							// is -120 and then -310, which passes -300 and toggles the lock.
							dragY += touchY - pdy;
							if(dragY < -300.0f) {
								locked = !locked;
								if(locked) {
									lockButton.setText("{fa-lock}");
								} else {
									lockButton.setText("{fa-unlock-alt}");
								}
								Log.d(TAG, "Gesture complete. locked: " + locked);
								setLocked(locked);
								if(vb != null) {
									vb.vibrate(100);
								}
								// Back to idle, so further moves in the same press only update
								// touchY until the next ACTION_DOWN.
								state = 0;
								return true;
							}
						}
						touchY = event.getY();
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// A release after the long press fired leaves state 4, so this up event
						// and its return value still count as part of a gesture.
						if(state > 1) {
							state = 4;
						} else {
							state = 0;
						}
						Log.d(TAG, "Gesture complete; state: " + state);
						break;
				}
				ret = state > 0;
				// Touches are consumed during any gesture stage, and all of them are consumed
				// while locked.
				ret = ret || locked;
				return ret;
			}
		});
		initView();
		mPbEventListener = new NewPbEventListener() {
			@Override
			public void onEvent(NewPbEvent event) {
				// Only acknowledged events play the sound. Each one creates its own MediaPlayer,
				// which releases itself when playback ends.
				if(event.ack()) {
					final MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.woohoo);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { mp.release(); }});
					mediaPlayer.start();
				}
			}
		};
		ShiftController.request(this, new ShiftController.ICallback() { @Override public void on_available(ShiftController sc) {
			WorkoutMeasurement currentWorkout = sc.getFatigueMeasurement().getCurrentWorkout();
			// Offers the resume panel only for a workout that is loaded but not yet started.
			if(!currentWorkout.isEmpty() && !currentWorkout.isStarted()) {
				doShowResumeWorkoutOptions(playerResumeWorkoutOptions);
			}
		}});
		Database.uploadLogs();
	}

	/**
	 * Set in onCreate; setLocked forwards to it, so locking cannot be used before onCreate.
	 */
	public TouchableCoordinatorLayout container;

	public void hideLockButton(boolean b) {
		View view = findViewById(R.id.lock);
		// true hides the button with GONE, so it also gives up its layout space.
		if(view != null) view.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	public void setLocked(boolean b) {
		container.setLocked(b);
	}

	public void replaceCurrentTab(final TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter fragmentGetter) {
			// Does nothing until the pager and a MyPagerAdapter exist. The replacement takes the
			// title of the page now shown, so it appears under the same tab label.
			if(tabbedFragment != null && tabbedFragment.viewPager != null && tabbedFragment.viewPager.getAdapter() != null && tabbedFragment.viewPager.getAdapter() instanceof TabbedFragmentLollipop.MyPagerAdapter) {
				TabbedFragmentLollipop.MyPagerAdapter pagerAdapter = (TabbedFragmentLollipop.MyPagerAdapter)tabbedFragment.viewPager.getAdapter();
				fragmentGetter.setTitle(pagerAdapter.getFragmentGetterTitle(tabbedFragment.viewPager.getCurrentItem()));
				pagerAdapter.replace(fragmentGetter);
			}

	}
	public void replace(final TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter fragmentGetter) {
			if(tabbedFragment != null && tabbedFragment.viewPager != null && tabbedFragment.viewPager.getAdapter() != null && tabbedFragment.viewPager.getAdapter() instanceof TabbedFragmentLollipop.MyPagerAdapter) {
				TabbedFragmentLollipop.MyPagerAdapter pagerAdapter = (TabbedFragmentLollipop.MyPagerAdapter)tabbedFragment.viewPager.getAdapter();
				pagerAdapter.replace(fragmentGetter);
			}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible overlay. Otherwise the tabs may handle it, and only when
		// they report nothing to go back to does it offer save/discard for a detected activity, or
		// stop the service and finish.
		if(blur.getVisibility() == View.VISIBLE) {
			doHideSaveDiscardOptions(playerSaveDiscardOptions);
		} else if(tabbedFragment == null || !tabbedFragment.back()) {
			if (MyApplication.activityIsDetected(getApplicationContext())) {
				doShowSaveDiscardOptions(playerSaveDiscardOptions);
			} else {
				MyApplication.stopMainService(getApplicationContext());
				super.onBackPressed();
				finish();
			}
		}
	}
	public boolean backTab() {
		if(tabbedFragment != null) {
			return tabbedFragment.back();
		}
		return false;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewPager vp = findViewById(R.id.viewpager);
		if (vp != null) {
			// The cast expects the pager to hold a MyPagerAdapter; the refresh re-renders its
			// pages after an in-place configuration change.
			TabbedFragmentLollipop.MyPagerAdapter adapter = (TabbedFragmentLollipop.MyPagerAdapter) vp.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		View decorView = getWindow().getDecorView();
				float radius = 25f;
		// Auto update starts off here; the methods that show a panel turn it on, and hiding the
		// overlay or onStop turns it off again.
		blur.setupWith(decorView.findViewById(android.R.id.content))
				.setBlurRadius(radius)
				.setBlurAlgorithm(new RenderScriptBlur(this))
				.setFrameClearDrawable(decorView.getBackground())
				.setBlurAutoUpdate(false);
		// Drops any earlier subscription so a restart does not deliver each notification twice.
		if(notificationDisposable != null) {
			notificationDisposable.dispose();
			notificationDisposable = null;
		}
		MyApplication.request(getApplicationContext(), new ICallback<MyApplication>() {
			// Items can arrive on any thread, so they are posted to the main looper because
			// setNotification builds views.
			final Handler h = new Handler(Looper.getMainLooper());
			@Override public void onResult(Exception e, final MyApplication ma) {
				notificationDisposable = ma.notificationSubject.subscribe(new Consumer<MainActivity.NotificationItem>() {
					@Override public void accept(final NotificationItem item) throws Throwable {
						h.post(new Runnable() { @Override public void run()
						{
							MainActivity.this.setNotification(item.message, item.color);
						}
						});
					}
				});
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		blur.setBlurAutoUpdate(false);
		if(notificationDisposable != null) {
			notificationDisposable.dispose();
			notificationDisposable = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(gearBitmap != null) {
			// getGearBitmap rebuilds the bitmap if it is called after this recycle.
			gearBitmap.recycle();
		}
		if(mPbEventListener != null) {
			mPbEventListener.unregister();
		}
		// Ending the activity also stops the main service.
		MyApplication.stopMainService(getApplicationContext());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public void goToSettings(View view) {
		Intent goToSettings = new Intent(getBaseContext(), FragmentLauncherActivity.class);
		// Launched through startWithService, so the settings screen opens only after the main
		// service has emitted.
		goToSettings.putExtra(FragmentLauncherActivity.KEY_FRAGMENT, 2);
		goToSettings.putExtra("Source", "Service");
		startWithService(this, view, goToSettings);
	}

	public void showChat(WorkoutMeasurement.Workout chatWorkout) {
		final String chatChannel;
		// Returns without doing anything when there is no workout or no chat channel.
		if(null == chatWorkout) return;
		if(null == (chatChannel = chatWorkout.getChatChannel())) return;

		final String url = "https://chat.trainer.example/channel/" + chatChannel;
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Tagging the intent with this package lets the browser reuse one window for links from
		// this app.
		i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void setUpChatForWorkout(final WorkoutMeasurement.Workout chatWorkout) {
		View chatBttn = tabbedFragment.getView().findViewById(R.id.chatButton);
		// The button appears only for a workout that has a channel and has started but not ended.
		// The tab fragment's view must exist and contain chatButton, and chatWorkout must not be
		// null.
		final boolean useChat = chatWorkout.hasChatChannel() && chatWorkout.hasStartTime() && !chatWorkout.hasEnded();
		chatBttn.setVisibility(useChat ? View.VISIBLE : View.GONE);
		if(useChat) UI.onClick(chatBttn, new Runnable() { public void run() { showChat(chatWorkout); }});
	}


	public static void startWithService(final Activity activity, final View view, final Intent intent) {
		MyApplication.request(activity.getApplicationContext(), new ICallback<MyApplication>() {
			@Override
			public void onResult(Exception e, MyApplication ma) {
				// take(1) launches the intent only for the first MainService emitted. With a null
				// view the service still starts but the intent is never launched.
				ma.mainService.take(1)
						.subscribe(new Consumer<MainService>() {
							@Override
							public void accept(MainService mainService) throws Throwable {
								if (view != null)
									view.post(new Runnable() {
										@Override
										public void run() {
											activity.startActivity(intent);
										}
									});
							}
						});
				MyApplication.startMainService(activity.getApplicationContext());
			}
		});
	}

	public void doShowSaveDiscardOptions(View view) {
		// Hides the other four panels. If the overlay is hidden, the blur fades in under a fully
		// opaque panel; if it is already up, only the panel fades in, since
		// doShowDiscardConfirmation may have faded it to 0.
		playerDiscardConfirm.setVisibility(View.INVISIBLE);
		playerOverwriteActivityOptions.setVisibility(View.INVISIBLE);
		playerNewActivityOptions.setVisibility(View.INVISIBLE);
		playerResumeWorkoutOptions.setVisibility(View.INVISIBLE);
		playerSaveDiscardOptions.setVisibility(View.VISIBLE);
		if(blur.getVisibility() == View.INVISIBLE) {
			playerSaveDiscardOptions.setAlpha(1.0f);
			blur.setAlpha(0.0f);
			blur.setBlurAutoUpdate(true);
			blur.setVisibility(View.VISIBLE);
			blur.animate().alpha(1.0f);
		} else {
			playerSaveDiscardOptions.animate().alpha(1.0f);
		}
	}

	public void doShowResumeWorkoutOptions(View view) {
		// Same pattern as doShowSaveDiscardOptions, for the resume-workout panel.
		playerDiscardConfirm.setVisibility(View.INVISIBLE);
		playerOverwriteActivityOptions.setVisibility(View.INVISIBLE);
		playerNewActivityOptions.setVisibility(View.INVISIBLE);
		playerSaveDiscardOptions.setVisibility(View.INVISIBLE);
		playerResumeWorkoutOptions.setVisibility(View.VISIBLE);
		if(blur.getVisibility() == View.INVISIBLE) {
			playerResumeWorkoutOptions.setAlpha(1.0f);
			blur.setBlurAutoUpdate(true);
			blur.setAlpha(0.0f);
			blur.setVisibility(View.VISIBLE);
			blur.animate().alpha(1.0f);
		} else {
			playerResumeWorkoutOptions.animate().alpha(1.0f);
		}
	}

	public void doShowDiscardConfirmation(View view) {
		// The panels swap only after the fade-out ends, and the confirmation then fades up to full
		// alpha.
		playerSaveDiscardOptions.animate().alpha(0.0f).withEndAction(new Runnable(){ @Override public void run() {
			playerSaveDiscardOptions.setVisibility(View.INVISIBLE);
			playerDiscardConfirm.setVisibility(View.VISIBLE);
			playerDiscardConfirm.animate().alpha(1.0f);
		}});
	}
	public void doShowDiscardAndStartNewConfirmation(View view) {
		// Set before the confirmation is shown, so confirming starts a new activity instead of
		// finishing.
		startNewActivityOnDiscard.set(true);
		doShowDiscardConfirmation(view);
		playerOverwriteActivityOptions.animate().alpha(0.0f).withEndAction(new Runnable(){ @Override public void run() {
			playerOverwriteActivityOptions.setVisibility(View.INVISIBLE);
		}});
	}

	public void doHideSaveDiscardOptions(View view) {
		// Panels hide at once, but the blur stays VISIBLE until its fade ends. A show method
		// called during that fade takes its already-visible branch and only animates the panel.
		blur.animate().alpha(0.0f).withEndAction(new Runnable() { @Override public void run()
		{
			blur.setVisibility(View.INVISIBLE);
			blur.setBlurAutoUpdate(false);
		}});
		playerDiscardConfirm.setVisibility(View.INVISIBLE);
		playerSaveDiscardOptions.setVisibility(View.INVISIBLE);
		playerNewActivityOptions.setVisibility(View.INVISIBLE);
		playerResumeWorkoutOptions.setVisibility(View.INVISIBLE);
		playerOverwriteActivityOptions.setVisibility(View.INVISIBLE);
	}

	public void doConfirmDiscard(View view) {
		doHideSaveDiscardOptions(view);
		// Deletion runs in the async callback, while the flag check below runs right away.
		// getAndSet clears the flag so a later discard finishes normally.
		MyApplication.request(getBaseContext(), new ICallback<MyApplication>() { @Override public void onResult(Exception e, MyApplication ma) {
			ma.deleteActivity();
		}});
		if(startNewActivityOnDiscard.getAndSet(false)) {
			doStartNewActivity(view);
		} else {
			MyApplication.stopMainService(getApplicationContext());
			finish();
		}
	}
	public void doCancelDiscard(View view) {
		// Cancelling is handled the same as resuming: hide the overlay and step the tabs back.
		doResume(view);
	}
	public void doResume(View view) {
		doHideSaveDiscardOptions(view);
		backTab();
	}

	public void doSave(View view) {
		doHideSaveDiscardOptions(view);
		// The activity is finalized before the service stops and the activity finishes.
		Receiver.finalizeWithProgressBar(this);
		MyApplication.stopMainService(getApplicationContext());
		finish();
	}

	public void doStartNewWorkout(View view) {
		doHideSaveDiscardOptions(view);
		showWorkoutSelectionTabs(true);
	}

	public void doStartNewWorkoutNewActivity(View view) {
		doStartNewActivity(view);
		showWorkoutSelectionTabs(true);
	}


	/**
	 * Starts at the primary type; the spinner updates it, and the methods that continue or start
	 * an activity pass it to Receiver.updateActivityType.
	 */
	public String selectedActivityType = Receiver.getPrimaryActivityType();
	@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedActivityType = (String)parent.getItemAtPosition(position);
	}
	@Override public void onNothingSelected(AdapterView<?> parent) { }

	public final void initSpinner(Spinner spinner) {
		if(spinner == null) return;
		ArrayAdapter<String> spinnerArrayAdapter = null;
		// The adapter is created only the first time; later calls reuse the existing one.
		if(spinner.getAdapter() == null) {
			spinnerArrayAdapter = Receiver.getActivityTypeSelectionArrayAdapter(getApplicationContext(), R.layout.spinner_item, R.id.text1);
			spinner.setAdapter(spinnerArrayAdapter);
		} else {
			spinnerArrayAdapter = (ArrayAdapter<String>) spinner.getAdapter();
		}
		spinner.setSelection(0);
		String primaryActivityType = Receiver.getPrimaryActivityType();
		// Reset to the primary type, so a spinner choice that was never confirmed is dropped.
		selectedActivityType = Receiver.getPrimaryActivityType();
		if(null != primaryActivityType) {
			// Selects the entry equal to the primary type and stays at 0 if there is none. For
			// [Ride, Run, Walk] with primary Run, selection becomes 1.
			for (int i = 0; i < spinnerArrayAdapter.getCount(); i++) {
				String item = spinnerArrayAdapter.getItem(i);
				if (null != item && item.equals(primaryActivityType)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		// The listener is attached after the initial selection is set.
		spinner.setOnItemSelectedListener(this);
	}

	public void doShowNewActivityOptions(View view) {
		playerDiscardConfirm.setVisibility(View.INVISIBLE);
		playerSaveDiscardOptions.setVisibility(View.INVISIBLE);
		playerOverwriteActivityOptions.setVisibility(View.INVISIBLE);
		playerNewActivityOptions.setVisibility(View.INVISIBLE);
		playerResumeWorkoutOptions.setVisibility(View.INVISIBLE);
		// With a started activity the spinner and panel come from the save/discard panel;
		// otherwise from the new-activity panel.
		View v = MyApplication.isFitActivityStarted(getBaseContext()) ? playerSaveDiscardOptions : playerNewActivityOptions;
		Spinner spinner = v.findViewById(R.id.activity_type_spinner);
		initSpinner(spinner);
		v.setVisibility(View.VISIBLE);
		if(blur.getVisibility() == View.INVISIBLE) {
			v.setAlpha(1.0f);
			blur.setBlurAutoUpdate(true);
			blur.setAlpha(0.0f);
			blur.setVisibility(View.VISIBLE);
			blur.animate().alpha(1.0f);
		} else {
			v.animate().alpha(1.0f);
		}
	}

	public void doContinueCurrentActivity(View view) {
		// The type is stored before the async callback reads it back as the primary type.
		Receiver.updateActivityType(selectedActivityType);
		MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
			@Override public void onResult(Exception e, MyApplication myApplication) {
				myApplication.newSession(Receiver.getPrimaryActivityType());
			}
		});
		doHideSaveDiscardOptions(view);
	}
	public void doStartNewActivity(View view) {
		Receiver.updateActivityType(selectedActivityType);
		MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
			@Override public void onResult(Exception e, MyApplication myApplication) {
				myApplication.startActivity(Receiver.getPrimaryActivityType(), MainActivity.this);
			}
		});
		doHideSaveDiscardOptions(view);
	}
	/**
	 * Finalizing starts right away, before the async callback starts the new activity.
	 */
	public void doSaveAndStartNew(View view) {
		Receiver.updateActivityType(selectedActivityType);
		Receiver.finalizeWithProgressBar(view.getContext());
		MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
			@Override public void onResult(Exception e, MyApplication myApplication) {
				myApplication.startActivity(Receiver.getPrimaryActivityType(), MainActivity.this);
			}
		});
		doHideSaveDiscardOptions(view);
	}

	public void doDiscardAndStartNew(View view) {
		Receiver.updateActivityType(selectedActivityType);
		MyApplication.request(view.getContext(), new ICallback<MyApplication>() {
			@Override public void onResult(Exception e, MyApplication myApplication) {
				// Delete, notify and start run in this order inside one callback.
				myApplication.deleteActivity();
				postNotification(myApplication, "Session cleared.", Util.resolveColor(myApplication, R.color.flatYellow));
				myApplication.startActivity(Receiver.getPrimaryActivityType(), MainActivity.this);
			}
		});
		doHideSaveDiscardOptions(view);
	}

	public void doResumeWorkout(View view) {
		doHideSaveDiscardOptions(view);
		ShiftController.request(this, new ShiftController.ICallback() { @Override public void on_available(ShiftController sc) {
			WorkoutMeasurement workoutMeasurement = sc.getFatigueMeasurement().getCurrentWorkout();
			// Checks again because the workout may have changed between showing the panel and this
			// click.
			if(!workoutMeasurement.isEmpty() && !workoutMeasurement.isStarted()) {
				workoutMeasurement.start();
			}
		}});
	}

	public void showWorkoutSelectionTabs(boolean keepReopenableTab) {
		// The nested tabbed fragment is built only when the pager asks for the replacement page.
		replaceCurrentTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter() {
			@Override public Fragment getInstance() {
				TabbedFragmentLollipop.MyPagerAdapter.Builder builder = new TabbedFragmentLollipop.MyPagerAdapter.Builder();
				// One instance is shared, so a workout picked under All shows up in this Selected
				// tab.
				final SelectedWorkoutFragment selectedWorkoutFragment = SelectedWorkoutFragment.newInstance();
				builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("Selected") { @Override public Fragment getInstance() {
					return selectedWorkoutFragment;
				}});
				// A one-element array, because the listener below must capture a final variable
				// yet needs the fragment that is created after it.
				TabbedFragmentLollipop[] fragWrapper = new TabbedFragmentLollipop[] { null };
				// The All tab is added in a callback, so it may be added after the builder has
				// been handed to newInstance.
				ShiftController.request(MainActivity.this, new ShiftController.ICallback() { @Override public void on_available(ShiftController sc) {
					builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("All") { @Override public Fragment getInstance() {
						WorkoutSelectionFragment workoutSelectionFragment = WorkoutSelectionFragment.newInstance("All");
						workoutSelectionFragment.setOnWorkoutSelectedListener(new ICallback<WorkoutMeasurement.Workout>() {
							@Override
							public void onResult(Exception e, WorkoutMeasurement.Workout workout) {
								// Selections are ignored until the nested fragment is stored. A
								// selection then sets the workout and switches to the first tab.
								if(fragWrapper[0] != null) {
									selectedWorkoutFragment.setSelectedWorkout(workout);
									fragWrapper[0].selectFirstTab();
								}
							}
						});
						return workoutSelectionFragment;
					}});
				}});
				TabbedFragmentLollipop tabbedFragmentLollipop = TabbedFragmentLollipop.newInstance(MainActivity.this, builder, false);
				fragWrapper[0] = tabbedFragmentLollipop;
				return tabbedFragmentLollipop;
			}
		});
	}

	public void setNotification(String msg, int color) {
		// Nothing is shown until the tab fragment and its pager container exist.
		if(tabbedFragment != null && tabbedFragment.pager_container_view != null) {
			SpannableStringBuilder snackbarText = new SpannableStringBuilder(msg);
			// Colors the whole message; the OK action only dismisses the snackbar.
			snackbarText.setSpan(new ForegroundColorSpan(color), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			final TSnackbar snackbar = TSnackbar.make(tabbedFragment.pager_container_view, snackbarText, TSnackbar.LENGTH_LONG);
			snackbar.setAction("OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snackbar.dismiss();
				}
			});
			snackbar.show();
		}
	}

	public static void postNotification(Context context, String msg) {
		// Defaults the color to white.
		postNotification(context, msg, Color.WHITE);
	}
	public static void postNotification(Context context, final String msg, final int borderColor) {
		MyApplication.request(context, new ICallback<MyApplication>() { @Override public void onResult(Exception e, MyApplication ma) {
			// Only queues the item. A MainActivity subscribed in onStart shows it on its main
			// thread.
			ma.notificationSubject.onNext(new NotificationItem(msg, borderColor, Color.BLACK));
		}});
	}
	public static void postNotification(View view, String msg, final int textColor, final int backColor) {
		Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			snackbar.getView().setBackgroundTintMode(PorterDuff.Mode.LIGHTEN);
		snackbar.getView().setBackgroundColor(backColor);
		snackbar.setActionTextColor(textColor);
		snackbar.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so an empty menu is shown.
		return true;
	}
}
