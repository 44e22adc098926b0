/*
 * Binds feed events to list rows and plays the selected event's HLS video inline inside its own
 * row. Tapping a row that has a video stores its position in itemSelected and rebinds the list;
 * the rebind of that row points the shared view fields at its texture view, controller and
 * overlays, stops earlier playback and hands a Surface to playVideo. playVideo creates a single
 * SimpleExoPlayer on first use and registers the adapter as its listener, whose callbacks end the
 * loading animation, collapse the row at the end of the clip, and retry or give up on errors. Rows
 * also load Glide thumbnails cropped around a detected face, offer a transcoding and delete menu,
 * and show checkboxes in the fragment's multi-delete mode. stopCurrentFeed and unbind release the
 * player.
 */
package co.lordaren.butterfleye;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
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
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Because the adapter is also the player listener, its callbacks act on whichever row is selected
 * through the shared view fields, not on a row passed in.
 */
class FeedEventArrayAdapter extends ArrayAdapter<FeedEventItem> implements Player.EventListener {
    /**
     * View type constants, also used as return values of getItemViewType; they must stay below
     * getViewTypeCount.
     */
    private final static int TYPE_SUBSCRIPTION = 0;
    private final static int TYPE_TIMELINE_EVENT = 1;

    /**
     * Position of the one row that plays video inline, or NO_ITEM_SELECTED when no row does; row
     * clicks, the close button, clip end and stopCurrentFeed all change it.
     */
    private int itemSelected = NO_ITEM_SELECTED;
    /**
     * The fields from here down to mPlayButton point at views in one row: the video fields are
     * repointed when the selected row is bound, and eventText and constraintLayout whenever any
     * row is bound.
     */
    ZoomableTextureView mCameraFeed;
    SimpleExoPlayer mPlayer;
    PlayerControlView mController;
    HlsMediaSource mHlsMediaSource;
    FrameLayout mPlaceHolder;
    RelativeLayout eventText;
    ConstraintLayout constraintLayout;
    FeedEventInterface feedEventInterface;
    /**
     * Maps a row position to the Surface built from that row's texture, so rebinding the selected
     * row can start playback at once instead of waiting for a new SurfaceTexture; entries are
     * removed and released when the texture is destroyed.
     */
    HashMap<Integer, Surface> mSurfaces;
    ImageView mPlayButton;
    /**
     * Counts consecutive prepare retries after player errors; only resetPlayer sets it back to
     * zero.
     */
    private int retryCount = 0;

    //This allows callbacks to be made to the parent fragment
    private FeedFragment feedFragment;
    /**
     * Same value as the literal -1 that the close button writes into itemSelected.
     */
    private static final int NO_ITEM_SELECTED = -1;

    /**
     * Host callbacks for switching fullscreen on a position, forcing portrait orientation, and
     * handling a tap on the subscription row.
     */
    interface FeedEventInterface {
        void fullscreenToggled(int itemId);
        void forcePortraitMode();
        void subscriptionTapped();
    }

    /**
     * Resource id 0 is passed because getView inflates its own layouts for both view types.
     */
    FeedEventArrayAdapter(@NonNull Context context, @NonNull ArrayList<FeedEventItem> objects, FeedFragment fragment,
                          FeedEventInterface feedEventInterface) {
        super(context, 0, objects);
        this.feedFragment = fragment;
        this.feedEventInterface = feedEventInterface;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
        View listItemView;

        // Each view type inflates its own layout; the ListView recycles a view only into a row of
        // the same type.
        switch (getItemViewType(position)) {
            case TYPE_SUBSCRIPTION:
                listItemView = convertView;
                // The subscription listener is attached only when the view is inflated, since
                // recycled subscription views keep it.
                if (listItemView == null) {
                    listItemView = LayoutInflater.from(getContext()).inflate(R.layout.feed_event_subscription_item, parent, false);
                    FrameLayout button = listItemView.findViewById(R.id.subscription_timeline_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (feedEventInterface != null) {
                                feedEventInterface.subscriptionTapped();
                            }
                        }
                    });
                }

                break;
            default:
                // While the player loads or plays, the selected row's own view is returned as it
                // is, so its surface and controller are not rebuilt and the clip is not
                // restarted. Every other row is bound to its position.
                if (convertView != null && position == itemSelected && mPlayer != null &&
                        mPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE &&
                        convertView.findViewById(R.id.event_videoview) == mCameraFeed) {
                    return convertView;
                } else {
                    listItemView = convertView;
                    if (listItemView == null) {
                        listItemView = LayoutInflater.from(getContext()).inflate(
                                R.layout.feed_event_item, parent, false);
                    }

                    // A null element leaves the recycled row as it was, with no rebinding.
                    final FeedEventItem item = getItem(position);

                    if (item == null) {
                        return listItemView;
                    }
                    TextView eventTypeTextView = listItemView.findViewById(R.id.event_type_textview);
                    TextView timeIntervalTextView = listItemView.findViewById(R.id.time_interval_textview);
                    final ImageView thumbnailImageView = listItemView.findViewById(R.id.feed_thumbnail_imageview);
                    final ImageView videoDownload = listItemView.findViewById(R.id.video_download);
                    final ProgressBar transcoding = listItemView.findViewById(R.id.transcoding);
                    ConstraintLayout eventItemConstraintLayout = listItemView.findViewById(R.id.event_item);
                    eventTypeTextView.setText(item.mEventDescription);
                    timeIntervalTextView.setText(item.mTimeStamp);
                    thumbnailImageView.setClickable(false);
                    // A thumbnail that arrives after the row was bound to another item is dropped.
                    thumbnailImageView.setTag(item);
                    eventText = listItemView.findViewById(R.id.event_text_layout);
                    constraintLayout = listItemView.findViewById(R.id.constraint_layout);

                    // Recycled rows would otherwise show the previous item's image until Glide
                    // delivers the new one, so the logo and round border are set first.
                    thumbnailImageView.setImageResource(R.drawable.logo);
                    thumbnailImageView.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.thumbnail_round_boarder));

                    // The literal "NA" means there is no thumbnail URL; the item's icon resource
                    // is used unless it is -1, which falls back to the logo.
                    if (item.mThumbnailUrl.equals("NA")) {
                        if (item.mThumbnailIconResId != -1) {
                            thumbnailImageView.setImageResource(item.mThumbnailIconResId);
                        } else {
                            thumbnailImageView.setImageResource(R.drawable.logo);
                        }

                        thumbnailImageView.setBackground(ContextCompat.getDrawable(getContext(),
                                R.drawable.thumbnail_round_boarder));
                    } else {
                        try {
                            Log.v(getClass().getName(), "Loading thumbnail: " + item.mThumbnailUrl + "\n ");
                            // An empty URL is still handed to Glide; these lines only log the
                            // position and item.
                            if (item.mThumbnailUrl.equals("")) {
                                Log.v(getClass().getName(), "Item " + position);
                                Log.v(getClass().getName(), item.toString());
                            }
                            // With a face attached, the face's own image URL is loaded instead of
                            // the event thumbnail and the thumbnail becomes a button into facial
                            // recognition.
                            if (item.mFace != null) {
                                thumbnailImageView.setClickable(true);
                                GlideApp
                                        .with(getContext())
                                        .asBitmap()
                                        .load(Uri.parse(item.mFace.mThumbnailUrl))
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource,
                                                                        Transition<? super Bitmap> transition) {
                                                if (thumbnailImageView.getTag() != item)
                                                    return;

                                                // The face box fields are read as fractions of the
                                                // bitmap size, and the crop box is twice the face
                                                // box. Example: a 400x300 bitmap with face width 0.1
                                                // and height 0.2 gives _width = round(0.1*400*2) =
                                                // 80 and _height = round(0.2*300*2) = 120.
                                                int height = resource.getHeight();
                                                int width = resource.getWidth();
                                                int _width = Math.round((item.mFace.mWidth) * width * 2f);
                                                int _height = Math.round((item.mFace.mHeight) * height * 2f);
                                                // A face without a box shows the whole picture.
                                                if (_width <= 0 || _height <= 0) {
                                                    thumbnailImageView.setImageBitmap(resource);
                                                    return;
                                                }
                                                // The crop starts a quarter of the enlarged box
                                                // above and left of the face; _height / 4 is integer
                                                // division. Continuing the example with top 0.4 and
                                                // left 0.5: top = round(120 - 30) = 90, left =
                                                // round(200 - 20) = 180, giving a crop of 80x120 at
                                                // (180, 90).
                                                int top = Math.round((item.mFace.mTop) * height -  _height / 4);
                                                int left= Math.round((item.mFace.mLeft) * width - _width / 4);
                                                // Negative origins are clamped so createBitmap never
                                                // starts outside the bitmap.
                                                if (top < 0){
                                                    top = 0;
                                                }
                                                if (left< 0){
                                                    left = 0;
                                                }
                                                // Shrinks the box, and while possible moves it up,
                                                // until it ends strictly inside the bitmap; each
                                                // pass lowers _height + top by 2, or by 1 once top
                                                // is 0. Example: height 300, _height 120, top 200
                                                // starts at 320 and stops after 11 passes at _height
                                                // 109, top 189, sum 298.
                                                while ( height <= _height + top){
                                                    _height--;
                                                    if (top > 0) {
                                                        top--;
                                                    }
                                                }
                                                // Same fitting rule applied to the width and left
                                                // edge.
                                                while ( width <= _width + left){
                                                    _width--;
                                                    if (left> 0) {
                                                        left--;
                                                    }
                                                }

                                                // The loops above keep left + _width and top +
                                                // _height inside the source, which createBitmap
                                                // requires.
                                                Bitmap crop_bitmap = Bitmap.createBitmap(resource, left, top,  _width, _height);
                                                thumbnailImageView.setImageBitmap(crop_bitmap);

                                            }
                                        });
                                // A face whose tag contains "Unknown" gets a red border and opens
                                // recognition with true; any other tag gets a green border and
                                // false. The row position is passed along in both cases.
                                if (item.mFace.mTag.contains("Unknown")) {
                                    thumbnailImageView.setBackground(ContextCompat.getDrawable(getContext(),
                                            R.drawable.thumbnail_red_boarder));
                                    thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            feedFragment.startFacialRecognitionActivity(true, item.mFace, position);
                                        }
                                    });
                                } else {
                                    thumbnailImageView.setBackground(ContextCompat.getDrawable(getContext(),
                                            R.drawable.thumbnail_green_boarder));
                                    thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            feedFragment.startFacialRecognitionActivity(false, item.mFace, position);
                                        }
                                    });
                                }
                            } else {
                                GlideApp
                                        .with(getContext())
                                        .asBitmap()
                                        .load(Uri.parse(item.mThumbnailUrl))
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource,
                                                                        Transition<? super Bitmap> transition) {
                                                if (thumbnailImageView.getTag() != item)
                                                    return;
                                                thumbnailImageView.setImageBitmap(resource);
                                                thumbnailImageView.setBackground(ContextCompat.getDrawable(getContext(),
                                                        R.drawable.thumbnail_round_boarder));

                                            }
                                        });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // "NA" means the event has no video: the row is not clickable and the menu and
                    // spinner are hidden in the else branch.
                    if (!item.mVideoUrl.equals("NA")) {
                        eventItemConstraintLayout.setClickable(true);
                        eventItemConstraintLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The fragment's main feed is stopped and this adapter registered
                                // as the active feed before the row is selected; the rebind of the
                                // selected row then starts playback.
                                if (feedFragment != null){
                                    feedFragment.stopMainFeed();
                                    feedFragment.registerAsActiveFeed();
                                }
                                itemSelected = position;
                                notifyDataSetChanged();
                            }
                        });

                        // Transcoding state: 0 not started, 1 in progress, 2 ready for download
                        if (item.mTranscodingState == 0) {
                            videoDownload.setImageResource(R.drawable.ic_ellipsis);
                            videoDownload.setVisibility(View.VISIBLE);
                            transcoding.setVisibility(View.GONE);
                        } else if (item.mTranscodingState == 1) {
                            videoDownload.setVisibility(View.GONE);
                            videoDownload.setOnClickListener(null);
                            transcoding.setVisibility(View.VISIBLE);
                        } else if (item.mTranscodingState == 2) {
                            videoDownload.setImageResource(R.drawable.ic_ellipsis_green);
                            videoDownload.setVisibility(View.VISIBLE);
                            transcoding.setVisibility(View.GONE);
                        }

                        // The array order is the dialog's item index, which the switch below uses;
                        // reordering one requires reordering the other.
                        final CharSequence[] options = { "Share or Download","Delete Event", "Delete Multiple Events", "Cancel" };

                        videoDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(feedFragment.getContext());
                                builder.setTitle("Select an action");
                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch(which){
                                            // Share or Download
                                            case 0:
                                                // State 0 asks the fragment to start transcoding
                                                // this video id for this position; state 2 asks it
                                                // for the download URL; state 1 only keeps the
                                                // spinner showing.
                                                if (item.mTranscodingState == 0) {
                                                    videoDownload.setImageResource(R.drawable.ic_ellipsis);
                                                    videoDownload.setVisibility(View.VISIBLE);
                                                    if (feedFragment != null) {
                                                        feedFragment.sendStartTranscodingRequest(item.mVideoId, position);
                                                    }
                                                    transcoding.setVisibility(View.GONE);
                                                }else if (item.mTranscodingState == 1) {
                                                    videoDownload.setVisibility(View.GONE);
                                                    videoDownload.setOnClickListener(null);
                                                    transcoding.setVisibility(View.VISIBLE);
                                                } else if (item.mTranscodingState == 2) {
                                                    videoDownload.setImageResource(R.drawable.ic_ellipsis_green);
                                                    videoDownload.setVisibility(View.VISIBLE);
                                                    if (feedFragment != null) {
                                                        feedFragment.getVideoDownloadUrl(item.mVideoId);
                                                    }
                                                    transcoding.setVisibility(View.GONE);
                                                }
                                                break;
                                            // Delete Event
                                            case 1:
                                                // Delete specific event
                                                new AlertDialog.Builder(getContext())
                                                        .setTitle("Are you sure you want to delete this event?")
                                                        .setNegativeButton("Cancel", null)
                                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                if (feedFragment != null) {
                                                                    feedFragment.deleteEvent(item);
                                                                }
                                                            }
                                                        })
                                                        .show();
                                                break;
                                            // Delete multiple events
                                            case 2:
                                                // Multi-delete mode is switched on in the fragment;
                                                // the checkboxes appear as rows are rebound through
                                                // the delete-mode branch below.
                                                if (feedFragment != null) {
                                                    feedFragment.showDeleteMultipleEventsOverlay(true);
                                                    feedFragment.setDeleteMultipleEventsMode(true);
                                                }
                                                break;
                                            // Cancel
                                            case 3:
                                                dialog.dismiss();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });
                    } else {
                        videoDownload.setVisibility(View.GONE);
                        videoDownload.setOnClickListener(null);
                        transcoding.setVisibility(View.GONE);
                        eventItemConstraintLayout.setClickable(false);
                        eventItemConstraintLayout.setOnClickListener(null);
                    }


                    // The checkbox is only shown while the fragment is in delete multiple events mode
                    final CheckBox checkbox = listItemView.findViewById(R.id.checkbox);
                    // The checkbox mirrors item.mSelected, so a recycled row shows the state of
                    // the item now bound to it.
                    checkbox.setChecked(item.mSelected);

                    if (feedFragment != null) {
                        // This runs after the video block, so in delete mode its row listener
                        // replaces the play listener and a tap toggles selection, keeping the
                        // fragment's id set in step through addEventId and removeEventId.
                        if (feedFragment.getDeleteMultipleEventsMode() == true) {
                            checkbox.setVisibility(View.VISIBLE);
                            videoDownload.setVisibility(View.GONE);
                            eventItemConstraintLayout.setClickable(true);
                            eventItemConstraintLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    item.mSelected = !item.mSelected;
                                    if (item.mSelected == true) {
                                        checkbox.setChecked(true);
                                        feedFragment.addEventId(item);
                                    } else {
                                        checkbox.setChecked(false);
                                        feedFragment.removeEventId(item);
                                    }
                                }
                            });
                        } else {
                            // Outside delete mode, each bound item's selection is cleared, so
                            // leftovers do not reappear when the mode is entered again.
                            item.mSelected = false;
                            checkbox.setVisibility(View.GONE);
                        }
                    }

                    final ImageView closeButton = listItemView.findViewById(R.id.close_video_imageview);
                    // Only the selected row gets the player views, listeners and surface; other
                    // rows drop to the else branch at the end.
                    if (position == itemSelected) {
                        final Context context = listItemView.getContext();
                        // Created lazily on the first selection and kept across selections, keyed
                        // by row position.
                        if (mSurfaces == null) {
                            mSurfaces = new HashMap<>();
                        }

                        // These fields are shared with the player callbacks, startAnimating and
                        // the close button, so they must point at the selected row before playback
                        // starts.
                        mCameraFeed = listItemView.findViewById(R.id.event_videoview);
                        mController = listItemView.findViewById(R.id.controller);
                        mPlayButton = listItemView.findViewById(R.id.play_button);
                        mPlaceHolder = listItemView.findViewById(R.id.placeholder);
                        final ImageView fullScreenImageView = listItemView.findViewById(R.id.fullscreen_toggle);

                        //Check for a landscape view, and if it is, smooth scroll to the top of the screen
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ((ListView) parent).smoothScrollToPositionFromTop(position, 0);
                        } else {
                            //Otherwise offset the scroll by the height of the event text layout
                            ((ListView) parent).smoothScrollToPositionFromTop(position, eventText.getHeight());
                        }

                        // Copied into a final local so the surface listener below can use it after
                        // getView returns.
                        final String videoUrl = item.mVideoUrl;
                        mCameraFeed.setEnabled(true);

                        mCameraFeed.requestFocus();
                        notifyDataSetChanged();

                        Log.v("Thumbnail " + position, "Clicked, streaming : " + videoUrl);

                        // A tap on the video toggles the playback controller instead of being
                        // taken as a zoom gesture.
                        mCameraFeed.setZoomableTextureViewTouchListener(new ZoomableTextureView.ZoomableTextureViewTouchListener() {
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

                        // The selected row swaps its text block for the video container.
                        eventText.setVisibility(View.GONE);
                        constraintLayout.setVisibility(View.VISIBLE);

                        // The single player instance is stopped and reset but kept, so playVideo
                        // reuses it for the new clip.
                        if (mPlayer != null) {
                            mPlayer.stop(true);
                        }
                        // A cached surface from an earlier bind plays at once; otherwise playback
                        // waits for the texture view to report its SurfaceTexture, which is
                        // wrapped, cached by position and then played.
                        Surface s = mSurfaces.get(position);
                        if (s != null) {
                            playVideo(context, videoUrl, s);
                        } else {
                            mCameraFeed.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                @Override
                                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                    mSurfaces.put(position, new Surface(surface));
                                    playVideo(context, videoUrl, mSurfaces.get(position));
                                }

                                @Override
                                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                                }

                                @Override
                                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                    // Returning true lets the TextureView release the
                                    // SurfaceTexture itself, after the Surface built on it has
                                    // been released.
                                    Surface released = mSurfaces.remove(position);
                                    if (released != null)
                                        released.release();
                                    return true;
                                }

                                @Override
                                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                                }
                            });
                        }

                        // Fullscreen is toggled by the host for this row's position.
                        fullScreenImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (feedEventInterface != null){
                                    feedEventInterface.fullscreenToggled(position);
                                }
                            }
                        });

                        closeButton.setClickable(true);
                        // Closing keeps the player instance and only stops it, then clears the
                        // selection, restores the text, leaves fullscreen when in landscape, and
                        // rebinds so the row returns to its collapsed form.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mPlayer != null) {
                                    mPlayer.stop(true);
                                }

                                mCameraFeed.clearFocus();

                                itemSelected = -1;

                                eventText.setVisibility(View.VISIBLE);
                                constraintLayout.setVisibility(View.GONE);

                                //If in fullscreen, close fullscreen
                                if (context.getResources().getConfiguration().orientation ==
                                        Configuration.ORIENTATION_LANDSCAPE &&
                                        feedEventInterface != null) {
                                    feedEventInterface.fullscreenToggled(position);
                                }

                                notifyDataSetChanged();
                            }
                        });
                        // The loading animation runs until the player reports STATE_READY.
                        startAnimating(true);
                        constraintLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Unselected rows are collapsed and lose the close listener, so a recycled
                        // row cannot close the clip playing in another row.
                        eventText.setVisibility(View.VISIBLE);
                        closeButton.setOnClickListener(null);
                        constraintLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }

        return listItemView;
    }

    /**
     * A new bandwidth meter, track selector and HLS source are built on every call, but the track
     * selector is used only when the player is first created. The source is kept in
     * mHlsMediaSource so onPlayerError can prepare it again.
     */
    private void playVideo(Context context, String videoUrl, Surface s) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                bandwidthMeter,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(context,
                        context.getResources().getString(R.string.app_name)),
                        bandwidthMeter));
        mHlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl));
        // The player is created once and the adapter added as its listener only then, so repeat
        // calls do not add duplicate listeners.
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            mPlayer.addListener(this);
        }
        try {
            // playWhenReady is set before prepare, so playback starts as soon as enough of the
            // stream is buffered.
            mPlayer.setPlayWhenReady(true);
            mPlayer.setVideoSurface(s);
            mPlayer.prepare(mHlsMediaSource);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches load the same animation drawable; true shows the placeholder and starts it,
     * false hides the placeholder and stops it. Nothing happens until a selected row has been
     * bound and set mPlayButton and mPlaceHolder.
     */
    private void startAnimating(boolean start) {
        if (mPlayButton == null || mPlaceHolder == null) {
            return;
        }
        if (start) {
            try {
                mPlaceHolder.setVisibility(View.VISIBLE);
                mPlayButton.setImageResource(R.drawable.loading_animation);
                ((AnimationDrawable) mPlayButton.getDrawable()).start();
            }catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                mPlaceHolder.setVisibility(View.GONE);
                mPlayButton.setImageResource(R.drawable.loading_animation);
                ((AnimationDrawable) mPlayButton.getDrawable()).stop();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the stop calls elsewhere, this releases the player and clears the field, so the next
     * playVideo builds a fresh player and the retry count starts again from zero.
     */
    private void resetPlayer() {
        if (mPlayer != null) {
            mPlayer.stop(true);
            mPlayer.release();
            mPlayer = null;
        }
        retryCount = 0;
    }

    /**
     * After this, fragment callbacks guarded by null checks are skipped and getItemViewType falls
     * back to treating position 0 as the subscription row.
     */
    void unbind() {
        resetPlayer();
        feedFragment = null;
    }

    /**
     * Does nothing when no row is selected; otherwise it collapses the selected row on rebind,
     * releases the player and asks the host to return to portrait.
     */
    void stopCurrentFeed() {
        if (itemSelected != NO_ITEM_SELECTED) {
            itemSelected = NO_ITEM_SELECTED;
            resetPlayer();
            notifyDataSetChanged();

            if (feedEventInterface != null) {
                feedEventInterface.forcePortraitMode();
            }
        }
    }

    /**
     * Marks the item at this position as transcoding so its row shows the spinner on rebind.
     */
    void setVideoTranscodingInProgress(int position) {
        FeedEventItem item = getItem(position);
        if (item == null) {
            return;
        }
        item.mTranscodingState = 1;
        notifyDataSetChanged();
    }

    /**
     * Scans the list and marks only the first item with a matching video id as ready; if none
     * matches, an error is logged and nothing is rebound.
     */
    void setVideoDownloadReady(String videoId) {
        int dataSetSize = getCount();
        for (int i = 0; i < dataSetSize; i++) {
            FeedEventItem item =  getItem(i);
            if (item == null) {
                continue;
            }
            if (item.mVideoId.equals(videoId)) {
                item.mTranscodingState = 2;
                notifyDataSetChanged();
                return;
            }
        }

        Log.e("FeedEventArrayAdapter", "Fail to find video: " + videoId);
    }

    /**
     * The callbacks left empty here take no part in the row's behavior; only state changes and
     * errors drive it.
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

    /**
     * READY attaches the controller to the player and hides it after 2000 ms; ENDED collapses the
     * row the same way the close button does, without releasing the player. IDLE and BUFFERING
     * change nothing.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                startAnimating(false);
                mController.setPlayer(mPlayer);
                mController.show();
                mController.setShowTimeoutMs(2000);

                FeedEventItem item = getItem(itemSelected);
                if (item == null) {
                    break;
                }

                // For an item with a video id whose URL contains "X-Amz-Algorithm=", the fragment
                // is asked for the timeline video URL of that id and row once playback is ready.
                if (!item.mVideoId.isEmpty()) {
                    if (feedFragment != null &&
                            item.mVideoUrl.contains("X-Amz-Algorithm=")) {
                        feedFragment.getTimelineVideoURL(item.mVideoId, itemSelected);
                    }
                }
                break;
            case ExoPlayer.STATE_IDLE:

                break;
            case ExoPlayer.STATE_BUFFERING:

                break;
            case ExoPlayer.STATE_ENDED:
                mPlaceHolder.setVisibility(View.VISIBLE);
                mPlayer.stop();
                mCameraFeed.clearFocus();

                eventText.setVisibility(View.VISIBLE);
                constraintLayout.setVisibility(View.GONE);

                // Clip end in landscape also asks the host to leave fullscreen, with the position
                // read before the selection is cleared below.
                if (getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE &&
                        feedEventInterface != null) {
                    feedEventInterface.fullscreenToggled(itemSelected);
                }

                itemSelected = NO_ITEM_SELECTED;
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * With retryCount below 5, the same source is prepared again, so five retries are made and the
     * sixth error stops the feed and shows a toast. The count carries over across clips until
     * resetPlayer.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (retryCount < 5) {
            mPlayer.stop(true);
            try {
                mPlayer.prepare(mHlsMediaSource);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retryCount++;
        } else {
            stopCurrentFeed();
            if (feedFragment != null){
                feedFragment.showToast("Error playing video");
            }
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
     * When the fragment has a subscription, every row is a timeline event; otherwise position 0 is
     * the subscription row and the rest are events. Example: no subscription, positions 0, 1, 2
     * give types 0, 1, 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (feedFragment != null && feedFragment.hasSubscription()) {
            return TYPE_TIMELINE_EVENT;
        }
        return position == 0 ? TYPE_SUBSCRIPTION : TYPE_TIMELINE_EVENT;
    }

    /**
     * Must equal the number of view types returned above so the ListView keeps a separate recycle
     * pool for each layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
