/*
 * Shows the add-camera screen and passes its two taps, start pairing and tutorial, to the hosting
 * activity, which must implement the nested interface. Starting pairing hides the pairing overlay
 * and begins a repeating fade animation of three signal-bar images. A Timer drives that animation,
 * and each tick is posted to the main thread. Public show and hide methods let the activity toggle
 * the pairing overlay, the instruction panel and the max-camera warning, and stopAnimationTimer
 * ends the animation loop.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AddCameraFragment extends Fragment {
    /**
     * Callbacks the host activity supplies; onAttach casts the context to this type and throws if
     * the cast fails.
     */
    interface AddCameraFragmentInterface {
        void onStartPairingTapped();
        void onTutorialTapped();
    }

    private View mRootView;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks are re-posted
     * through it because views must be touched on the UI thread, not the timer's thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only while an animation loop runs; stopAnimationTimer cancels it and sets it back
     * to null.
     */
    private Timer mTimer;
    AddCameraFragmentInterface addCameraFragmentInterface;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AddCameraFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_camera, container, false);

        TextView startPairingView = mRootView.findViewById(R.id.start_pairing);
        TextView tutorialView = mRootView.findViewById(R.id.tutorial);

        startPairingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored when no host interface is set; otherwise pairing is reported,
                // the overlay hides and the animation loop restarts.
                if (addCameraFragmentInterface != null) {
                    addCameraFragmentInterface.onStartPairingTapped();
                    hideStartPairingInstructions();
                    startAnimationTimer();
                }
            }
        });

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addCameraFragmentInterface != null) {
                    addCameraFragmentInterface.onTutorialTapped();
                }
            }
        });

        // The instruction panel starts hidden; mRootView is already assigned here, so the null
        // guard in hideInstruction passes.
        hideInstruction();
        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface gets a ClassCastException naming its
            // context.
            addCameraFragmentInterface = (AddCameraFragmentInterface) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement AddCameraFragmentInterface");
        }
    }

    public void showStartPairingInstructions() {
        FrameLayout layout = mRootView.findViewById(R.id.pairing_screen);
        layout.setVisibility(View.VISIBLE);
    }

    public void hideStartPairingInstructions() {
        FrameLayout layout = mRootView.findViewById(R.id.pairing_screen);
        layout.setVisibility(View.GONE);
    }

    private void animateBluetooth() {
        // Does nothing until onCreateView has set the root view.
        if (mRootView == null)
            return;

        ImageView wifi_100 = mRootView.findViewById(R.id.wifi_100);
        ImageView wifi_70 = mRootView.findViewById(R.id.wifi_70);
        ImageView wifi_40 = mRootView.findViewById(R.id.wifi_40);

        // The bars fade in one after another: with 500 ms fades, the 40 bar runs 500–1000 ms, the
        // 70 bar 1000–1500 ms and the 100 bar 1500–2000 ms, which fills the 2000 ms timer period.
        animateImageView(wifi_40, 500);
        animateImageView(wifi_70, 1000);
        animateImageView(wifi_100, 1500);
    }

    private void animateImageView(ImageView imageView, int offset) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setStartOffset(offset);
        // Keeps the image at full opacity after its fade, so earlier bars stay lit while later
        // ones fade in.
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("AddCameraFragment", "fragment on resume");
    }

    public void showInstruction() {
        if (mRootView == null)
            return;
        RelativeLayout layout = mRootView.findViewById(R.id.pair_camera_instruction);
        layout.setVisibility(View.VISIBLE);
    }

    public void hideInstruction() {
        if (mRootView == null)
            return;
        RelativeLayout layout = mRootView.findViewById(R.id.pair_camera_instruction);
        layout.setVisibility(View.GONE);
    }

    public void showMaxCameraWarning() {
        if (mRootView == null)
            return;
        RelativeLayout layout = mRootView.findViewById(R.id.add_camera_max_layout);
        layout.setVisibility(View.VISIBLE);
    }

    public void hideMaxCameraWarning() {
        if (mRootView == null)
            return;

        RelativeLayout layout = mRootView.findViewById(R.id.add_camera_max_layout);
        layout.setVisibility(View.GONE);
    }

    public void stopAnimationTimer() {
        // Does nothing when no loop is running, so it can be called repeatedly.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startAnimationTimer() {
        try {
            // Cancelling first keeps a single timer, so repeated pairing taps do not stack
            // animation loops.
            stopAnimationTimer();
            mTimer = new Timer();
            // The first tick fires at once, then every 2000 ms on the timer's own background
            // thread.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            animateBluetooth();
                        }
                    });
                }
            }, 0, 2000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
