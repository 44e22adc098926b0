/*
 * Hosts a set of swipeable camera pages. Page 0 is the add-camera screen, and page p shows the
 * camera at mCameras index p - 1; the list is shared with MainActivity. A page change, whether
 * swiped or set through setCurrentFragmentIndex, updates the action bar and page indicator, tells
 * the host through OnFragmentStateChangeListener whether camera adding should stop, cancels any
 * queued add-camera request and stops the previous feed's playback. "AWS" local broadcasts
 * received between attach and detach are passed on to the visible feed page. presentDailyAlerts
 * uses the "daily_alerts" preferences to run at most one premium alert check per day.
 */
package co.lordaren.butterfleye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FeedsManagerFragment extends Fragment {

    private CustomViewPager mFeedsViewPager;
    private CameraGroupPagerAdapter mPagerAdapter;
    private ArrayList<BFCamera> mCameras; // The origin camera list
    /**
     * Selected page index: 0 is the add-camera page and page p shows mCameras.get(p - 1), so valid
     * values run from 0 to the camera count.
     */
    private int mCurrentFragment;
    /**
     * Feed registered through registerActiveFragment; the next page change stops its playback and
     * clears this reference.
     */
    private FeedFragment mCurrentActiveFeed = null;
    /**
     * Only mInformAddCameraRunnable is ever posted here, so each removeCallbacksAndMessages(null)
     * in this class cancels a pending add-camera request.
     */
    private Handler mHandler = new Handler();
    private OnFragmentStateChangeListener mOnFragmentStateChangeCallBack;
    /**
     * Kept from onAttach so that onDetach can unregister the receiver with the same context.
     */
    private Context mContext;
    private PageIndicatorView mPageIndicatorView;

    // Inform activity to start discovering cameras
    private Runnable mInformAddCameraRunnable = new Runnable() {
        @Override
        public void run() {
            // Six cameras is the cap. With a null list or fewer than six, it hides the warning and
            // asks the host to start discovery, or does nothing if the fragment is detached. With
            // six or more, only the warning is shown.
            if (mCameras == null || mCameras.size() < 6) {
                if (mOnFragmentStateChangeCallBack != null) {
                    hideMaxCameraWarning();
                    mOnFragmentStateChangeCallBack.onStartAddingCamera();
                }
            } else {
                showMaxCameraWarning();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a ClassCastException that names the context.
            mOnFragmentStateChangeCallBack = (OnFragmentStateChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement OnFragmentStateChangeListener");
        }

        // Register broadcast receiver for aws tasks completion
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mAWSReceiver,
                new IntentFilter("AWS"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument is a page index, not a camera index, so initialFragment 3 opens the third
        // camera's page.
        mCurrentFragment = (getArguments() == null)? 0: getArguments().getInt("initialFragment");
        mCameras = ((MainActivity)getActivity()).mCameras;

        // Out-of-range indices are clamped to the last page rather than to page 0. With three
        // cameras, a requested 7 becomes 3, the third camera. An empty or missing list always
        // starts on the add-camera page.
        if (mCameras != null && mCurrentFragment > mCameras.size()) mCurrentFragment = mCameras.size();
        if (mCameras == null || mCameras.size() == 0) mCurrentFragment = 0;

        try {
            Log.v("FeedsManagerFragment", "The view pager starts at " + mCurrentFragment + " \n with current camera: " + (mCurrentFragment > 0 ? mCameras.get(mCurrentFragment - 1).getId() : "Add Camera View"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_camera_feeds, container, false);
        int size = mCameras == null? 0: mCameras.size();
        // Checked again because updateCameraList can replace the list between onCreate and this
        // point. Here an index past the end falls back to page 0 instead of the last page.
        mCurrentFragment = (mCurrentFragment <= size) ? mCurrentFragment : 0;

        mPagerAdapter = new CameraGroupPagerAdapter(getChildFragmentManager(), mCameras);
        mFeedsViewPager = view.findViewById(R.id.feed_content_frame);
        mFeedsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for setCurrentItem calls that change the page. The stored
                // index is updated first so that onPause and onResume see the new page.
                mCurrentFragment = position;

                updateActionBar(position);
                if (mOnFragmentStateChangeCallBack != null)
                    mOnFragmentStateChangeCallBack.onFragmentSelected(position);

                // Drops any add-camera request still waiting out its one-second delay, so it
                // cannot fire late on another page.
                mHandler.removeCallbacksAndMessages(null);
                if (position == 0) {
                    showStartPairingInstruction();
                } else {
                    // Inform  main activity to stop adding camera
                    if (mOnFragmentStateChangeCallBack != null)
                        mOnFragmentStateChangeCallBack.onStopAddingCamera();

                    // If the last page was add camera, stop the animation timer
                    stopAnimationTimer();
                }

                // If there is a recorded feed and the user has selected a new one, stop the playback of current feed
                if (mCurrentActiveFeed != null) {
                    mCurrentActiveFeed.stopAnyPlayback();
                    mCurrentActiveFeed = null;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        mPageIndicatorView = view.findViewById(R.id.pageIndicatorView);
        mPageIndicatorView.setRadius(3);
        mPageIndicatorView.setPadding(6);

        // The adapter must be set before setCurrentFragmentIndex, which reads the adapter's page
        // count.
        mFeedsViewPager.setAdapter(mPagerAdapter);
        setCurrentFragmentIndex(mCurrentFragment);

        // Called directly because opening on the page that is already current does not fire
        // onPageSelected.
        updateActionBar(mCurrentFragment);
        return view;
    }

    /**
     * Replaces this fragment's reference and tells the adapter its data changed. Later
     * page-to-camera lookups in refreshCurrentFragment use the new list.
     */
    public void updateCameraList(ArrayList<BFCamera> cameras) {
        mCameras = cameras;
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the add-camera page puts its pairing instructions back in view.
        if (mCurrentFragment == 0)
            showStartPairingInstruction();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove Runnable to inform activity to search for cameras
        mHandler.removeCallbacksAndMessages(null);
        // Also reports the page on pause, so the host has the current index even when no page
        // change happened.
        if (mOnFragmentStateChangeCallBack != null)
            mOnFragmentStateChangeCallBack.onFragmentSelected(mCurrentFragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, later callbacks become no-ops, including an add-camera run
        // that is still queued.
        mOnFragmentStateChangeCallBack = null;

        // Unregister local broadcast manager
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mAWSReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending add-camera run so it cannot call back after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The add-camera page's Pair tap: starts adding after 1 s unless six cameras are there.
     */
    public void informAddCamera() {
        // Each tap queues a separate run, so repeated taps within the second can each fire; a page
        // change, pause or destroy cancels all of them.
        mHandler.postDelayed(mInformAddCameraRunnable, 1000);
    }

    public void registerActiveFragment(FeedFragment feed) {
        mCurrentActiveFeed = feed;
    }

    public void setCurrentFragmentIndex(int index) {
        // Valid indices run from 0 to count - 1. Any other index is only logged, and the page
        // stays where it is.
        int max = mFeedsViewPager.getAdapter().getCount();
        if (index < max && index >= 0) {
            mFeedsViewPager.setCurrentItem(index);
            mHandler.removeCallbacksAndMessages(null); // Cancel pending callbacks

            // These side effects mirror onPageSelected, because setCurrentItem on the page already
            // shown does not trigger it.
            if (index == 0) {
                showStartPairingInstruction();
            } else if (mOnFragmentStateChangeCallBack != null)
                mOnFragmentStateChangeCallBack.onStopAddingCamera();
        } else
            Log.e("FeedsManagerFragment", "setCurrentFragmentIndex invalid index: " + index + ", max feed index: " + max);
    }

    public int getCurrentFragmentIndex() {
        return mFeedsViewPager.getCurrentItem();
    }

    /**
     * Returns the adapter's registered fragment for the visible page; this can be null, so callers
     * check before use.
     */
    public Fragment getCurrentFragmentInstance() {
        return mPagerAdapter.getRegisteredFragment(mFeedsViewPager.getCurrentItem());
    }

    public void setPagingEnabled(boolean enabled) {
        // Turning paging off also disables the activity's action bar, keeping both in the same
        // state.
        mFeedsViewPager.setPagingEnabled(enabled);
        ((MainActivity)getActivity()).setActionBarEnabled(enabled);
    }

    public void refreshCurrentFragment() {
        // Refreshes only when the feed itself reports shouldRefresh. Any exception along the way,
        // such as a failed cast, is printed and swallowed.
        try {
            FeedFragment fragment = (FeedFragment)getCurrentFragmentInstance();
            if (fragment != null) {
                if (fragment.shouldRefresh()) {
                    // Remember to minus 1 to get the camera index of the current fragment
                    fragment.refreshContent(mCameras.get(mFeedsViewPager.getCurrentItem() - 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshStorageAlert() {
        try {
            FeedFragment fragment = (FeedFragment)getCurrentFragmentInstance();
            if (fragment != null)
                fragment.refreshStorageView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showStartPairingInstruction() {
        // Like the other add-camera helpers below, this acts only while page 0 is current. It
        // reaches that page through the adapter's registration and does nothing if the page is not
        // registered yet.
        if (getCurrentFragmentIndex() == 0) {
            try {
                AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
                if (fragment != null)
                    fragment.showStartPairingInstructions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handleBluetoothDenied() {
        // A Bluetooth denial returns the add-camera page to its opening instructions.
        showStartPairingInstruction();
    }

    public void showPairInstruction() {
        if (getCurrentFragmentIndex() == 0) {
            try {
                AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
                if (fragment != null)
                    fragment.showInstruction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hidePairInstruction() {
        if (getCurrentFragmentIndex() == 0) {
            try {
                AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
                if (fragment != null)
                    fragment.hideInstruction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showMaxCameraWarning() {
        if (getCurrentFragmentIndex() == 0) {
            try {
                AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
                if (fragment != null)
                    fragment.showMaxCameraWarning();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideMaxCameraWarning() {
        if (getCurrentFragmentIndex() == 0) {
            try {
                AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
                if (fragment != null)
                    fragment.hideMaxCameraWarning();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /// PRIVATE HELPER
    private void updateActionBar(int position) {
        // Decided from the visible fragment, not from position. A feed whose isLatestFWVersion is
        // false gets the notification-settings action; other feeds, and any failure here, get the
        // plain settings action. The add-camera page gets a light gray bar titled Add a Camera and
        // hides the page indicator.
        if (position > 0) {
            try {
                FeedFragment fragment = (FeedFragment)getCurrentFragmentInstance();
                if (fragment != null && !fragment.isLatestFWVersion()) {
                    updateActionSettings();
                    mPageIndicatorView.setVisibility(View.VISIBLE);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ((MainActivity)getActivity()).updateActionBar(new ColorDrawable(Color.TRANSPARENT), R.id.action_setting, "");
            mPageIndicatorView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)getActivity()).updateActionBar(new ColorDrawable(Color.LTGRAY), -1, "Add a Camera");
            mPageIndicatorView.setVisibility(View.GONE);
        }
    }

    public void presentDailyAlerts() {
        try {
            FeedFragment fragment = (FeedFragment) getCurrentFragmentInstance();
            if(fragment != null) {
                // Check subscription
                if (!MainActivity.isPremium(((MainActivity)getActivity()).mSubscription))
                    return;

                // The stored value is the end of the day of the last check. Alerts therefore run
                // when nothing is stored (-1) or once the clock has passed that moment. For
                // example, after a save at 23:59:59.999, a check later the same day is skipped and
                // one the next morning runs.
                long dateTime = getDate();
                if(dateTime != -1) {
                    long currSystemDate = new Date().getTime();
                    // On the 15th, the ratings alert takes precedence unless its reminders were
                    // turned off. Otherwise the unknown-faces check runs if its reminders are
                    // still on.
                    if (currSystemDate > dateTime) {
                        // Present the alerts
                        if (isFifteenth() && stopRemindRatingsAlert())
                            fragment.presentRatingsAlert();
                        else if (stopRemindUnknownFacesAlert())
                            fragment.checkUnknownFacesAlert();
                    }

                } else {
                    // Present the alerts
                    if (isFifteenth() && stopRemindRatingsAlert())
                        fragment.presentRatingsAlert();
                    else if(stopRemindUnknownFacesAlert())
                        fragment.checkUnknownFacesAlert();
                }
                // Saved after every premium pass, even when nothing was shown, so only the first
                // pass each day can present anything.
                saveDate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFifteenth() {
        // Uses the device's default calendar and time zone.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return (day == 15);
    }

    public void saveDate() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("date_time", getEndOfDay());
        editor.apply();
    }

    public long getDate() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("date_time", -1);
    }

    /**
     * Returns true while the stop_remind_faces flag is false or unset, so true means the alert may
     * still be shown.
     */
    public boolean stopRemindUnknownFacesAlert() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean("stop_remind_faces", false);
    }

    public boolean stopRemindRatingsAlert() {
        // Same rule for stop_remind_ratings: true means the ratings alert is still allowed.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean("stop_remind_ratings", false);
    }

    /**
     * For example, called at 14:05, it returns that same day's 23:59:59.999 in the default time
     * zone, as milliseconds since the epoch.
     */
    public static long getEndOfDay() {
        Date dateNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateNow);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTimeInMillis();
    }

    // Pass the result to the current fragment instance
    private BroadcastReceiver mAWSReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            // Intents with no extras are ignored, so only broadcasts that carry a result reach the
            // feed.
            if (extra != null && extra.size() > 0)
                handleAWSResults(intent);
        }
    };

    private void handleAWSResults(Intent intent) {
        try {
            // The result goes to whichever page is visible when it arrives. If that page is not a
            // FeedFragment, the cast fails and the result is dropped after the exception is
            // printed.
            FeedFragment fragment = (FeedFragment)getCurrentFragmentInstance();
            if (fragment != null)
                fragment.handleAWSResults(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Within this class it is called only for a feed whose isLatestFWVersion is false.
     */
    public void updateActionSettings() {
        ((MainActivity)getActivity()).updateActionBar(new ColorDrawable(Color.TRANSPARENT), R.id.action_setting_notification, "");
    }

    /**
     * Implemented by the host activity, which onAttach checks. onStartAddingCamera comes from the
     * delayed add-camera run, onStopAddingCamera comes when a camera page is selected, and
     * onFragmentSelected comes on each swiped page change and on pause.
     */
    interface OnFragmentStateChangeListener {
        void onStartAddingCamera();
        void onStopAddingCamera();
        void onFragmentSelected(int index);
    }

    private void stopAnimationTimer() {
        // Called once the pager has left page 0, so the add-camera page is no longer current.
        try {
            // Page 0 is the add-camera page; nothing happens if it is not registered.
            AddCameraFragment fragment = (AddCameraFragment) mPagerAdapter.getRegisteredFragment(0);
            if (fragment != null)
                fragment.stopAnimationTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
