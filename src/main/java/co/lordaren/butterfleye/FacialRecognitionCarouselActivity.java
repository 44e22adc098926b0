/*
 * Shows the faces handed over in the intent as a swipeable carousel, with the current face's
 * bounding box, tag, timestamp and page counter, plus buttons to play that face's HLS recording,
 * delete it, or flip orientation. onCreate binds BFStreamManagerService; deleting, fetching more
 * faces and refreshing signed video URLs go through that service once the binding callback has set
 * the manager and bound flag, and results come back through onDeleteSingleFaceSuccess,
 * onFetchFaceBucketSuccess and onTimelineVideoURLReceived. Video renders into a Surface made when
 * the texture view's SurfaceTexture becomes available, and the lazily built ExoPlayer reports to
 * onPlayerStateChanged and onPlayerError, which swap between the video layout and the carousel
 * chrome. Page-dependent views are all refreshed from the carousel's current item.
 */
package co.lordaren.butterfleye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as callback for the stream service, the facial recognition service and the player; among
 * the overrides, the delete, face-bucket, timeline-URL, player-state and player-error callbacks do
 * work and the rest are empty.
 */
public class FacialRecognitionCarouselActivity extends AppCompatActivity implements BFFacialRecognitionServiceCallback, Player.EventListener, BFStreamServiceCallback {

    private static final String TAG = FacialRecognitionCarouselActivity.class.getSimpleName() + "**";

    /**
     * Set by mConnectionStream once the bind completes and cleared in onDestroy; each call on it
     * is first guarded by mFacialRecognitionServiceBound.
     */
    private BFStreamManagerService mFacialRecognitionManager;
    private ZoomableTextureView mZoomableTextureView;
    private boolean mFacialRecognitionServiceBound = false;
    /**
     * Built from the texture view's SurfaceTexture when it becomes available and released and
     * nulled when it is destroyed; playVideo hands the player whatever this holds at that moment.
     */
    private Surface mSurface;
    /**
     * Kept after playVideo so onPlayerError can re-prepare the same source without rebuilding it.
     */
    private HlsMediaSource mHlsMediaSource;
    private SimpleExoPlayer mPlayer;
    private ImageView mPlayButton;
    private PlayerControlView mController;
    private ImageView mCloseButton;
    private FrameLayout mPlaceholder;
    private ImageView mBoundingBox;
    /**
     * Whether the overlay chrome is meant to be visible; updateBoundingBox re-shows the box only
     * while this is true, so hiding the UI with a tap keeps the box hidden across page changes.
     */
    private boolean mShowBoundingBox = true;
    private FacialRecognitionItem mFace;
    private ArrayList<FacialRecognitionItem> mFaces;
    /**
     * True while the last batch had 10 or more faces, meaning more may exist; cleared as soon as a
     * fetch starts so settling again near the end cannot fire a second request before the first
     * returns.
     */
    private boolean mLoadMoreFaces = false;
    /**
     * The activity itself, passed as the service callback from anonymous listeners where this
     * would mean the listener.
     */
    private FacialRecognitionCarouselActivity self = this;
    private CarouselView mCarouselView;
    /**
     * Index of the last settled page; used to restore the position after setPageCount resets the
     * carousel and to pick the item whose signed URL gets refreshed.
     */
    private int currentPage = 0;
    /**
     * Count of consecutive player errors; onPlayerError retries while it is below 5 and
     * onPlayerStateChanged resets it on READY.
     */
    private int retryCount = 0;
    /**
     * Runs the delayed bounding-box updates; all its pending callbacks are removed in onDestroy
     * before it is nulled.
     */
    private Handler mHandler = new Handler();
    private LocalBroadcastManager mBroadcaster;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_carousel);
        Toolbar myToolbar = findViewById(R.id.facial_recognition_tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_close);

        // mFace is only used to find the starting page and for its tag and identified-faces id;
        // mFaces backs every carousel page.
        mFace = getIntent().getExtras().getParcelable(getString(R.string.intent_face));
        mFaces = getIntent().getExtras().getParcelableArrayList(getString(R.string.intent_face_bucket));
        // A bucket of 10 or more is taken to mean more pages may exist: 10 faces enable paging, 9
        // do not.
        if(mFaces.size() >= 10){
            mLoadMoreFaces = true;
        }

        // Binding is asynchronous, so mFacialRecognitionManager stays null until
        // onServiceConnected; the delete button and paging check the bound flag for that reason.
        Intent i = new Intent(this, BFStreamManagerService.class);
        bindService(i, mConnectionStream, Context.BIND_AUTO_CREATE);
        mCarouselView = findViewById(R.id.carouselView);
        // Must run before updateTimestamp and updateIndicator below, since they read the
        // carousel's current item, which setupCarousel positions.
        setupCarousel();
        mZoomableTextureView = findViewById(R.id.videoview);
        mZoomableTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Playback needs a Surface rather than the SurfaceTexture; hiding the video layout
                // here keeps the carousel showing until the user presses play.
                mSurface = new Surface(surface);
                hideVideoLayout();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Nulling after release stops playVideo from handing the player a released
                // surface; returning true lets the view release the SurfaceTexture itself.
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        mZoomableTextureView.setZoomableTextureViewTouchListener(new ZoomableTextureView.ZoomableTextureViewTouchListener() {
            @Override
            public void onTap() {
                if (mController != null) {
                    if (mController.isVisible()) {
                        mController.hide();
                    } else {
                        mController.show();
                    }
                }
            }
        });
        mCloseButton = findViewById(R.id.close_video_imageview);
        mPlayButton = findViewById(R.id.play_button);
        mPlaceholder = findViewById(R.id.placeholder);
        mBoundingBox = findViewById(R.id.bounding_box);
        TextView tagTv = findViewById(R.id.tag);
        Button playButton = findViewById(R.id.facial_recognition_play);
        Button deleteButton = findViewById(R.id.facial_recognition_delete);
        tagTv.setText(mFace.mTag);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the item under the carousel rather than mFace, since the user may have
                // swiped; faces with no recording URL ignore the press.
                FacialRecognitionItem item = mFaces.get(mCarouselView.getCurrentItem());
                if (item.mVideoRecordingUrl != null) {
                    playVideo();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the progress overlay and asks the service to delete;
                // onDeleteSingleFaceSuccess later hides the overlay and removes the face. If the
                // service is not bound yet, only a toast is shown.
                if (mFacialRecognitionManager != null && mFacialRecognitionServiceBound) {
                    FacialRecognitionItem item = mFaces.get(mCarouselView.getCurrentItem());
                    showCustomProgressBar(getString(R.string.progress_deleting));
                    mFacialRecognitionManager.deleteSingleFaces(item.mId, self);
                } else {
                    Toast.makeText(FacialRecognitionCarouselActivity.this, "Unable to delete, try again", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback, returns to the carousel and chrome, then recomputes the box
                // after 250 ms so it uses the carousel's size after the visibility changes have
                // been laid out.
                mPlayer.stop();
                hideVideoLayout();
                showUI();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBoundingBox();
                    }
                }, 250);
            }
        });

        // Both the video and the image fullscreen buttons flip orientation the same way.
        ImageView fullscreenToggle = findViewById(R.id.fullscreen_toggle);
        fullscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOrientation();
            }
        });

        ImageView imageFullscreenToggle = findViewById(R.id.image_fullscreen);
        imageFullscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOrientation();
            }
        });

        // The box is delayed 500 ms because the carousel's width and height read zero before the
        // first layout pass, and updateBoundingBox scales by them.
        updateTimestamp();
        updateIndicator();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBoundingBox();
            }
        }, 500);

        checkStatusBar();

        checkToolBar();

        // Used by sendUpdatedURL to broadcast refreshed video URLs.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When a configuration change reaches this method, the orientation-dependent chrome is
        // reapplied and the box recomputed after 250 ms, once the carousel has its new size.
        super.onConfigurationChanged(newConfig);
        checkStatusBar();
        checkToolBar();
        updateTimestamp();
        updateIndicator();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBoundingBox();
            }
        }, 250);
    }

    /**
     * Requests the opposite of the current orientation; any value other than portrait or landscape
     * leaves the request unchanged, and afterwards the activity stays locked to what was
     * requested.
     */
    private void changeOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Landscape hides the status bar with the fullscreen flag; portrait clears it.
     */
    private void checkStatusBar() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void checkToolBar(){
        Toolbar toolbar = findViewById(R.id.facial_recognition_tool_bar);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Video layout and carousel are mutually exclusive; the fullscreen button frame goes with the
     * carousel.
     */
    private void hideVideoLayout() {
        RelativeLayout videoLayout = findViewById(R.id.video_layout);
        videoLayout.setVisibility(View.GONE);
        mCarouselView.setVisibility(View.VISIBLE);
        FrameLayout fullscreenQualityFrame = findViewById(R.id.fullscreen_frame);
        fullscreenQualityFrame.setVisibility(View.VISIBLE);
    }

    private void showVideoLayout() {
        RelativeLayout videoLayout = findViewById(R.id.video_layout);
        videoLayout.setVisibility(View.VISIBLE);
        mCarouselView.setVisibility(View.GONE);
        FrameLayout fullscreenQualityFrame = findViewById(R.id.fullscreen_frame);
        fullscreenQualityFrame.setVisibility(View.GONE);
    }

    /**
     * Chrome, bounding box and toolbar are shown together and mShowBoundingBox kept in step, so
     * later page changes redraw the box.
     */
    private void showUI() {
        RelativeLayout detailsLayout = findViewById(R.id.info_layout);
        LinearLayout buttonsLayout = findViewById(R.id.buttons_layout);
        detailsLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        mBoundingBox.setVisibility(View.VISIBLE);
        mShowBoundingBox = true;
        Toolbar toolbar = findViewById(R.id.facial_recognition_tool_bar);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showUI; clearing mShowBoundingBox keeps updateBoundingBox from re-showing the box.
     */
    private void hideUI() {
        RelativeLayout detailsLayout = findViewById(R.id.info_layout);
        LinearLayout buttonsLayout = findViewById(R.id.buttons_layout);
        detailsLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        mBoundingBox.setVisibility(View.GONE);
        mShowBoundingBox = false;
        Toolbar toolbar = findViewById(R.id.facial_recognition_tool_bar);
        toolbar.setVisibility(View.GONE);
    }

    private void setupCarousel() {
        // Page count is set first so the index passed to setCurrentItem below is within range.
        mCarouselView.setPageCount(mFaces.size());
        mCarouselView.pauseCarousel();
        mCarouselView.stopCarousel();
        mCarouselView.setIndicatorVisibility(View.INVISIBLE);
        for (FacialRecognitionItem item : mFaces) {
            // The starting page is the first face whose thumbnail URL equals mFace's; with no
            // match the carousel stays on page 0.
            if (mFace.mThumbnailUrl.equals(item.mThumbnailUrl)) {
                int index = mFaces.indexOf(item);
                mCarouselView.setCurrentItem(index);
                currentPage = index;
                break;
            }
        }
        mCarouselView.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                // Each page inflates a fresh zoomable view and loads its thumbnail bitmap with
                // Glide asynchronously; the image appears when onResourceReady fires.
                final PhotoView photoView = (PhotoView) getLayoutInflater().inflate(R.layout.zoomable_photo_view, null);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FacialRecognitionItem item = mFaces.get(position);
                GlideApp.with(FacialRecognitionCarouselActivity.this).asBitmap().load(Uri.parse(item.mThumbnailUrl)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        photoView.setImageBitmap(resource);
                    }
                });

                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chrome visibility is judged from the info layout, so a tap hides
                        // everything when it is shown and restores everything when it is not.
                        RelativeLayout additionalLayout = findViewById(R.id.info_layout);
                        if (additionalLayout.getVisibility() == View.VISIBLE) {
                            hideUI();
                        } else {
                            showUI();
                        }
                    }
                });

                return photoView;
            }
        });

        mCarouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int page) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Idle is when the page has settled. Settling is ignored.
                switch (i) {
                    // On settle, the saved page and every page-dependent view are refreshed, then
                    // more faces may be fetched.
                    case ViewPager.SCROLL_STATE_IDLE:
                        currentPage = mCarouselView.getCurrentItem();
                        updateIndicator();
                        updateTimestamp();
                        updateBoundingBox();
                        if (mLoadMoreFaces && mFacialRecognitionServiceBound) {
                            // Fetches when the settled page is one of the last two: with 10 faces,
                            // index 8 or 9 triggers, index 7 does not.
                            if (mCarouselView.getCurrentItem() > mFaces.size() - 3) {
                                mLoadMoreFaces = false;
                                // The cursor is the last loaded face's numeric timeStamp minus 1,
                                // sent as a string; a last timestamp of 1000 gives "999".
                                String lastId = Long.toString(mFaces.get(mFaces.size() - 1).timeStamp - 1);
                                showCustomProgressBar(getString(R.string.progress_loading));
                                mFacialRecognitionManager.getFaceBucket(mFace.mIdentifiedFacesId, lastId, self);
                            }
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // The box belongs to the settled page, so it disappears while dragging and
                        // is redrawn on idle if mShowBoundingBox allows.
                        mBoundingBox.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    private void hideBoundingBox() {
        mBoundingBox.setVisibility(View.GONE);
    }

    /**
     * The face's mLeft, mTop, mWidth and mHeight are fractions of the carousel size; mWidth 0.25
     * on a 1080-pixel-wide carousel gives 270 px, and mLeft -0.02 gives -22, clamped to 0.
     */
    private void updateBoundingBox() {
        if (mShowBoundingBox) {
            mBoundingBox.setVisibility(View.VISIBLE);
        }
        FacialRecognitionItem item = mFaces.get(mCarouselView.getCurrentItem());
        int width = Math.round(item.mWidth * mCarouselView.getWidth());
        int height = Math.round(item.mHeight * mCarouselView.getHeight());
        int top = Math.round(item.mTop * mCarouselView.getHeight());
        int left = Math.round(item.mLeft * mCarouselView.getWidth());
        if (top < 0) {
            top = 0;
        }
        if (left < 0) {
            left = 0;
        }
        // Position is set through the left and top margins of the RelativeLayout params; width and
        // height are not shortened when a side was clamped.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBoundingBox.getLayoutParams();
        params.setMargins(left, top, 0, 0);
        params.height = height;
        params.width = width;
        mBoundingBox.setLayoutParams(params);
    }

    private void updateIndicator() {
        TextView pageIndicator = findViewById(R.id.pageIndicator);
        // Both numbers are padded to two characters, so page 3 of 12 reads " 3/12".
        pageIndicator.setText(String.format("%2d/%2d", (mCarouselView.getCurrentItem() + 1), mFaces.size()));
    }

    private void updateTimestamp() {
        TextView timestampIndicator = findViewById(R.id.timestamp);
        // Shows the item's mTimeStamp text, not the numeric timeStamp used as the paging cursor.
        timestampIndicator.setText(mFaces.get(mCarouselView.getCurrentItem()).mTimeStamp);
    }

    /**
     * Swaps to the video layout, hides the box and shows the loading animation before building the
     * source, so the user sees progress while the stream buffers.
     */
    private void playVideo() {
        showVideoLayout();
        hideBoundingBox();
        startAnimating(true);
        FacialRecognitionItem item = mFaces.get(mCarouselView.getCurrentItem());
        // The same bandwidth meter feeds both the data source factory and its HTTP factory; the
        // user agent is derived from the app name.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                bandwidthMeter, new DefaultHttpDataSourceFactory(Util.getUserAgent(this,
                getResources().getString(R.string.app_name)), bandwidthMeter));
        // A new HLS source is built on every play from the current item's URL, while the player
        // below is built once and reused.
        mHlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).
                createMediaSource(Uri.parse(item.mVideoRecordingUrl));
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            // Play-when-ready makes playback start as soon as prepare reaches READY, which also
            // triggers onPlayerStateChanged.
            mPlayer.setPlayWhenReady(true);
            mPlayer.addListener(this);
        }

        if (mController == null) {
            mController = findViewById(R.id.controller);
        }
        try {
            // Failures here are only printed, leaving the video layout and loading animation on
            // screen.
            mPlayer.setVideoSurface(mSurface);
            mPlayer.prepare(mHlsMediaSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing until both views are found in onCreate. Each branch resets the image so
     * getDrawable returns the animation drawable; a failed cast is caught and printed.
     */
    private void startAnimating(boolean on) {
        if (mPlaceholder == null || mPlayButton == null) return;
        if (on) {
            try {
                mPlaceholder.setVisibility(View.VISIBLE);
                mPlayButton.setImageResource(R.drawable.loading_animation);
                AnimationDrawable loadingAnimation = (AnimationDrawable) mPlayButton.getDrawable();
                loadingAnimation.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mPlaceholder.setVisibility(View.GONE);
                mPlayButton.setImageResource(R.drawable.loading_animation);
                AnimationDrawable loadingAnimation = (AnimationDrawable) mPlayButton.getDrawable();
                loadingAnimation.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The service runs in this process, so the binder is cast to its LocalBinder to get the
     * instance. On disconnect only the flag is cleared; callers check the flag before using the
     * manager.
     */
    private ServiceConnection mConnectionStream = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            BFStreamManagerService.LocalBinder binder = (BFStreamManagerService.LocalBinder) service;
            mFacialRecognitionManager = binder.getService();
            mFacialRecognitionServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mFacialRecognitionServiceBound = false;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only after a first playVideo, so it is released only if built.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        // Unbinding is skipped when not bound, since unbindService throws for a connection that is
        // not registered.
        if (mFacialRecognitionServiceBound) {
            unbindService(mConnectionStream);
            mFacialRecognitionManager = null;
            mFacialRecognitionServiceBound = false;
        }
        // Removing pending callbacks keeps a delayed updateBoundingBox from running after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mHandler  = null;
        mBroadcaster = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt on every prepare with the confirm item hidden.
        menu.clear();
        inflater.inflate(R.menu.mainmenu, menu);
        menu.findItem(R.id.confirm).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the close icon set as the up indicator, finishes the
        // activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeleteSingleFaceSuccess() {
        // Removes the face at the carousel's position when the reply arrives, then rebuilds the
        // pages and returns to the saved page.
        FacialRecognitionItem item = mFaces.get(mCarouselView.getCurrentItem());
        mFaces.remove(item);
        hideCustomProgressBar();
        if (mFaces.size() != 0) {
            mCarouselView.setPageCount(mFaces.size());
            mCarouselView.setCurrentItem(currentPage);
            updateIndicator();
            updateBoundingBox();
            updateTimestamp();
        } else {
            // With nothing left to show, the activity returns RESULT_OK and closes.
            setResult(RESULT_OK);
            finish();
        }

    }


    /**
     * Shared overlay for deleting and loading; every path that shows it passes the text to
     * display.
     */
    private void showCustomProgressBar(String text) {
        FrameLayout progressDialog = findViewById(R.id.custom_progress_bar);
        TextView progressText = findViewById(R.id.progress_text);
        progressText.setText(text);
        progressDialog.setVisibility(View.VISIBLE);
    }

    private void hideCustomProgressBar() {
        FrameLayout progressDialog = findViewById(R.id.custom_progress_bar);
        progressDialog.setVisibility(View.GONE);
    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray response) {
        ArrayList<FacialRecognitionItem> addItems = parseResponseToItems(response);
        // Paging re-arms only when this batch has 10 or more items; a shorter batch leaves
        // mLoadMoreFaces false, so no further fetches happen.
        if (addItems.size() >= 10) {
            mLoadMoreFaces = true;
        }
        hideCustomProgressBar();
        mFaces.addAll(addItems);
        // Setting the page count resets the carousel, so currentPage is restored to keep the user
        // on the same face.
        mCarouselView.setPageCount(mFaces.size());
        mCarouselView.setCurrentItem(currentPage);
        updateIndicator();
    }

    private ArrayList<FacialRecognitionItem> parseResponseToItems(JSONArray response) {
        ArrayList<FacialRecognitionItem> items = new ArrayList<>();

        // Entries that fail to parse are printed and skipped, so the list can be shorter than the
        // response, which also counts against the threshold of 10.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject object = response.getJSONObject(i);
                FacialRecognitionItem result = new FacialRecognitionItem(object);
                items.add(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * The remaining player listener overrides are empty; state changes and errors drive the
     * screen.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // On READY, the chrome and loading animation go away and the controls attach to the
            // player and show with a 2000 ms timeout.
            case Player.STATE_READY:
                hideUI();
                startAnimating(false);
                mController.setPlayer(mPlayer);
                mController.show();
                mController.setShowTimeoutMs(2000);
                // Playing resets the retry budget, so only errors in a row count.
                retryCount = 0;
                FacialRecognitionItem item = mFaces.get(currentPage);
                if (item != null) {
                    // URLs carrying the X-Amz-Algorithm query parameter are AWS presigned URLs;
                    // for those, a fresh timeline URL is requested for this item, with currentPage
                    // as the index the reply is written back to.
                    if (!item.mVideoId.isEmpty() && item.mVideoRecordingUrl.contains("X-Amz-Algorithm=")) {
                        getTimelineVideoURL(item.mCameraId, item.mVideoId, currentPage);
                    }
                }
                break;

            case Player.STATE_ENDED:
                // When the video ends, the carousel and chrome return and the player is stopped so
                // the next play prepares anew.
                showUI();
                hideVideoLayout();
                mPlayer.stop();
                mZoomableTextureView.clearFocus();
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
    public void onPlayerError(ExoPlaybackException error) {
        // Errors 1 to 5 in a row each reset the player and re-prepare the same source; the sixth
        // shows a toast, resets the count and returns to the carousel.
        if (retryCount < 5) {
            mPlayer.stop(true);
            try {
                mPlayer.prepare(mHlsMediaSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
            retryCount++;
        } else {
            Toast.makeText(this, "Couldn't play video", Toast.LENGTH_SHORT).show();
            retryCount = 0;
            hideVideoLayout();
            showUI();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Stream-service callbacks from here on are empty on this screen, except getTimelineVideoURL
     * and onTimelineVideoURLReceived.
     */
    @Override
    public void onMultipleSignInAlert() {

    }

    @Override
    public void onStartStreamSuccess(String url) {

    }

    @Override
    public void onStartStreamAllSuccess(String mRTMPUrl, String mStreamKey) {

    }

    @Override
    public void onStartStreamFailed(String event, int statusCode, String url) {

    }

    @Override
    public void onDeleteEventResult(FeedEventItem result) {

    }

    @Override
    public void onStartTranscodingSuccess(int streamIndex) {

    }

    @Override
    public void onStopStreamSuccess() {

    }

    @Override
    public void onStartAllStreamSuccess(JSONObject responseJson) {

    }

    @Override
    public void onDeleteMultipleEventResult(ArrayList<FeedEventItem> result) {

    }

    @Override
    public void onStopAllStreamSuccess() {

    }

    @Override
    public void onUserSubscriptionReceived(JSONObject responseJson) {

    }

    @Override
    public void onUserProfileReceived(JSONObject responseJson) {

    }

    @Override
    public void onSavedFacialRecognitionSuccess() {

    }

    @Override
    public void onLogoutSuccess() {

    }

    @Override
    public void onCombinedFacesSuccess() {

    }

    @Override
    public void onCombinedFacesHandlerSuccess() {

    }

    @Override
    public void onDeleteFacesSuccess() {

    }

    @Override
    public void onKnownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onUnknownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onMoreKnownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onMoreUnknownFacialRecognitionReceived(JSONArray response) {

    }

    @Override
    public void onFeedEventReceived(JSONArray response) {

    }

    /**
     * Does nothing while the service is unbound; otherwise the reply comes to
     * onTimelineVideoURLReceived with the same index.
     */
    public void getTimelineVideoURL(String cameraId, String videoId, int eventIndex) {
        if (mFacialRecognitionManager != null && mFacialRecognitionServiceBound) {
            mFacialRecognitionManager.getTimelineURL(cameraId, videoId, eventIndex, this);
        }
    }

    @Override
    public void onTimelineVideoURLReceived(String url, int index, String thumbnailUrl) {
        // The refreshed URL replaces the stored one at the requested index, so the next play on
        // that face uses it.
        mFaces.get(index).mVideoRecordingUrl = url;
        sendUpdatedURL(mFaces.get(index).mVideoId, url, thumbnailUrl);
    }

    private void sendUpdatedURL(String videoId, String url, String thumbnailUrl) {
        // Sent through LocalBroadcastManager, so it reaches only receivers in this app process
        // registered for the "AWS" action, carrying the video id, new URL and thumbnail URL.
        Intent i = new Intent("AWS");
        i.putExtra(getString(R.string.aws_video_id), videoId);
        i.putExtra(getString(R.string.aws_video_url), url);
        i.putExtra(getString(R.string.aws_thumbnail_url), thumbnailUrl);
        mBroadcaster.sendBroadcast(i);
    }

    @Override
    public void onVideoDownloadUrlReceived(String url) {
    }

    @Override
    public void onStorageSpaceReceived(boolean success, Double availableStorage) {

    }

    @Override
    public void onRTMPUrlReceived(boolean success, String url) {

    }
}
