/*
 * Runs one camera's page inside a parent pager fragment: a live HLS view played through ExoPlayer
 * onto a TextureView, an event timeline fed by the stream manager service, and push-to-talk audio
 * published over RTMP. Network work goes out through mStreamManager once
 * bindToStreamManagerService has registered this fragment for the camera id, and answers come back
 * through the callback interfaces, which update mFeedEventItems, mCamera and the views. Event
 * fetches set mGetFeedRequestSent before each getFeedEvents call and onFeedEventReceived clears
 * it, so a new fetch is not sent while one is pending. Whenever the stream URL, online state or
 * filters change, mCamera is written back into mainActivity.mCameras at the parent's current index
 * minus one. Two Handlers carry delayed retries and UI timers, and onDestroy empties both.
 */
package co.lordaren.butterfleye;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the service callbacks it implements the RTMP, record and encode listeners of the audio
 * publisher, the adapter's row interface and the ExoPlayer listener; many of those methods are
 * left empty and only the ones with bodies affect the page.
 */
public class FeedFragment extends Fragment implements BFStreamServiceCallback, RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener,
        BFFacialRecognitionServiceCallback, FeedEventArrayAdapter.FeedEventInterface, Player.EventListener {

    /**
     * The trailing asterisks give this fragment's player logs a tag that is easy to filter for.
     */
    private static final String TAG = FeedFragment.class.getSimpleName() + "**";
    private MainActivity mainActivity;
    private Context mContext;
    private BFCamera mCamera;
    private BFStreamManagerService mStreamManager;

    /**
     * Null means no live session exists; stopMainFeed, shouldRefresh and the player callbacks all
     * test it, and resetPlayer releases it and sets it back to null.
     */
    private SimpleExoPlayer mPlayer;
    private ZoomableTextureView mCameraFeed;
    private View mRootView;

    /**
     * Polls once a second until the activity's stream manager service is bound, then binds this
     * fragment; it is first posted from onStart when the service is not ready yet.
     */
    private Runnable mCheckLoginStatusRunnable;
    /**
     * Each run starts or re-prepares playback and counts one attempt; onPlayerError gives up once
     * the count exceeds 5, and reaching STATE_READY or resetPlayer sets it back to 0.
     */
    private Runnable mTryToStartStreamRunnable;
    /**
     * Re-runs refreshContent every 5 seconds while the firmware update notice is on screen, so its
     * progress bar advances.
     */
    private Runnable mCheckUpdateProgressRunnable;
    private Handler mHandler;
    /**
     * Kept apart from mHandler so refreshContent can clear every pending update poll without also
     * cancelling stream retries and UI timers.
     */
    private Handler mProgressHandler;
    private String mStreamUrl = "";
    /**
     * Holds the download URL while the storage permission request is pending;
     * onRequestPermissionsResult downloads it on grant and then empties it.
     */
    private String mVideoDownloadUrl = "";
    private SaveScreenshotAsyncTask mSaveScreenshotAsyncTask;

    private CustomListView mListView;
    private FrameLayout mCameraFeedBackground;
    private RelativeLayout mCameraViewContainer;
    private ConstraintLayout.LayoutParams mParams;
    private ImageView mPlaceholder;
    private FrameLayout mLoadingMask;
    /**
     * Starts this session's stream attempts; see mTryToStartStreamRunnable for how it is raised
     * and reset.
     */
    private int mVideoReloadCounter = 0;
    /**
     * Index into mFeedEventItems of the event whose face screen is open; onActivityResult writes
     * the returned face back at this index, and it stays -1 until a face screen is first opened.
     */
    private int mSelectedFacePosition = -1;

    private ImageView mPlayButton;

    private Surface mSurface;
    /**
     * Same list object the adapter shows, so changes here appear after notifyDataSetChanged;
     * without a subscription index 0 holds a blank FeedEventItem used as the notice row.
     */
    private ArrayList<FeedEventItem> mFeedEventItems;
    /**
     * Events ticked in multi-delete mode; addEventId keeps it free of duplicates and it is emptied
     * after a successful bulk delete or on cancel.
     */
    private ArrayList<FeedEventItem> mSelectedEvents;
    private FeedEventArrayAdapter mFeedEventArrayAdapter = null;
    /**
     * Tells onFeedEventReceived whether the next answer is a further page to append (true) or a
     * fresh first page that replaces the list (false).
     */
    private boolean mLoadMoreEvent = false;
    /**
     * Set while a scroll-triggered page request is pending, so reaching the bottom again does not
     * send a second one.
     */
    private boolean mLoadMoreRequestSent = false;
    private boolean mStreamServiceBound = false;
    private boolean mDeletingMultipleEvents = false;
    /**
     * Single gate for all event fetches: each sender sets it before calling getFeedEvents and
     * skips the call if it is already set; onFeedEventReceived clears it at the end.
     */
    private boolean mGetFeedRequestSent = false;
    /**
     * True after live recording was started on STATE_READY; it keeps the start to once per session
     * and lets the stop paths send a stop only when a start was sent.
     */
    private boolean mStreamLiveRecordingSent = false;
    /**
     * Cleared when play is tapped and set again by resetPlayer; shouldRefresh reports true only
     * when no player exists and this is set.
     */
    private boolean mShouldRefreshContent = true;

    /**
     * Built together with the player, so it carries the stream URL of that moment; a new URL takes
     * effect only after resetPlayer has nulled the player and startStreaming builds both again.
     */
    private HlsMediaSource mHlsMediaSource;

    private Button mMicButton;
    private TextView mTwoWayAudioLabel;
    private SrsPublisher mPublisher;
    /**
     * All three must be granted before push-to-talk starts; the mic button requests them together
     * under request code 102.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };
    private AudioManager audioManager;

    /**
     * Each value maps to one label string in setupTwoWayAudioLabel; HIDDEN also sets a string
     * rather than changing the label's visibility.
     */
    private enum TwoWayAudioState {
        PREPARE, READY, SENDING, PROCESSING, SUBSCRIPTION, ERROR, HIDDEN, STREAMING, API_LEVEL
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a parent fragment hosted in MainActivity; the cast fails otherwise.
        mainActivity = (MainActivity) getParentFragment().getActivity();
        // The camera must arrive in the arguments under "camera": onCreateView and most methods
        // dereference mCamera without a null check.
        mCamera = (getArguments() != null) ? getArguments().getParcelable("camera") : null;
        mHandler = new Handler();
        mProgressHandler = new Handler();
        mTryToStartStreamRunnable = new Runnable() {
            @Override
            public void run() {
                startStreaming();
                // The count rises after the attempt is made, so the first attempt from the play
                // button leaves it at 1.
                mVideoReloadCounter++;
            }
        };
        mCheckLoginStatusRunnable = new Runnable() {
            @Override
            public void run() {
                mStreamManager = mainActivity.mStreamManagerService;
                // Both the service object and the activity's bound flag must be ready before this
                // fragment can register for its camera.
                if (mStreamManager != null && mainActivity.streamManagerServiceBound) {
                    bindToStreamManagerService();
                } else {
                    Log.v("FeedFragment", "Stream manager service not ready, will try again 1 sec later");
                    mHandler.postDelayed(mCheckLoginStatusRunnable, 1000);
                }
            }
        };

        mCheckUpdateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v("CameraSettingActivity", "Checking update progress");
                // Passing null keeps the current mCamera and only redraws; while the update is
                // still within its five-minute window, refreshContent posts this runnable again.
                refreshContent(null);
            }
        };

        // May still be null here; onStart and mCheckLoginStatusRunnable fetch it again from the
        // activity before use.
        mStreamManager = mainActivity.mStreamManagerService;
        mFeedEventItems = new ArrayList<>();
        mSelectedEvents = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the page and wires every control; refreshContent runs only after the play button,
        // placeholder and feed background have been found, because it uses all three.
        mRootView = inflater.inflate(R.layout.fragment_feed, container, false);
        mCameraViewContainer = mRootView.findViewById(R.id.camera_feed_container);
        mCameraFeed = mRootView.findViewById(R.id.camera_feed_view);
        mCameraFeedBackground = mRootView.findViewById(R.id.camera_feed_background);
        // The dark background stays visible until play is tapped, and refreshContent shows it
        // again after any stop.
        mCameraFeedBackground.setVisibility(View.VISIBLE);

        LinearLayout filterButton = mRootView.findViewById(R.id.event_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current event types, subscription, filter switch and filter date to
                // the filter screen; its answer comes back in onActivityResult under request code
                // 103.
                Intent eventFilterIntent = new Intent(FeedFragment.this.getParentFragment().getActivity(), EventFilterActivity.class);
                eventFilterIntent.putExtra("events", mCamera.getEventTypes());
                eventFilterIntent.putExtra("subscription", getSubscription());
                eventFilterIntent.putExtra("status", mCamera.getFilterStatus());
                eventFilterIntent.putExtra("filter", mCamera.getFilterDate());
                startActivityForResult(eventFilterIntent, 103);
            }
        });

        TextView cameraNameView = mRootView.findViewById(R.id.camera_name);
        mPlayButton = mRootView.findViewById(R.id.play_button);
        mPlaceholder = mRootView.findViewById(R.id.camera_placeholder_image);
        // Loads the last saved screenshot only for a camera that is online and not in privacy
        // mode; otherwise the layout's default image stays.
        if (mCamera.isOnline() && !mCamera.getPrivacy())
            updatePlaceholder();

        mCameraFeed.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // startStreaming hands this surface to the player when it builds one, so playback
                // draws onto the TextureView.
                mSurface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false leaves releasing the SurfaceTexture to the app instead of the
                // TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps do nothing until bindToStreamManagerService has run, since the stream start
                // and its callbacks go through the bound service.
                if (mStreamManager != null && mStreamServiceBound) {
                    // Registers this page as the active one with the parent, and stops any event
                    // clip playing in the list so only one video plays.
                    registerAsActiveFeed();
                    if (mFeedEventArrayAdapter != null)
                        mFeedEventArrayAdapter.stopCurrentFeed();
                    // The loading animation replaces the play icon; onPlayerStateChanged later
                    // casts this drawable to AnimationDrawable to start or stop it.
                    mPlayButton.setImageResource(R.drawable.loading_animation);
                    AnimationDrawable loading = (AnimationDrawable) mPlayButton.getDrawable();
                    loading.start();
                    mPlaceholder.setVisibility(View.GONE);
                    mCameraFeedBackground.setVisibility(View.GONE);
                    // Blocks further taps while loading; refreshContent makes the button clickable
                    // again when the page is redrawn.
                    mPlayButton.setClickable(false);
                    // Marks the page as busy so shouldRefresh reports false until resetPlayer
                    // runs.
                    mShouldRefreshContent = false;
                    // A cached URL is played after 500 ms; without one the service is asked to
                    // start the stream, and onStartStreamSuccess stores the URL and posts the same
                    // runnable after 2 seconds.
                    if (mCamera.getStreamURL() != null && !mCamera.getStreamURL().isEmpty()) {
                        mHandler.postDelayed(mTryToStartStreamRunnable, 500);
                    } else {
                        mStreamManager.startStream(mCamera.getId());
                    }
                }
            }
        });

        ProgressBar timeLeftProgressBar = mRootView.findViewById(R.id.firmware_update_progress);
        // A maximum of 100 matches the percentage that refreshContent computes for the update
        // window.
        timeLeftProgressBar.setMax(100);
        timeLeftProgressBar.setProgressDrawable(ContextCompat.getDrawable(getParentFragment().getContext(), R.drawable.custom_progress_bar));
        LinearLayout updateNoticeContainer = mRootView.findViewById(R.id.firmware_update_notice);
        updateNoticeContainer.setVisibility(View.GONE);
        refreshContent(null);

        final ImageView watermark = mRootView.findViewById(R.id.watermark);
        final ImageView toggleFullscreenButton = mRootView.findViewById(R.id.fullscreen_toggle);
        // The same LayoutParams object is kept and changed by each fullscreen toggle, then set
        // back on the container.
        mParams = (ConstraintLayout.LayoutParams) mCameraViewContainer.getLayoutParams();

        toggleFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("FeedFragment", "Fullscreen toggle clicked");
                // Reads the orientation currently in effect, not the one last requested, to decide
                // which way to switch.
                int orientation = FeedFragment.this.getParentFragment().getActivity().getResources().getConfiguration().orientation;
                Log.v("FeedFragment", "orientation: " + orientation);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Going landscape: the container fills the screen, the window becomes
                    // full-screen, pager swiping is turned off after 500 ms and the talk controls
                    // appear.
                    FeedFragment.this.getParentFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    mParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    mParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    mParams.setMargins(0, 0, 0, 0);
                    mCameraViewContainer.setLayoutParams(mParams);
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FeedsManagerFragment) getParentFragment()).setPagingEnabled(false);
                        }
                    }, 500);
                    // The push-to-talk controls are shown only in landscape; the portrait branch
                    // hides them again.
                    setupTwoWayAudioUI(true);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    FeedFragment.this.getParentFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // A height of 0 in a ConstraintLayout means match constraints, so the
                    // container returns to the size its constraints give it in portrait.
                    mParams.height = 0;
                    mParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    mParams.setMargins(0, 0, 0, 0);
                    mCameraViewContainer.setLayoutParams(mParams);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ((FeedsManagerFragment) getParentFragment()).setPagingEnabled(true);
                    setupTwoWayAudioUI(false);
                }
            }
        });

        final SwipeRefreshLayout refreshLayout = mRootView.findViewById(R.id.refresh_layout);
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches the newest events and replaces the list, since
                // mLoadMoreEvent is false when the answer arrives.
                if (mStreamManager != null && mStreamServiceBound && !mGetFeedRequestSent) {
                    mLoadMoreEvent = false;
                    mGetFeedRequestSent = true;
                    mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getEventTypes());
                    refreshLayout.setRefreshing(true);
                }
            }
        });

        mListView = mRootView.findViewById(R.id.event_listview);
        mFeedEventArrayAdapter = new FeedEventArrayAdapter(getContext(), mFeedEventItems, this, this);
        mListView.setAdapter(mFeedEventArrayAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Index of the last row counting the free-plan notice row when it is present.
                int last_item = view.getCount() - 1;
                // Fetches the next page when scrolling stops with the last visible row within 5 of
                // the end and no request pending. Example: with 30 rows last_item is 29, so it
                // fires once the last visible position reaches 24 or more; a single-row list never
                // fires because last_item must exceed 0.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() >= last_item - 5 && last_item > 0
                        && !mLoadMoreRequestSent && !mGetFeedRequestSent) {
                    mLoadMoreEvent = true;
                    mLoadMoreRequestSent = true;
                    FeedEventItem feedEventItem = (FeedEventItem) mFeedEventArrayAdapter.getItem(last_item);
                    // The page end time is one below the timestamp of the last listed item, or 0
                    // when the adapter returns no item there.
                    long endTime = (feedEventItem != null) ? feedEventItem.timeStamp - 1 : 0;
                    Log.v("FeedFragment", "endTime: " + endTime);
                    mGetFeedRequestSent = true;
                    mStreamManager.getFeedEvents(mCamera.getId(), endTime, mCamera.getEventTypes());
                    showCustomProgressBar(FeedFragment.this.getString(R.string.progress_events));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Offset of the first visible row's top edge; 0 when the list has no children.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ?
                                0 : view.getChildAt(0).getTop();
                // Pull-to-refresh works only while the first visible row's top is at or below the
                // list's top, so a downward swipe in mid-list scrolls instead of refreshing; it
                // stays off while list scrolling is locked for a fullscreen clip.
                refreshLayout.setEnabled(topRowVerticalPosition >= 0);
                if (!mListView.isScrollEnabled()) {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        TextView mCancelButton = mRootView.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RelativeLayout) mRootView.findViewById(R.id.delete_multiple_view)).setVisibility(View.GONE);
                ((RelativeLayout) mRootView.findViewById(R.id.camera_feed_container)).setVisibility(View.VISIBLE);
                // Leaving multi-delete mode redraws the rows, and emptying the selection drops
                // every ticked event.
                setDeleteMultipleEventsMode(false);
                mSelectedEvents.clear();
            }
        });

        TextView mDeleteButton = mRootView.findViewById(R.id.delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a selection the user confirms a count first; deleteMultipleEvents gets the
                // live selection list, which onDeleteMultipleEventResult empties on success.
                if (mSelectedEvents.size() > 0) {
                    new AlertDialog.Builder(getParentFragment().getContext()).setMessage("Are you sure you want to delete these " + mSelectedEvents.size() + " events?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteMultipleEvents(mSelectedEvents);
                                }
                            }).show();
                } else {
                    new AlertDialog.Builder(getParentFragment().getContext()).setMessage("Please choose an event to delete.")
                            .setNegativeButton("Dismiss", null).show();
                }
            }
        });

        TextView mSelectAllButton = mRootView.findViewById(R.id.select_all);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a subscription, index 0 is the placeholder row, which is not an event.
                for (FeedEventItem item : mFeedEventItems.subList(hasSubscription() ? 0 : 1, mFeedEventItems.size())) {
                    // The contains check skips already ticked events, and mSelected lets the
                    // adapter draw each row as ticked.
                    if (!mSelectedEvents.contains(item)) {
                        mSelectedEvents.add(item);
                        item.mSelected = true;
                    }
                }
                mFeedEventArrayAdapter.notifyDataSetChanged();
            }
        });

        // A storage value of -1 means the activity has not received it yet; a single retry runs 1
        // second later, and if it is still -1 setupStorageView hides the alert.
        if (mainActivity != null) {
            if (mainActivity.mStorageSpace != -1) {
                // storage space already received by the activity
                setupStorageView(mainActivity.mStorageSpace);
            } else { // storage space not yet returned, try again in a bit
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupStorageView(mainActivity.mStorageSpace);
                    }
                }, 1000);
            }
        }

        mMicButton = mRootView.findViewById(R.id.mic_button);
        mTwoWayAudioLabel = mRootView.findViewById(R.id.two_way_audio_label);
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Push-to-talk passes a chain of checks in order: premium plan, API level 21 or
                // later, the three permissions on API 23 and later, then a playing live view; each
                // refusal shows its label for 3 seconds and stops.
                if (!MainActivity.isPremium(mainActivity.mSubscription)) {
                    setupTwoWayAudioLabel(TwoWayAudioState.SUBSCRIPTION);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupTwoWayAudioLabel(TwoWayAudioState.HIDDEN);
                        }
                    }, 3000);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    setupTwoWayAudioLabel(TwoWayAudioState.API_LEVEL);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupTwoWayAudioLabel(TwoWayAudioState.HIDDEN);
                        }
                    }, 3000);
                    return;
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    for (String permission : PERMISSIONS) {
                        // On the first missing permission all three are requested and the tap
                        // ends; the user has to tap again after granting, as the 102 result only
                        // logs.
                        if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            getActivity().requestPermissions(PERMISSIONS, 102);
                            return;
                        }
                    }
                }
                if (!FeedFragment.this.isPlaying()) {
                    setupTwoWayAudioLabel(TwoWayAudioState.STREAMING);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupTwoWayAudioLabel(TwoWayAudioState.HIDDEN);
                        }
                    }, 3000);
                    return;
                }
                // Fetched here once, before the publisher is set up; muteMicrophone also fetches
                // it if it is still null.
                if (audioManager == null)
                    audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // The RTMP address comes back in onRTMPUrlReceived; the button stays disabled and
                // shows the preparing label until then.
                mStreamManager.fetchRTMPUrl("android_id", mCamera.getId());
                mMicButton.setEnabled(false);
                setupTwoWayAudioLabel(TwoWayAudioState.PREPARE);
            }
        });

        if (mFeedEventItems != null && mFeedEventItems.size() > 0)
            ((TextView) mRootView.findViewById(R.id.no_event_text)).setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onRTMPUrlReceived(boolean success, String rtmpUrl) {
        if (success) {
            mPublisher = new SrsPublisher((SrsCameraView) mRootView.findViewById(R.id.glsurfaceview_camera));
            mPublisher.setRtmpHandler(new RtmpHandler(this));
            mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
            mPublisher.setRecordHandler(new SrsRecordHandler(this));
            mPublisher.setPreviewResolution(640, 360);
            mPublisher.setOutputResolution(360, 640);
            mPublisher.setVideoSmoothMode();
            // Only audio is sent, so the camera preview settings above do not carry any video to
            // the stream.
            mPublisher.setSendAudioOnly(true);
            mPublisher.startPublish(rtmpUrl);
            enableMicTouchListener(true);
            // Muted straight after publishing, so nothing is heard until the user holds the
            // button.
            muteMicrophone(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMicButton.setBackground(mRootView.getResources().getDrawable(R.drawable.btn_talk_active));
                    setupTwoWayAudioLabel(TwoWayAudioState.READY);
                    mMicButton.setEnabled(true);
                }
            }, 3000);
        } else {
            enableMicTouchListener(false);
            mMicButton.setEnabled(true);
            setupTwoWayAudioLabel(TwoWayAudioState.ERROR);
            mMicButton.setBackground(mRootView.getResources().getDrawable(R.drawable.btn_talk_normal));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableMicTouchListener(final boolean enable) {
        if (enable) {
            mMicButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            muteMicrophone(false);
                            setupTwoWayAudioLabel(TwoWayAudioState.SENDING);
                            break;
                        case MotionEvent.ACTION_UP:
                            long duration = event.getEventTime() - event.getDownTime();
                            if (duration < 150) { // quick tap/click => stop
                                FeedFragment.this.stop();
                                return true;
                            }
                            muteMicrophone(true);
                            setupTwoWayAudioLabel(TwoWayAudioState.PROCESSING);
                            mMicButton.setEnabled(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMicButton.setEnabled(true);
                                    setupTwoWayAudioLabel(TwoWayAudioState.READY);
                                }
                            }, 1000);
                            break;
                    }
                    // Returning false passes the event on to the button's own touch handling; only
                    // the quick-tap branch returns true.
                    return false;
                }
            });
        } else {
            mMicButton.setOnTouchListener(null);
        }
    }

    /**
     * Ends the talk session: hides the label, removes the touch listener, restores the idle button
     * look and stops and drops the publisher. mPublisher must be non-null; stopMainFeed and
     * onPlayerError check it first, and the quick-tap path only runs while the listener installed
     * after publishing is in place.
     */
    private void stop() {
        setupTwoWayAudioLabel(TwoWayAudioState.HIDDEN);
        enableMicTouchListener(false);
        mMicButton.setBackground(mRootView.getResources().getDrawable(R.drawable.btn_talk_normal));
        mPublisher.stopPublish();
        mPublisher = null;
    }

    public void setupTwoWayAudioUI(boolean show) {
        if (show) {
            mMicButton.setVisibility(View.VISIBLE);
            mTwoWayAudioLabel.setVisibility(View.VISIBLE);
        } else {
            mMicButton.setVisibility(View.GONE);
            mTwoWayAudioLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void fullscreenToggled(final int position) {
        int orientation = getParentFragment().getActivity().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCameraViewContainer.setVisibility(View.GONE);
            ((LinearLayout) mRootView.findViewById(R.id.filter_layout)).setVisibility(View.GONE);
            ((RelativeLayout) mRootView.findViewById(R.id.feed_relative_layout)).setVisibility(View.VISIBLE);
            hideStorageView();
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getParentFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((FeedsManagerFragment) getParentFragment()).setPagingEnabled(false);
                    mListView.smoothScrollToPosition(position);
                    mListView.setScrollEnabled(false);
                }
            }, 500);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraViewContainer.setVisibility(View.VISIBLE);
                    ((LinearLayout) mRootView.findViewById(R.id.filter_layout)).setVisibility(View.VISIBLE);
                    ((RelativeLayout) mRootView.findViewById(R.id.feed_relative_layout)).setVisibility(View.VISIBLE);
                    refreshStorageView();
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ((FeedsManagerFragment) getParentFragment()).setPagingEnabled(true);
                    mListView.smoothScrollToPosition(position);
                    mListView.setScrollEnabled(true);
                    getParentFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
        }
    }

    @Override //  Force activity into portrait mode
    public void forcePortraitMode() {
        getParentFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mCameraViewContainer.setVisibility(View.VISIBLE);
        ((LinearLayout) mRootView.findViewById(R.id.filter_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) mRootView.findViewById(R.id.feed_relative_layout)).setVisibility(View.VISIBLE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((FeedsManagerFragment) getParentFragment()).setPagingEnabled(true);
                mListView.setScrollEnabled(true);
            }
        }, 500);
    }

    /**
     * Only changes the label text; whether the label is visible is set by setupTwoWayAudioUI.
     */
    private void setupTwoWayAudioLabel(TwoWayAudioState state) {
        switch (state) {
            case PREPARE:
                mTwoWayAudioLabel.setText(getString(R.string.twa_preparing));
                break;
            case READY:
                mTwoWayAudioLabel.setText(getString(R.string.twa_ready));
                break;
            case SENDING:
                mTwoWayAudioLabel.setText(getString(R.string.twa_sending));
                break;
            case PROCESSING:
                mTwoWayAudioLabel.setText(getString(R.string.twa_processing));
                break;
            case SUBSCRIPTION:
                mTwoWayAudioLabel.setText(getString(R.string.twa_sub));
                break;
            case HIDDEN:
                mTwoWayAudioLabel.setText(getString(R.string.twa_hidden));
                break;
            case STREAMING:
                mTwoWayAudioLabel.setText(getString(R.string.twa_playing));
                break;
            case API_LEVEL:
                mTwoWayAudioLabel.setText(getString(R.string.twa_api_level));
                break;
            case ERROR:
                mTwoWayAudioLabel.setText(getString(R.string.twa_error));
                break;
        }
    }

    /**
     * setMicrophoneMute acts on the device microphone as a whole, which is how hold-to-talk gates
     * the audio the publisher sends; the AudioManager is fetched on first use if still null.
     */
    public void muteMicrophone(boolean isMute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(isMute);
        } else {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(isMute);
        }
    }

    /**
     * Shows the mask for 5 seconds, then clears the activity's flag, hides the mask and checks
     * whether the camera firmware is behind; the firmware check runs only on this timed path.
     */
    public void showLoadingMask(boolean shouldShow) {
        mLoadingMask = mRootView.findViewById(R.id.loading_mask);

        if (shouldShow) {
            mLoadingMask.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.showLoadingMask = false;
                    mLoadingMask.setVisibility(View.GONE);
                    checkSettingNotification();
                }
            }, 5000);
        } else {
            mLoadingMask.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mStreamManager != null && mainActivity.streamManagerServiceBound) {
            if (mStreamServiceBound) {
                mLoadMoreEvent = false;

                if (mCamera.getFilterStatus()) {
                    if (!mGetFeedRequestSent) {
                        mGetFeedRequestSent = true;
                        mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getFilterDate(), mCamera.getEventTypes());
                    }
                } else {
                    if (!mGetFeedRequestSent) {
                        mGetFeedRequestSent = true;
                        mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getEventTypes());
                    }
                }
            } else {
                bindToStreamManagerService();
            }
        } else {
            Log.v("FeedFragment", "Stream manager service not ready, will try again 1 sec later");
            mHandler.postDelayed(mCheckLoginStatusRunnable, 1000);
        }

        if (mainActivity != null && mCamera != null)
            showLoadingMask(mainActivity.showLoadingMask);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the live view, live recording, talk session and any playing
        // event clip.
        stopAnyPlayback();
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and this camera's service binding, frees the player and drops every
        // pending runnable on both handlers so none runs against a destroyed page.
        super.onDestroy();

        if (mFeedEventArrayAdapter != null)
            mFeedEventArrayAdapter.unbind();
        if (mStreamManager != null) {
            mStreamManager.unbind(mCamera.getId());
            mStreamManager = null;
        }

        if (mPlayer != null)
            resetPlayer();

        mHandler.removeCallbacksAndMessages(null);
        mProgressHandler.removeCallbacksAndMessages(null);

        Log.e("FeedFragment", "Trying to stop the stream");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 103 is the event filter screen.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> newEventTypes = intent.getIntegerArrayListExtra("events");
            boolean filterStatus = intent.getBooleanExtra("status", false);
            long filterDate = intent.getLongExtra("filter", 0);
            setEventTypes(newEventTypes, filterStatus, filterDate);
            // The parent's current index minus one is this camera's slot in mainActivity.mCameras;
            // every place that writes mCamera back uses the same offset.
            int cameraPos = ((FeedsManagerFragment) getParentFragment()).getCurrentFragmentIndex() - 1;
            mainActivity.mCameras.set(cameraPos, mCamera);
            Log.v("FeedFragment", "Events got: " + newEventTypes.toString());
        }

        if ((requestCode == 110 || requestCode == 111) && resultCode == Activity.RESULT_OK) {
            FacialRecognitionItem selectedItem = intent.getParcelableExtra("face");
            // mSelectedFacePosition must still index the same event; a list refresh between
            // opening the face screen and returning changes what sits there.
            FeedEventItem eventItem = mFeedEventItems.get(mSelectedFacePosition);
            if (selectedItem != null) {
                eventItem.mFace = selectedItem;
                // A returned face renames the event after its tag; no face returns it to the
                // generic person text.
                eventItem.mEventDescription = eventItem.mFace.mTag + " was seen";
            } else {
                eventItem.mFace = null;
                eventItem.mEventDescription = "Person was detected";
            }
            mFeedEventItems.set(mSelectedFacePosition, eventItem);
            mFeedEventArrayAdapter.notifyDataSetChanged();

            // The face screens may also return an edited known-faces list, which replaces the
            // activity's copy.
            if (intent.hasExtra(getString(R.string.intent_known_faces))) {
                ArrayList<FacialRecognitionItem> knownFaces = intent.getParcelableArrayListExtra(getString(R.string.intent_known_faces));
                mainActivity.setKnownFaces(knownFaces);
            }
        }
        // A cancelled unknown-face screen can still return an updated known-faces list.
        // The intent may be null here, so it is checked.
        if (requestCode == 111 && resultCode == Activity.RESULT_CANCELED) {
            if (intent != null && intent.hasExtra(getString(R.string.intent_known_faces))) {
                ArrayList<FacialRecognitionItem> knownFaces = intent.getParcelableArrayListExtra(getString(R.string.intent_known_faces));
                mainActivity.setKnownFaces(knownFaces);
            }
        }

        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            String sku = "";
            // The validated product id comes back under "product_id"; an empty id leaves the plan
            // unchanged.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                sku = bundle.getString("product_id", "");
            }
            Log.v("FeedFragment**", "Validated sku: " + sku);
            if (!sku.equals("") && mainActivity != null) {
                // Switching to the new plan turns on premium features, hides the storage alert for
                // good and redraws rows, which drops the free-plan notice row's content.
                mainActivity.mSubscription = sku;
                mainActivity.mStorageViewClosed = true;
                mainActivity.enablePremiumFeatures();
                hideStorageView();
                mFeedEventArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search comparing video ids without regard to case; null entries are skipped and -1
     * means no match.
     */
    private int getIndexByVideoId(String id, ArrayList<FeedEventItem> feedEventItems) {
        for (int i = 0; i < feedEventItems.size(); i++) {
            if (feedEventItems.get(i) != null) {
                if (feedEventItems.get(i).mVideoId.equalsIgnoreCase(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onStartStreamSuccess(String streamUrl) {
        // get the current camera by looking up its position in FeedsManagerFragment
        int cameraPos = ((FeedsManagerFragment) getParentFragment()).getCurrentFragmentIndex() - 1;
        mCamera.setStreamURL(streamUrl);
        mainActivity.mCameras.set(cameraPos, mCamera);
        mHandler.postDelayed(mTryToStartStreamRunnable, 2000);
    }

    @Override
    public void onStartStreamFailed(String error, int status, String id) {
        if (status == 404 && mCamera.getId().equalsIgnoreCase(id)) {
            mCamera.setStreamURL(null);
            mCamera.setOnlineStatus(false);
            int cameraPos = ((FeedsManagerFragment) getParentFragment()).getCurrentFragmentIndex() - 1;
            mainActivity.mCameras.set(cameraPos, mCamera);
            refreshContent(mCamera);
            showStreamingMessage(error);
        }
    }

    @Override
    public void onFeedEventReceived(JSONArray events) {
        ((SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_layout)).setRefreshing(false);
        ArrayList<FeedEventItem> feedEventItems = parseResponseToEventItems(events);
        if (mLoadMoreEvent) { // load more resulted from scrolling to the bottom
            Log.v("FeedFragment", "Appending the received events");
            mLoadMoreRequestSent = false;
            mLoadMoreEvent = false;
        } else { // get new events (refresh button or first time page load)
            Log.v("FeedFragment", "Replacing old events with the received events");
            mLoadMoreRequestSent = false;
            mFeedEventItems.clear();
        }
        // On an appended page the list is not empty, so the notice row is added only once at the
        // top.
        if (mFeedEventItems.size() == 0 && !hasSubscription()) { // show the first item as the notice for free trial
            mFeedEventItems.add(new FeedEventItem());
        }
        mFeedEventItems.addAll(feedEventItems);
        if (mFeedEventItems.size() != (hasSubscription() ? 0 : 1)) {
            (mRootView.findViewById(R.id.no_event_text)).setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Rebuilds the adapter if the list has none and the fragment is still attached to a
            // context.
            if (mListView.getAdapter() == null && getContext() != null) {
                mFeedEventArrayAdapter = new FeedEventArrayAdapter(getContext(), mFeedEventItems, this, this);
                mListView.setAdapter(mFeedEventArrayAdapter);
            }
            if (mFeedEventArrayAdapter != null)
                mFeedEventArrayAdapter.notifyDataSetChanged();
            else
                Log.e("FeedFragment", "mFeedEventArrayAdapter is null");
        } else {
            TextView noEventText = mRootView.findViewById(R.id.no_event_text);
            noEventText.setText(R.string.no_event_notice);
            noEventText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        hideCustomProgressBar();
        // The filter icons light up when a filter date is on or the chosen event types differ,
        // ignoring case, from the camera's mEventTypeIds.
        setFilterIcons(mCamera.getFilterStatus() || !mCamera.getEventTypes().equalsIgnoreCase(mCamera.mEventTypeIds));
        // Cleared last, after the list and views are updated, so the next fetch can be sent.
        mGetFeedRequestSent = false;
    }

    @Override
    public void onVideoDownloadUrlReceived(String downloadUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // request storage permission
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadVideo(downloadUrl);
            } else {
                mVideoDownloadUrl = downloadUrl;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            }
        } else {
            try {
                downloadVideo(downloadUrl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v("FeedFragment", "onRequestPermissionResult()");
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadVideo(mVideoDownloadUrl);
            mVideoDownloadUrl = "";
        } else if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("FeedFragment", "Permission granted for audio");
        } else {
            new AlertDialog.Builder(getParentFragment().getContext()).setMessage("Permission to save file to local storage is denied, cancel download.")
                    .setNegativeButton("Dismiss", null).show();
        }
    }

    @Override
    public void onStartTranscodingSuccess(final int cameraPosition) {
        if (mFeedEventArrayAdapter != null)
            mFeedEventArrayAdapter.setVideoTranscodingInProgress(cameraPosition);
    }

    @Override
    public void onDeleteEventResult(FeedEventItem item) {
        if (item != null) {
            mFeedEventArrayAdapter.remove(item);
            mFeedEventArrayAdapter.notifyDataSetChanged();
        } else {
            new AlertDialog.Builder(getContext()).setMessage("Failed to delete the event. Please check the connection and try again later.")
                    .setPositiveButton("Dismiss", null).show();
        }

        if (mStreamManager != null && !MainActivity.isPremium(mainActivity.mSubscription))
            mStreamManager.getStorageSpace(); // refresh storage view
        hideCustomProgressBar();
    }

    @Override
    public void onDeleteMultipleEventResult(ArrayList<FeedEventItem> eventItems) {
        if (eventItems != null) {
            for (FeedEventItem eventItem : eventItems) {
                mFeedEventArrayAdapter.remove(eventItem);
            }
            mSelectedEvents.clear();
            setDeleteMultipleEventsMode(false);
            showDeleteMultipleEventsOverlay(false);

            // if the adapter is empty but new events can be retrieved, load new events
            if (mFeedEventArrayAdapter.isEmpty() && mStreamManager != null && mStreamServiceBound && !mGetFeedRequestSent) {
                mLoadMoreEvent = false;
                mGetFeedRequestSent = true;
                mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getEventTypes());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Events Have Successfully Been Deleted")
                    .setMessage("Your selected events have been deleted and will no longer appear on your timeline.")
                    .setPositiveButton("Dismiss", null).show();

            if (mStreamManager != null && !MainActivity.isPremium(mainActivity.mSubscription))
                mStreamManager.getStorageSpace(); // refresh storage view
        } else {
            new AlertDialog.Builder(getContext()).setMessage("Failed to delete the events. Please check the connection and try again later.")
                    .setPositiveButton("Dismiss", null).show();
        }
        hideCustomProgressBar();
    }

    @Override
    public void onMultipleSignInAlert() {
        if (mainActivity != null && !mainActivity.mPairingRequestSent && !mainActivity.mReloginRequestSent) {
            mainActivity.mReloginRequestSent = true;
            mainActivity.relogin();
        }
    }

    /**
     * Registers this fragment as the service's callback for its camera id and fetches the first
     * page unless a fetch is pending; mStreamManager must already be set.
     */
    private void bindToStreamManagerService() {
        Log.v("FeedFragment", "initiating streaming process: " + this.toString());
        mStreamManager.bind(this, mCamera.getId());
        mStreamServiceBound = true;

        if (!mGetFeedRequestSent) {
            mLoadMoreEvent = false;
            mGetFeedRequestSent = true;
            mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getEventTypes());
        }
    }

    /**
     * True only when a player exists and is in STATE_READY; buffering counts as not playing.
     */
    private boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Builds the player once, with adaptive track selection and an HLS source on the camera's
     * current URL, which must be non-null. Later calls reuse both and only prepare again when not
     * ready; failures during playback arrive in onPlayerError.
     */
    private void startStreaming() {
        if (mPlayer == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getParentFragment().getContext(), bandwidthMeter,
                    new DefaultHttpDataSourceFactory(Util.getUserAgent(getParentFragment().getContext(), getResources().getString(R.string.app_name)), bandwidthMeter));
            // Produces HLS stream source
            mHlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(mCamera.getStreamURL()));
            mPlayer = new SimpleExoPlayer.Builder(getParentFragment().getContext()).setTrackSelector(trackSelector).build();
            mPlayer.addListener(this);
            mPlayer.setVideoSurface(mSurface);
            mPlayer.setPlayWhenReady(true);
        }

        // Exceptions thrown while preparing are only printed; the retry path depends on
        // onPlayerError.
        if (!isPlaying())
            try { mPlayer.prepare(mHlsMediaSource); } catch (Exception ex) { ex.printStackTrace(); }
        else
            Log.v("FeedFragment", "startStreaming: camerafeed is playing");
        mCameraFeed.requestFocus();
    }

    /**
     * Stops a ready player and clears play-when-ready but keeps the player object; resetPlayer is
     * what releases it.
     */
    private void resetStreaming() {
        if (isPlaying()) { // standby mode
            mPlayer.stop();
            mPlayer.setPlayWhenReady(false);
        }
        if (mCameraFeed != null)
            mCameraFeed.clearFocus();
    }

    /**
     * Entries that fail to parse as JSON objects are skipped, so the result can be shorter than
     * the array.
     */
    private ArrayList<FeedEventItem> parseResponseToEventItems(JSONArray array) {
        ArrayList<FeedEventItem> feedEventItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject feedEventItemData = (JSONObject) array.getJSONObject(i);
                FeedEventItem feedEventItem = new FeedEventItem(feedEventItemData);
                feedEventItems.add(feedEventItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return feedEventItems;
    }

    /**
     * Uses the last 36 characters of the URL as the event id in the file name; a URL shorter than
     * that is ignored with no message. Example: a 100-character URL gives start index 64. The file
     * goes to the public Downloads folder with a completion notification.
     */
    private void downloadVideo(String downloadUrl) {
        int startIndex = downloadUrl.length() - 36;
        if (startIndex < 0) return;
        String eventId = downloadUrl.substring(startIndex);
        String fileName = "Butterfleye_video_" + eventId;
        String description = "Downloading video recorded by you Butterfleye cameras";
        Uri source = Uri.parse(downloadUrl);
        DownloadManager downloadManager = (DownloadManager) getParentFragment().getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setTitle(fileName);
        request.setDescription(description);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadManager.enqueue(request);
        Log.v("FeedFragment", "Download: " + fileName + " from " + downloadUrl);
        new AlertDialog.Builder(getParentFragment().getContext()).setMessage("Video download started, please check the notification tray or Download Manager for the file")
                .setNegativeButton("Dismiss", null).show();
    }

    /**
     * Falls back to a fixed product id when the activity is missing.
     */
    private String getSubscription() {
        if (mainActivity != null) {
            Log.v("Subscription", "Returning subscription: " + mainActivity.mSubscription);
            return mainActivity.mSubscription;
        }

        // default to the seven-day subscription
        return "co.butterfleye.Butterfleye.storage.sevenday";
    }

    /**
     * Registration is skipped when there is no parent fragment.
     */
    public void registerAsActiveFeed() {
        FeedsManagerFragment fragment = null;
        try {
            fragment = (FeedsManagerFragment) getParentFragment();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        if (fragment != null) {
            Log.v("FeedFragment", "Set as active.");
            fragment.registerActiveFragment(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so showToast can work from callbacks without asking for the context again.
        mContext = context;
    }

    public void showToast(String msg) {
        if (mContext != null)
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws the camera header and decides which of four states shows: update notice, privacy
     * notice, offline notice, or a playable view. A new camera keeps the later of the two
     * last-update times. Example: current 1000, incoming 900, so the result keeps 1000.
     */
    public void refreshContent(@Nullable BFCamera camera) {
        if (camera != null) {
            // hack to preserve already updated last update time
            long oldUpdateTime = camera.getLastUpdateTime() < mCamera.getLastUpdateTime() ?
                    mCamera.getLastUpdateTime() : camera.getLastUpdateTime();
            mCamera = camera;
            mCamera.setLastUpdateTime(oldUpdateTime);
        }

        // The name suffix reflects the stored online flag, not the live player state; STATE_READY
        // later replaces the name with LIVE.
        String cameraName = mCamera.getName() + (mCamera.isOnline() ? " (connected to cloud)" : " (offline)");
        TextView cameraNameView = mRootView.findViewById(R.id.camera_name);
        cameraNameView.setText(cameraName);
        if (getContext() != null)
            cameraNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        // Resets the button from the loading animation to the play icon and hides it; the branches
        // below decide if it shows again.
        mPlayButton.setImageResource(R.drawable.icn_player_play_normal);
        mPlayButton.setVisibility(View.INVISIBLE);
        mPlaceholder.setVisibility(View.VISIBLE);
        mCameraFeedBackground.setVisibility(View.VISIBLE);

        LinearLayout updateNoticeContainer = mRootView.findViewById(R.id.firmware_update_notice);
        ProgressBar timeLeftProgressBar = mRootView.findViewById(R.id.firmware_update_progress);
        TextView privacyNoticeView = mRootView.findViewById(R.id.privacy_notice);
        RelativeLayout offlineNoticeView = mRootView.findViewById(R.id.offline_layout);

        privacyNoticeView.setVisibility(View.GONE);

        long updateTime = mCamera.getLastUpdateTime();
        // Seconds since the last update, measured against the current epoch time in seconds.
        long timeDiff = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000 - updateTime;
        // Within 300 seconds the notice shows with its progress. Example: 150 s gives 150/300*100
        // = 50; a future update time gives a negative value, shown as 0. Old polls are cleared and
        // one new poll is posted for 5 seconds on, and the play button stays hidden in this
        // branch.
        if (timeDiff <= 5 * 60) {
            Log.v("CameraSettingActivity", "Time diff: " + timeDiff);
            updateNoticeContainer.setVisibility(View.VISIBLE);
            int progress = (int) ((double) timeDiff / (5 * 60) * 100);
            timeLeftProgressBar.setProgress((progress < 0) ? 0 : progress);
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler.postDelayed(mCheckUpdateProgressRunnable, 5 * 1000);
        } else { // no longer within 5 minutes, hide the layout
            updateNoticeContainer.setVisibility(View.GONE);

            // show privacy mode screen if the camera is in the privacy mode
            if (mCamera.isOnline()) {
                if (mCamera.getPrivacy()) {
                    privacyNoticeView.setVisibility(View.VISIBLE);
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mPlayButton.setClickable(false);
                } else {
                    privacyNoticeView.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    mPlayButton.setClickable(true);
                }
                offlineNoticeView.setVisibility(View.GONE);
            } else {
                privacyNoticeView.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.INVISIBLE);
                mPlayButton.setClickable(false);
                offlineNoticeView.setVisibility(View.VISIBLE);
            }
        }

        ((ImageView) mRootView.findViewById(R.id.watermark)).setVisibility(View.INVISIBLE);

        // Same filter-icon rule as after each event page.
        setFilterIcons(mCamera.getFilterStatus() || !mCamera.getEventTypes().equalsIgnoreCase(mCamera.mEventTypeIds));

        if (mainActivity != null) {
            // A storage alert closed by the user stays hidden on every page, since the flag lives
            // on the activity.
            if (mainActivity.mStorageViewClosed) {
                hideStorageView();
            } else { // setup storage view normally
                setupStorageView(mainActivity.mStorageSpace);
            }
        }
        // Runs after the storage view is set, because setupBatteryView hides the battery alert
        // while the storage alert is visible.
        setupBatteryView(Math.round(mCamera.getBatteryLevel()));
    }

    /**
     * Swaps the camera area for the multi-delete toolbar and back.
     */
    public void showDeleteMultipleEventsOverlay(boolean show) {
        RelativeLayout deleteOverlay = mRootView.findViewById(R.id.delete_multiple_view);
        RelativeLayout feedView = mRootView.findViewById(R.id.camera_feed_container);
        if (show) {
            deleteOverlay.setVisibility(View.VISIBLE);
            feedView.setVisibility(View.INVISIBLE);
        } else {
            deleteOverlay.setVisibility(View.INVISIBLE);
            feedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each type icon is lit when the camera's event type string contains its code, and the person
     * icon is lit for either of two codes; unfiltered, all icons show their plain image.
     */
    public void setFilterIcons(boolean isFiltered) {
        // Set the "Filter by" or "Filtered by" indicator
        TextView filterTextView = mRootView.findViewById(R.id.filter_text);
        ImageView motionFilterIcon = mRootView.findViewById(R.id.filter_motion);
        ImageView faceFilterIcon = mRootView.findViewById(R.id.filter_face);
        ImageView liveFilterIcon = mRootView.findViewById(R.id.filter_live);
        ImageView personFilterIcon = mRootView.findViewById(R.id.filter_person);
        ImageView petFilterIcon = mRootView.findViewById(R.id.filter_pet);
        ImageView soundFilterIcon = mRootView.findViewById(R.id.filter_sound);

        if (isFiltered) {
            filterTextView.setText("Filtered by:");
            filterTextView.setTextColor(mRootView.getResources().getColor(R.color.orange_light));

            String eventTypes = mCamera.getEventTypes();
            if (eventTypes.contains("21")) {
                motionFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_motion_active));
            } else {
                motionFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_motion));
            }

            if (eventTypes.contains("33")) {
                faceFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_face_active));
            } else {
                faceFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_face));
            }

            if (eventTypes.contains("30")) {
                liveFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_live_active));
            } else {
                liveFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_livestream));
            }

            if (eventTypes.contains("35") || eventTypes.contains("44")) {
                personFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_person_active));
            } else {
                personFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_person));
            }

            if (eventTypes.contains("34")) {
                petFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_pet_active));
            } else {
                petFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_pet));
            }

            if (eventTypes.contains("25")) {
                soundFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_sound_active));
            } else {
                soundFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_sound));
            }
        } else {
            filterTextView.setText("Filter by:");
            filterTextView.setTextColor(Color.GRAY);
            motionFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_motion));
            faceFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_face));
            liveFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_livestream));
            personFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_person));
            petFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_pet));
            soundFilterIcon.setImageDrawable(mRootView.getResources().getDrawable(R.drawable.icn_tl_sound));
        }
    }

    /**
     * Stores the new types, then fetches from the filter date when filtering is on, or turns
     * filtering off and fetches the newest page. The progress bar shows either way, and
     * onFeedEventReceived hides it; mStreamManager must be set.
     */
    public void setEventTypes(ArrayList<Integer> eventTypes, boolean isFilterStatus, long date) {
        mCamera.setEventTypes(eventTypes);
        mLoadMoreEvent = false;

        if (isFilterStatus) {
            mCamera.setFilterStatus(isFilterStatus);
            mCamera.setFilterDate(date);
            showCustomProgressBar(getString(R.string.progress_filtering));
            if (!mGetFeedRequestSent) {
                mGetFeedRequestSent = true;
                mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getFilterDate(), mCamera.getEventTypes());
            }
        } else {
            mCamera.setFilterStatus(isFilterStatus);
            showCustomProgressBar(getString(R.string.progress_events));
            if (!mGetFeedRequestSent) {
                mGetFeedRequestSent = true;
                mStreamManager.getFeedEvents(mCamera.getId(), mCamera.getEventTypes());
            }
        }
    }

    /**
     * Acts only when a player exists: stops a ready player, ends live recording if this session
     * started it, ends any talk session, releases the player and redraws the idle page.
     */
    public void stopMainFeed() {
        if (mPlayer != null) {
            if (isPlaying()) {
                mPlayer.stop();
                if (mCameraFeed != null)
                    mCameraFeed.clearFocus();
            }
            // Stops live recording only if this session started it, and two-way audio, also
            // while the stream is buffering.
            if (mStreamManager != null && mStreamServiceBound && mStreamLiveRecordingSent) {
                mStreamManager.stopLiveStreamRecording(mCamera.getId());
                mStreamLiveRecordingSent = false;
                Log.e("FeedFragment**", "Stopped live stream recording: " + mCamera.getId());
            }
            if (mPublisher != null)
                stop();
            resetPlayer();
            refreshContent(null);
        }
    }

    /**
     * Stops the live view and any event clip the adapter is playing.
     */
    public void stopAnyPlayback() {
        Log.v("FeedFragment", "Stop any playback.");
        stopMainFeed();

        if (mFeedEventArrayAdapter != null)
            mFeedEventArrayAdapter.stopCurrentFeed();
    }

    /**
     * The share dialog appears as soon as the request is sent; the service answer arrives in
     * onStartTranscodingSuccess.
     */
    public void sendStartTranscodingRequest(String eventId, int videoId) {
        if (mStreamManager != null && mStreamServiceBound) {
            mStreamManager.startTranscoding(mCamera.getId(), eventId, videoId);
            new AlertDialog.Builder(getParentFragment().getContext()).setMessage(getString(R.string.share_description))
                    .setPositiveButton("Dismiss", null)
                    .setTitle(getString(R.string.share_title)).show();
        }
    }

    /**
     * Tells the adapter that this event's video can now be downloaded.
     */
    public void setVideoDownloadReady(String eventId) {
        mFeedEventArrayAdapter.setVideoDownloadReady(eventId);
        Log.v("FeedFragment", "set video ready: " + eventId);
    }

    /**
     * The URL comes back in onVideoDownloadUrlReceived.
     */
    public void getVideoDownloadUrl(String eventId) {
        if (mStreamManager != null && mStreamServiceBound) {
            mStreamManager.getVideoDownloadUrl(mCamera.getId(), eventId);
            Log.v("FeedFragment", "get download url for video: " + eventId);
        }
    }

    /**
     * Sends the delete when bound; the answer arrives in onDeleteEventResult.
     */
    public void deleteEvent(FeedEventItem eventItem) {
        if (mStreamManager != null && mStreamServiceBound) {
            Log.v("FeedFragment", "Event to delete " + eventItem.toString());
            mStreamManager.removeFeedEvent(mCamera.getId(), eventItem);
        } else {
            new AlertDialog.Builder(getContext()).setMessage("Failed to delete the event. Please check the connection and try again later.")
                    .setPositiveButton("Dismiss", null).show();
        }
    }

    /**
     * Shows a progress bar until onDeleteMultipleEventResult hides it.
     */
    public void deleteMultipleEvents(ArrayList<FeedEventItem> eventItems) {
        if (mStreamManager != null && mStreamServiceBound) {
            Log.v("FeedFragment", "Events to delete " + eventItems);
            showCustomProgressBar(getString(R.string.progress_deleting));
            mStreamManager.removeFeedEvents(mCamera.getId(), eventItems);
        } else {
            new AlertDialog.Builder(getContext()).setMessage("Failed to delete the events. Please check the connection and try again later.")
                    .setPositiveButton("Dismiss", null).show();
        }
    }

    /**
     * Remembers the row first so onActivityResult knows which event to update. The unknown-face
     * screen also gets the known faces and uses code 111; the known-face screen gets the timeline
     * flag and uses code 110.
     */
    public void startFacialRecognitionActivity(boolean isUnknownFace, FacialRecognitionItem item, int position) {
        mSelectedFacePosition = position;
        if (isUnknownFace) {
            Intent intent = new Intent(getParentFragment().getActivity(), FacialRecognitionUnknownFaceActivity.class);
            intent.putExtra(getString(R.string.intent_face), item);
            intent.putParcelableArrayListExtra(getString(R.string.intent_known_faces), mainActivity.getKnownFaces());
            startActivityForResult(intent, 111);
        } else {
            Intent intent = new Intent(getParentFragment().getActivity(), FacialRecognitionKnownFaceActivity.class);
            intent.putExtra(getString(R.string.intent_face), item);
            intent.putExtra("isTimeline", true);
            startActivityForResult(intent, 110);
        }
    }

    /**
     * Redraws the rows so they show or hide their selection controls.
     */
    public void setDeleteMultipleEventsMode(boolean deleteMultipleEventsMode) {
        mDeletingMultipleEvents = deleteMultipleEventsMode;
        mFeedEventArrayAdapter.notifyDataSetChanged();
    }

    public boolean getDeleteMultipleEventsMode() {
        return mDeletingMultipleEvents;
    }

    public void addEventId(FeedEventItem eventId) {
        if (!mSelectedEvents.contains(eventId))
            mSelectedEvents.add(eventId);
    }

    public void removeEventId(FeedEventItem eventId) {
        mSelectedEvents.remove(eventId);
    }

    @Override
    public void onStorageSpaceReceived(boolean isSuccess, Double percent) {
        Log.e("Feed**", "Storage space received: " + percent);
    }

    /**
     * Hidden when closed by the user, when the storage alert shows, when the camera is offline, or
     * at exactly 20. Levels 0 to 7 show the critical text and 8 to 19 the low text; other values
     * hide it. Example: a level of 12.6 rounds to 13, which shows low with "13%".
     */
    private void setupBatteryView(int battery) {
        if (mainActivity != null && mainActivity.mBatteryViewClosed) {
            hideBatteryView();
            return;
        }

        if (isStorageAlertViewVisible()) { // storage view is showing
            hideBatteryView();
            return;
        }

        if (!mCamera.isOnline()) {
            hideBatteryView();
            return;
        }

        // 20 returns early before any view lookup; it would also land in the hidden branch below.
        if (battery == 20) {
            hideBatteryView();
            return;
        }

        ImageView batteryImage = mRootView.findViewById(R.id.battery_image);
        ImageView batteryClose = mRootView.findViewById(R.id.battery_close);
        TextView batteryDescription = mRootView.findViewById(R.id.battery_description);
        TextView batteryPercent = mRootView.findViewById(R.id.battery_percent);
        LinearLayout batteryAlertView = mRootView.findViewById(R.id.battery_alert_view);

        if (battery >= 0 && battery < 8) {
            batteryAlertView.setVisibility(View.VISIBLE);
            batteryDescription.setText(getString(R.string.battery_critical));
            batteryPercent.setText(String.valueOf(battery) + "%");
            batteryImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icn_bat_lvl0));
        } else if (battery >= 8 && battery < 20) {
            batteryAlertView.setVisibility(View.VISIBLE);
            batteryDescription.setText(getString(R.string.battery_low));
            batteryPercent.setText(String.valueOf(battery) + "%");
            batteryImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icn_bat_lvl1));
        } else {
            batteryAlertView.setVisibility(View.GONE);
        }

        batteryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBatteryView();
                // Closing sets the activity flag, so the battery alert stays hidden on other
                // camera pages too.
                mainActivity.mBatteryViewClosed = true;
            }
        });
    }

    private void hideBatteryView() {
        ((LinearLayout) mRootView.findViewById(R.id.battery_alert_view)).setVisibility(View.GONE);
    }

    private boolean isStorageAlertViewVisible() {
        // Used by setupBatteryView so the two alerts never share the space.
        return (((LinearLayout) mRootView.findViewById(R.id.storage_alert_view)).getVisibility() == View.VISIBLE);
    }

    public void refreshStorageView() {
        if (mainActivity != null) {
            setupStorageView(mainActivity.mStorageSpace);
        }
    }

    /**
     * Hidden when closed by the user or on a premium plan. 80 to 97 shows the nearly-full text
     * with the percent and a close button; 98 and above shows the full text with no close button
     * or percent; below 80 it is hidden. Example: 85 shows the nearly-full text with "85%".
     */
    private void setupStorageView(int percent) {
        if (mainActivity != null && (mainActivity.mStorageViewClosed || MainActivity.isPremium(mainActivity.mSubscription))) {
            hideStorageView();
            return;
        }

        ImageView storageClose = mRootView.findViewById(R.id.storage_close);
        ImageView storageCloud = mRootView.findViewById(R.id.storage_cloud);
        TextView storageDescription = mRootView.findViewById(R.id.storage_description);
        TextView storageButton = mRootView.findViewById(R.id.storage_button);
        TextView storagePercent = mRootView.findViewById(R.id.storage_percent);
        LinearLayout storageAlertView = mRootView.findViewById(R.id.storage_alert_view);

        if (percent >= 80 && percent < 98) {
            storageAlertView.setVisibility(View.VISIBLE);
            storageClose.setVisibility(View.VISIBLE);
            storageDescription.setText(getString(R.string.cloud_eighty_full));
            storageButton.setText(getString(R.string.cloud_show_me));
            storagePercent.setText(String.valueOf(percent) + "%");
            storagePercent.setVisibility(View.VISIBLE);
            storageCloud.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cloud));
        } else if (percent >= 98) {
            storageAlertView.setVisibility(View.VISIBLE);
            storageClose.setVisibility(View.GONE);
            storageDescription.setText(getString(R.string.cloud_full));
            storageButton.setText(getString(R.string.cloud_upgrade));
            storagePercent.setVisibility(View.INVISIBLE);
            storageCloud.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cloud_full));
        } else {
            storageAlertView.setVisibility(View.GONE);
        }

        storageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStorageView();
                mainActivity.mStorageViewClosed = true;
            }
        });

        // Opens the subscription screen with the current plan and token; a validated purchase
        // returns under code 108.
        storageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to upgrade screen
                Intent subscriptionIntent = new Intent(getParentFragment().getActivity(), SubscriptionPageActivity.class);
                subscriptionIntent.putExtra("product_id", mainActivity.mSubscription);
                subscriptionIntent.putExtra("token", mainActivity.mToken);
                startActivityForResult(subscriptionIntent, 108);
            }
        });
    }

    public void hideStorageView() {
        ((LinearLayout) mRootView.findViewById(R.id.storage_alert_view)).setVisibility(View.GONE);
    }

    /**
     * The service answers through onUnknownFacialRecognitionReceived, which decides whether to
     * show the alert.
     */
    public void checkUnknownFacesAlert() {
        if (mStreamManager != null && mStreamServiceBound) {
            mStreamManager.getUnknownFaces(this);
        }
    }

    /**
     * Reuses the ratings overlay, hiding its star image and relabelling its three buttons; each
     * present call rewires the same buttons, so the last one shown owns them.
     */
    private void presentUnknownFacesAlert() {
        final FrameLayout contentView = mRootView.findViewById(R.id.ratings_content_view);
        TextView ratingTitle = mRootView.findViewById(R.id.rating_title);
        TextView subtitle = mRootView.findViewById(R.id.subtitle);
        Button starsButton = mRootView.findViewById(R.id.button_stars);
        Button issuesButton = mRootView.findViewById(R.id.button_issues);
        Button laterButton = mRootView.findViewById(R.id.button_later);

        ((LinearLayout) mRootView.findViewById(R.id.imageview)).setVisibility(View.GONE);
        ratingTitle.setText("Unknown Faces");
        subtitle.setText("There are 10 or more unknown faces.");
        starsButton.setText("Name the faces now");
        issuesButton.setText("Name the faces later");
        laterButton.setText("Dont ask me again");

        starsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.selectMenuItem(2);
                contentView.setVisibility(View.GONE);
            }
        });

        issuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setVisibility(View.GONE);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this choice stores the opt-out for the faces reminder.
                saveUnknownFacesAlert();
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the ratings prompt in the shared overlay; tapping outside the buttons closes it.
     */
    public void presentRatingsAlert() {
        final FrameLayout contentView = mRootView.findViewById(R.id.ratings_content_view);
        TextView ratingTitle = mRootView.findViewById(R.id.rating_title);
        TextView subtitle = mRootView.findViewById(R.id.subtitle);
        Button starsButton = mRootView.findViewById(R.id.button_stars);
        Button issuesButton = mRootView.findViewById(R.id.button_issues);
        Button laterButton = mRootView.findViewById(R.id.button_later);

        ((LinearLayout) mRootView.findViewById(R.id.imageview)).setVisibility(View.VISIBLE);

        ratingTitle.setText("Love Butterfleye?");
        subtitle.setText("Rate us 5 stars to let others know. Thanks!");
        starsButton.setText("5 Stars");
        issuesButton.setText("I'm having issues");
        laterButton.setText("Not Now");

        starsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store app link first and falls back to the web page when no app
                    // handles it.
                    startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getParentFragment().getActivity().getPackageName())));
                } catch (ActivityNotFoundException ex) { // Google Play app is not installed
                    startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getParentFragment().getActivity().getPackageName())));
                }
                contentView.setVisibility(View.GONE);
                saveRatingsAlert();
            }
        });

        issuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent faqIntent = new Intent(getParentFragment().getActivity(), FAQActivity.class);
                startActivity(faqIntent);
                contentView.setVisibility(View.GONE);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setVisibility(View.GONE);
            }
        });

        contentView.setVisibility(View.VISIBLE);
    }

    public void presentSubscriptionAlert() {
        Intent subscriptionIntent = new Intent(getParentFragment().getActivity(), SubscriptionPageActivity.class);
        subscriptionIntent.putExtra("product_id", mainActivity.mSubscription);
        subscriptionIntent.putExtra("token", mainActivity.mToken);
        startActivityForResult(subscriptionIntent, 108);
    }

    public void saveRatingsAlert() {
        // Only "Rate" stores the opt-out, so the other choices do not.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE).edit();
        editor.putBoolean("stop_remind_ratings", true);
        editor.apply();
    }

    /**
     * Same preferences file as the ratings opt-out, under its own key.
     */
    public void saveUnknownFacesAlert() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("daily_alerts", Context.MODE_PRIVATE).edit();
        editor.putBoolean("stop_remind_faces", true);
        editor.apply();
    }

    /**
     * Returns false with a toast when the Bluetooth service or adapter is unavailable or the
     * adapter is off.
     */
    private boolean isBluetoothEnabled() {
        BluetoothManager manager = null;
        try {
            manager = (BluetoothManager) getParentFragment().getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;

        if (adapter != null && !adapter.isEnabled()) {
            Log.e("BFBluetoothManager", "Bluetooth not enabled");
            showToast("Bluetooth must be enabled");
            return false;
        }

        if (adapter == null) {
            Log.e("BFBluetoothManager", "Bluetooth adapter not available");
            showToast("Bluetooth must be enabled");
            return false;
        }
        return true;
    }

    @Override
    public void onRtmpConnecting(String msg) {
        showToast(msg);
    }

    @Override
    public void onRtmpConnected(String msg) {
        showToast(msg);
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpStopped() {
        showToast("Stopped");
    }

    @Override
    public void onRtmpDisconnected() {
        showToast("Disconnected");
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpSocketException(SocketException e) {

    }

    @Override
    public void onRtmpIOException(IOException e) {

    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {

    }

    @Override
    public void onNetworkWeak() {
        showToast("Network weak");
    }

    @Override
    public void onNetworkResume() {
        showToast("Network resume");
    }

    @Override
    public void onStartAllStreamSuccess(JSONObject objects) {

    }

    @Override
    public void onStartStreamAllSuccess(String mainURL, String subURL) {

    }

    @Override
    public void onStopStreamSuccess() {

    }

    @Override
    public void onStopAllStreamSuccess() {

    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordStarted(String msg) {

    }

    @Override
    public void onRecordFinished(String msg) {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRecordIOException(IOException e) {

    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onLogoutSuccess() {

    }

    @Override
    public void onUserProfileReceived(JSONObject response) {

    }

    @Override
    public void onUserSubscriptionReceived(JSONObject response) {

    }

    @Override
    public void onKnownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onMoreKnownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onUnknownFacialRecognitionReceived(JSONArray response) {
        ArrayList<FacialRecognitionItem> unknownFaces = parseResponseToFaceItems(response);
        if (unknownFaces != null && unknownFaces.size() >= 10) {
            presentUnknownFacesAlert();
        }
    }

    /**
     * Entries that fail to parse are skipped, as in parseResponseToEventItems.
     */
    private ArrayList<FacialRecognitionItem> parseResponseToFaceItems(JSONArray array) {
        ArrayList<FacialRecognitionItem> facialRecognitionItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject feedEventItemData = (JSONObject) array.getJSONObject(i);
                FacialRecognitionItem item = new FacialRecognitionItem(feedEventItemData);
                facialRecognitionItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return facialRecognitionItems;
    }

    @Override
    public void onMoreUnknownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray response) {

    }

    @Override
    public void onSavedFacialRecognitionSuccess() {

    }

    @Override
    public void onCombinedFacesHandlerSuccess() {

    }

    @Override
    public void onCombinedFacesSuccess() {

    }

    @Override
    public void onDeleteFacesSuccess() {

    }

    @Override
    public void onDeleteSingleFaceSuccess() {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                if (mPlayer.getBufferedPercentage() < 80) {
                    mPlayButton.setVisibility(View.VISIBLE);
                    try {
                        ((AnimationDrawable) mPlayButton.getDrawable()).start();
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    mPlayButton.setVisibility(View.GONE);
                    try {
                        ((AnimationDrawable) mPlayButton.getDrawable()).stop();
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case Player.STATE_ENDED: break;
            case Player.STATE_IDLE: break;
            case Player.STATE_READY: // == isPlaying()
                if (mPlaceholder.getVisibility() == View.VISIBLE) return; // disregard if already shown
                if (isAudioEnabled()) {
                    mPlayer.setVolume(1);
                } else {
                    mPlayer.setVolume(0);
                }
                // The frame grabbed 1 second after playback becomes ready replaces the placeholder
                // at once and is saved; the saved copy is grey.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = mCameraFeed.getBitmap();
                        if (bitmap != null) {
                            mPlaceholder.setImageBitmap(bitmap);
                            saveScreenshotToInternalStorage(bitmap);
                        }
                    }
                }, 1000);
                mPlayButton.setVisibility(View.GONE);
                try {
                    ((AnimationDrawable) mPlayButton.getDrawable()).stop();
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
                TextView cameraName = mRootView.findViewById(R.id.camera_name);
                ImageView watermark = mRootView.findViewById(R.id.watermark);
                cameraName.setText("LIVE");
                cameraName.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_light));
                watermark.setVisibility(View.VISIBLE);
                Log.v("FeedFragment**", "Streaming started");
                mVideoReloadCounter = 0;

                // Started only once per session; stopMainFeed and the give-up path in
                // onPlayerError send the matching stop.
                if (mStreamManager != null && mStreamServiceBound && !mStreamLiveRecordingSent) {
                    mStreamManager.startLiveStreamRecording(mCamera.getId());
                    mStreamLiveRecordingSent = true;
                    Log.e("FeedFragment**", "Started Live Recording: " + mCamera.getId());
                }
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Play error type
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Log.e(TAG, "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
        }

        if (mPlaceholder.getVisibility() == View.VISIBLE) return; // disregard if already shown
        // Giving up clears the URL so the next tap asks the service for a new stream, ends live
        // recording and the talk session, frees the player and shows a timeout dialog.
        if (mVideoReloadCounter > 5) {
            mVideoReloadCounter = 0;
            resetStreaming();

            if (mStreamManager != null && mStreamServiceBound) {
                mStreamManager.stopStream(this.mCamera.getId(), this);
                int cameraPos = ((FeedsManagerFragment) getParentFragment()).getCurrentFragmentIndex() - 1;
                mCamera.setStreamURL(null);
                mainActivity.mCameras.set(cameraPos, mCamera);
                if (mStreamManager != null && mStreamServiceBound && mStreamLiveRecordingSent) {
                    mStreamManager.stopLiveStreamRecording(mCamera.getId());
                    mStreamLiveRecordingSent = false;
                    Log.e("FeedFragment**", "Stopped live stream recording: " + mCamera.getId());
                }
                resetPlayer();
            }
            refreshContent(null);
            showStreamingMessage("Streaming connection timed out. Please try again.");
            if (mPublisher != null)
                stop();
        } else { // reload the stream
            mHandler.postDelayed(mTryToStartStreamRunnable, 2000);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * Shows the message in a one-button dialog.
     */
    private void showStreamingMessage(String message) {
        new AlertDialog.Builder(getParentFragment().getContext()).setMessage(message).setNegativeButton("Dismiss", null).show();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Releases the player, sets it to null so startStreaming builds a new player and source next
     * time, resets the attempt count and allows content refreshes again.
     */
    private void resetPlayer() {
        if (mPlayer != null) {
            Log.e(TAG, "Reset player");
            mVideoReloadCounter = 0;
            mPlayer.stop();
            mPlayer.removeListener(this);
            mPlayer.release();
            mPlayer = null;
        }
        mShouldRefreshContent = true;
    }

    /**
     * The setting lives in a per-camera preferences file whose name and key are both the camera id
     * plus "_audio"; it defaults to on.
     */
    private boolean isAudioEnabled() {
        SharedPreferences audioPreferences = getActivity().getSharedPreferences(getAudioKey(), Context.MODE_PRIVATE);
        return (audioPreferences == null || audioPreferences.getBoolean(getAudioKey(), true));
    }

    private String getAudioKey() {
        return mCamera.getId() + "_audio";
    }

    /**
     * Cancels a previous save still running so only the newest frame is written.
     */
    private void saveScreenshotToInternalStorage(Bitmap viewBitmap) {
        if (mSaveScreenshotAsyncTask != null && !mSaveScreenshotAsyncTask.isCancelled())
            mSaveScreenshotAsyncTask.cancel(true);
        mSaveScreenshotAsyncTask = new SaveScreenshotAsyncTask();
        mSaveScreenshotAsyncTask.execute(viewBitmap);
    }

    /**
     * Writes a grey copy of the frame, by drawing it with saturation 0, as a PNG in app-private
     * storage under a per-camera name; the quality value has no effect for PNG. After saving it
     * reloads the placeholder from the file.
     */
    private class SaveScreenshotAsyncTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... params) {
            try {
                Bitmap viewBitmap = params[0];
                Bitmap bitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);

                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

                canvas.drawBitmap(viewBitmap, 0, 0, paint);

                // Checked before opening the file because the write needs the activity's context.
                if (mainActivity == null) { // disregard if the activity has been destroyed
                    return null;
                }

                FileOutputStream outputStream = mainActivity.openFileOutput(getScreenshotKey(), Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updatePlaceholder();
        }
    }

    /**
     * Returns null when the activity is gone or no readable file exists; errors are only printed.
     */
    private Bitmap getScreenshot() {
        Bitmap thumbnailImage = null;
        try {
            if (mainActivity == null) {
                return null;
            }
            File filePath = mainActivity.getFileStreamPath(getScreenshotKey());
            FileInputStream fi = new FileInputStream(filePath);
            thumbnailImage = BitmapFactory.decodeStream(fi);
            fi.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return thumbnailImage;
    }

    private String getScreenshotKey() {
        return mCamera.getId() + "_screenshot";
    }

    /**
     * Keeps the current image when no screenshot has been saved.
     */
    private void updatePlaceholder() { // set placeholder using saved screenshot if applicable
        Bitmap rs = getScreenshot();
        if (rs != null) {
            mPlaceholder.setImageBitmap(rs);
        }
    }

    @Override
    public void onTimelineVideoURLReceived(String eventReformattedURL, int position, String thumbnailUrl) {
        mFeedEventItems.get(position).mVideoUrl = eventReformattedURL;
        mFeedEventItems.get(position).mThumbnailUrl = thumbnailUrl;
    }

    public void getTimelineVideoURL(String eventId, int position) {
        if (mStreamManager != null && mStreamServiceBound) {
            mStreamManager.getTimelineURL(mCamera.getId(), eventId, position, this);
        }
    }

    /**
     * Matches the event by video id and stores its video and thumbnail URLs; an unknown id is
     * ignored and the intent must carry extras.
     */
    public void handleAWSResults(Intent intent) {
        Bundle extras = intent.getExtras();
        String eventId = extras.getString(getString(R.string.aws_video_id));
        String eventUrl = extras.getString(getString(R.string.aws_video_url));
        String thumbnailUrl = extras.getString(getString(R.string.aws_thumbnail_url));
        int position = getIndexByVideoId(eventId, mFeedEventItems);
        if (position != -1) {
            mFeedEventItems.get(position).mVideoUrl = eventUrl;
            mFeedEventItems.get(position).mThumbnailUrl = thumbnailUrl;
        }
    }

    /**
     * Does nothing before the view exists, since it looks up views in mRootView.
     */
    private void showCustomProgressBar(String text) {
        if (mRootView == null) return;
        FrameLayout mProgressBar = mRootView.findViewById(R.id.custom_progress_bar);
        ((TextView) mRootView.findViewById(R.id.progress_text)).setText(text);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideCustomProgressBar() {
        if (mRootView == null) return;
        ((FrameLayout) mRootView.findViewById(R.id.custom_progress_bar)).setVisibility(View.GONE);
    }

    /**
     * False without an activity; this decides whether the list keeps a notice row at index 0.
     */
    public boolean hasSubscription() {
        if (mainActivity != null) {
            return MainActivity.isPremium(mainActivity.mSubscription);
        }
        return false;
    }

    @Override
    public void subscriptionTapped() {
        presentSubscriptionAlert();
    }

    public boolean isLatestFWVersion() {
        // A missing activity or empty latest version counts as up to date. Example: camera "2.1.4"
        // gives 214 and latest "2.1.5" gives 215, so the camera is behind.
        if (mainActivity == null || mainActivity.mLatestFWVersion.isEmpty()) return true;
        // Compares the versions as integers with their dots removed, as camera settings does: the
        // camera is up to date when its version is at least the latest.
        return ((Integer.parseInt(mCamera.getFWVersion().replace(".", "")) >= Integer.parseInt(mainActivity.mLatestFWVersion.replace(".", ""))));
    }

    /**
     * When the firmware is behind, the parent is asked to update its settings action; errors there
     * are only printed.
     */
    private void checkSettingNotification() {
        if (!isLatestFWVersion()) {
            try {
                FeedsManagerFragment fragment = (FeedsManagerFragment) getParentFragment();
                if (fragment != null)
                    fragment.updateActionSettings();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True only when no player exists and play has not been tapped since the last resetPlayer.
     */
    public boolean shouldRefresh() {
        return mPlayer == null && mShouldRefreshContent;
    }
}
