/*
 * Shows a swipeable onboarding carousel that ends in an add-camera page, and tells the hosting
 * activity when camera pairing should start or stop. The five intro screens and the add-camera
 * screen are inflated by a background task into a map keyed by page position, and the carousel
 * reads its pages from that map once set up. The carousel first exposes five pages; the
 * start-pairing button on the fifth raises the count so the add-camera page (key 5) can be
 * reached. On that page, a repeating timer replays a fade-in animation and a delayed runnable asks
 * the host to start adding a camera unless six or more exist. Leaving the page, pausing or
 * destroying the fragment stops both.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class OnboardFragment extends Fragment {

    /**
     * Implemented by the host activity. Start is called when the add-camera page is ready and the
     * camera limit is not reached; stop is called when that page is left or the fragment pauses on
     * it.
     */
    interface OnPairCameraListener {
        void onOnboardStartAddingCamera();
        void onOnboardStopAddingCamera();
    }

    // id of the current page displayed by the carousel
    private int mCurrentPage = 0;

    // container for the onboarding screens
    private HashMap<Integer, View> onBoardingScreens = new HashMap<>();

    private TextView mStartPairing;
    private FrameLayout mStartPairingFrame;

    private CarouselView mCarouselView;
    private View mRootView;

    /**
     * Non-null only while the add-camera animation repeats. A cancelled Timer cannot be
     * rescheduled, so a new one replaces it each time.
     */
    private Timer mTimer;
    /**
     * Created with the fragment on the main thread, so runnables posted from the timer thread run
     * on the UI thread. removeCallbacksAndMessages(null) clears both the pending start request and
     * any queued animation.
     */
    private Handler mHandler = new Handler();

    private OnPairCameraListener mOnFragmentStateChangeCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnPairCameraListener; otherwise attaching fails with a
            // ClassCastException.
            mOnFragmentStateChangeCallBack = (OnPairCameraListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_onboard, container, false);

        mStartPairingFrame = mRootView.findViewById(R.id.start_pairing_frame);
        mStartPairingFrame.setVisibility(View.GONE);

        // add functionality for start pairing button
        mStartPairing = mRootView.findViewById(R.id.start_pairing);
        mStartPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grows the carousel from five to six pages so the add-camera screen stored at key
                // 5 becomes reachable, then navigates to the end.
                mCarouselView.setPageCount(6); // reveal the add camera page
                mCarouselView.setCurrentItem(6);
            }
        });

        // update the action bar to make it transparent
        ((MainActivity) getActivity()).updateActionBar(new ColorDrawable(Color.TRANSPARENT), Color.WHITE, "");

        // Stays null until the background task finishes and setupCarousel runs;
        // handleBluetoothDenied checks for this.
        mCarouselView = null;

        // The loading mask stays visible until this task's onPostExecute hides it.
        new LoadOnboardingScreensTask().execute();

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the add-camera page replays the animation after 500 ms and repeats the
        // start request after 1000 ms, since onPause removed both.
        if (mCurrentPage == 5) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateBluetooth();
                }
            }, 500);
            mHandler.postDelayed(mInformAddCameraRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        // Stopping the camera search matters only when the fragment pauses on the add-camera page.
        if (mCurrentPage == 5 && mOnFragmentStateChangeCallBack != null) {
            mOnFragmentStateChangeCallBack.onOnboardStopAddingCamera();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the delayed start runnable and page changes no longer call a detached host.
        mOnFragmentStateChangeCallBack = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the repeating animation and any pending runnable so that neither one touches
        // views after destruction.
        stopAnimationTimer();
        mHandler.removeCallbacksAndMessages(null);
    }


    private class LoadOnboardingScreensTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Views are inflated without a parent and cached by page position 0–5. If no inflater
            // is available, the map stays empty and the carousel shows no content.
            LayoutInflater inflater = getLayoutInflater();

            if (inflater == null) return null;

            View onBoard;

            onBoard = inflater.inflate(R.layout.fragment_onboard_1, null);
            onBoardingScreens.put(0, onBoard);

            onBoard = inflater.inflate(R.layout.fragment_onboard_2, null);
            onBoardingScreens.put(1, onBoard);

            onBoard = inflater.inflate(R.layout.fragment_onboard_3, null);
            onBoardingScreens.put(2, onBoard);

            onBoard = inflater.inflate(R.layout.fragment_onboard_4, null);
            onBoardingScreens.put(3, onBoard);

            onBoard = inflater.inflate(R.layout.fragment_onboard_5, null);
            onBoardingScreens.put(4, onBoard);

            onBoard = inflater.inflate(R.layout.fragment_add_camera, null);

            FrameLayout pairingScreen = onBoard.findViewById(R.id.pairing_screen);
            // The pairing screen inside the add-camera layout starts hidden.
            pairingScreen.setVisibility(View.GONE);
            onBoardingScreens.put(5, onBoard);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after inflation, so the carousel is built only once all pages
            // are cached.
            setupCarousel();

            RelativeLayout mLoadingMask = mRootView.findViewById(R.id.loading_mask);
            mLoadingMask.setVisibility(View.GONE);
        }
    }

    private void setupCarousel() {
        mCarouselView = mRootView.findViewById(R.id.carouselView);

        // setup adapter
        mCarouselView.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                // Returns the cached view, or null for a position that was not loaded.
                View o = onBoardingScreens.get(position);
                if (o != null) return o;
                return null;
            }
        });

        // add listener to change view
        mCarouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // show start pairing textview only on 5th onboarding screen
                if (position == 4) {
                    mStartPairingFrame.setVisibility(View.VISIBLE);
                } else {
                    mStartPairingFrame.setVisibility(View.GONE);
                }

                // mCurrentPage tracks the selected page so onResume and onPause know whether the
                // add-camera page is showing.
                mCurrentPage = mCarouselView.getCurrentItem();

                // On the add-camera page, the animation starts at once and the host is asked to
                // start adding after one second. Any other page tells the host to stop and cancels
                // both.
                if (position == 5) {
                    startAnimationTimer();
                    mHandler.postDelayed(mInformAddCameraRunnable, 1000);
                } else {
                    // inform the listener to stop adding cameras
                    if (mOnFragmentStateChangeCallBack != null) {
                        mOnFragmentStateChangeCallBack.onOnboardStopAddingCamera();
                    }
                    mHandler.removeCallbacksAndMessages(null);
                    stopAnimationTimer();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mCarouselView.setVisibility(View.VISIBLE);
        // Only the five intro pages are exposed at first. Automatic paging is paused and stopped
        // so the user swipes manually.
        mCarouselView.setPageCount(5);
        mCarouselView.pauseCarousel();
        mCarouselView.stopCarousel();
    }

    private void hideMaxCameraWarning() {
        RelativeLayout rl = mRootView.findViewById(R.id.add_camera_max_layout);
        rl.setVisibility(View.GONE);
    }

    private void showMaxCameraWarning() {
        RelativeLayout rl = mRootView.findViewById(R.id.add_camera_max_layout);
        rl.setVisibility(View.VISIBLE);
    }

    private Runnable mInformAddCameraRunnable =  new Runnable() {
        @Override
        public void run() {

            // no more than 6 cameras can be added
            if(((MainActivity) getActivity()).getNumOfCameras() >= 6) {
                showMaxCameraWarning();
                return;
            }

            if(mOnFragmentStateChangeCallBack != null) {
                // hide warning message
                hideMaxCameraWarning();

                mOnFragmentStateChangeCallBack.onOnboardStartAddingCamera();
            }
        }
    };

    public void showInstruction() {
        if (mRootView == null) return;
        RelativeLayout instructionLayout = mRootView.findViewById(R.id.pair_camera_instruction);
        instructionLayout.setVisibility(View.VISIBLE);
    }

    public void handleBluetoothDenied() {
        // Shrinks the carousel back to the five intro pages so the add-camera screen is no longer
        // reachable.
        if(mCarouselView != null) {
            mCarouselView.setPageCount(5);
            mCarouselView.setCurrentItem(5);
        }
    }

    public void hideInstruction() {
        if (mRootView == null) return;
        RelativeLayout instructionLayout = mRootView.findViewById(R.id.pair_camera_instruction);
        instructionLayout.setVisibility(View.GONE);
    }

    private void animateBluetooth() {
        // fade three wifi images in succession
        ImageView wifi_100 = mRootView.findViewById(R.id.wifi_100);
        ImageView wifi_70 = mRootView.findViewById(R.id.wifi_70);
        ImageView wifi_40 = mRootView.findViewById(R.id.wifi_40);

        // Staggered fades: each image fades in over 500 ms, starting at 500, 1000 and 1500 ms, so
        // the sequence ends at 2000 ms, which is the timer period in startAnimationTimer.
        animateImageView(wifi_40, 500);
        animateImageView(wifi_70, 1000);
        animateImageView(wifi_100, 1500);
    }

    private void animateImageView(ImageView v, int startOffset) {

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);

        fadeIn.setStartOffset(startOffset);
        // Fill-after keeps each image visible after its fade until the next run restarts it from
        // transparent.
        fadeIn.setFillAfter(true);
        v.startAnimation(fadeIn);
    }


    public void stopAnimationTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startAnimationTimer() {
        try {
            // Cancels any earlier timer first so that only one animation loop runs.
            stopAnimationTimer();

            TimerTask cameraAnimation = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            animateBluetooth();
                        }
                    });
                }
            };

            mTimer = new Timer();
            // The first run is immediate (delay 0), then one follows every 2000 ms. The task only
            // posts to mHandler, because views must be touched on the UI thread.
            mTimer.scheduleAtFixedRate(cameraAnimation, 0, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
