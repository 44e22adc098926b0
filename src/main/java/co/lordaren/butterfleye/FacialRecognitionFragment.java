/*
 * Shows a camera owner's face library as two sections, unknown faces (index 0) and known faces
 * (index 1), and lets the user open, select, combine and delete them. Requests go out through the
 * stream manager service taken from MainActivity, and the results come back through the
 * BFFacialRecognitionServiceCallback methods. Each response rebuilds its section in mAllFaces and
 * either installs a new adapter or notifies the existing one. Paging keeps a per-section timestamp
 * cursor plus two flags, one for "more may exist" and one for "request in flight". Selection state
 * lives in three parallel lists that the edit-mode, combine, delete and select-all paths all read
 * and clear.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacialRecognitionFragment extends Fragment implements  BFFacialRecognitionServiceCallback, FacialRecognitionRecyclerViewDataAdapter.FacialRecognitionSectionInterface {

    /**
     * Always holds exactly two sections after onCreate: position 0 is unknown faces and position 1
     * is known faces, and the response handlers overwrite those positions by index.
     */
    private ArrayList<FacialRecognitionSectionData> mAllFaces;
    private FacialRecognitionRecyclerViewDataAdapter mFacialRecognitionAdapter;
    /**
     * mSelectedFaces holds the same items as mSelectedFaceId, kept in step by onFaceTapped and the
     * select-all path; delete success reads the items, while combine and delete requests send the
     * ids.
     */
    private ArrayList<FacialRecognitionItem> mKnownFaces, mUnknownFaces, mSelectedFaces;
    /**
     * Tags of the selected faces whose tag is not the unknown tag, so duplicates are possible; the
     * combine dialog pre-fills its input with the last entry.
     */
    private ArrayList<String> mSelectedFaceId, mSelectedKnownTags;
    /**
     * Alias of this so the anonymous listeners and runnables below can pass the fragment as the
     * service callback.
     */
    private FacialRecognitionFragment self = this;
    private BFStreamManagerService mFacialRecognitionManager;
    /**
     * For each section, mLoadMore*Faces means another page may exist, and mLoadMore*RequestSent
     * blocks a second fetch; both flags are set by the response handlers and by onFetchMore*.
     */
    private boolean mLoadMoreKnownFaces = true, mLoadMoreUnknownFaces = true, mLoadMoreKnownRequestSent = false, mLoadMoreUnknownRequestSent = false, mFacialRecognitionServiceBound = false, mEditMode = false, mSelectAllChecked = false;
    /**
     * Paging cursors: one less than the timestamp of the last face in each list, passed to
     * getMore*Faces.
     */
    private long mLastKnownTimeStamp, mLastUnknownTimeStamp;
    private FacialRecognitionItem mFace;
    private View mRootView;
    private MainActivity mainActivity;
    /**
     * Adapter position of the face last opened in a detail activity, used by onActivityResult to
     * replace or remove that same entry.
     */
    private int mPosition = 0;
    /**
     * Used only to post the delete refresh; onDestroy drops any pending posts.
     */
    private Handler mHandler = new Handler();


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_facial_recognition, container, false);

        RecyclerView recyclerView = mRootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Initial adapter over the placeholder sections; it is not stored in
        // mFacialRecognitionAdapter, which only becomes non-null when the first known or unknown
        // response installs its own adapter.
        FacialRecognitionRecyclerViewDataAdapter adapter = new FacialRecognitionRecyclerViewDataAdapter(getContext(), mAllFaces, this, self);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        ((MainActivity) getActivity()).updateActionBar(new ColorDrawable(Color.TRANSPARENT), R.id.face_setting, "");

        final TextView combineButton = mRootView.findViewById(R.id.combine_button);
        final TextView deleteButton = mRootView.findViewById(R.id.delete_button);

        combineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.v("CombineButton", "Combine clicked");
                // A combine needs at least two faces, so zero or one selected id only shows a
                // toast.
                if (!(mSelectedFaceId.size() > 1)) {
                    Toast.makeText(getContext(), getString(R.string.combine_select_faces), Toast.LENGTH_SHORT).show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final EditText input = new EditText(getContext());
                    input.setMaxLines(1);
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Pre-fills the name with the tag of the last known face selected; with no
                    // known faces selected the field starts empty.
                    String selectedTag = mSelectedKnownTags.size() > 0 ? mSelectedKnownTags.get(mSelectedKnownTags.size() - 1) : "";
                    input.setText(selectedTag);
                    builder.setView(input);

                    builder.setMessage(getString(R.string.combine_enter_name)).setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.combine), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    final String value = input.getText().toString().trim();
                                    // Rejects an empty name and any name equal to the unknown tag
                                    // (ignoring case), because such a name would not mark the
                                    // merged face as known.
                                    if (!(value.equalsIgnoreCase(getString(R.string.unknown_tag)) || value.isEmpty())) {
                                        // The tag match ignores case, so "ann" matches an existing
                                        // "Ann".
                                        if (checkTagExists(value, mKnownFaces)) {
                                            new AlertDialog.Builder(getContext())
                                                    .setMessage("There is an existing face named " + value + ". Would you like to combine these faces?")
                                                    .setPositiveButton("Combine", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Include the existing face with this tag in the combine request
                                                            String oldTagId = getExistingTagId(value, mKnownFaces);
                                                            // Adds the existing face's id so that it merges into
                                                            // the result as well; getExistingTagId returns ""
                                                            // when there is no match, and the contains check
                                                            // stops the same id from being sent twice.
                                                            if (!oldTagId.isEmpty() && !mSelectedFaceId.contains(oldTagId)) {
                                                                mSelectedFaceId.add(oldTagId);
                                                            }
                                                            showCustomProgressBar(getString(R.string.progress_combining));
                                                            mFacialRecognitionManager.combineFaces(value, mSelectedFaceId, self);
                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Declining leaves the selection as it is and only
                                                            // reports that the tag is already taken.
                                                            Toast.makeText(getContext(), getString(R.string.tag_exists), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }).show();
                                        } else {
                                            // Reached when the name is new; no progress bar is
                                            // shown on this path.
                                            mFacialRecognitionManager.combineFaces(value, mSelectedFaceId, self);
                                        }
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.combine_unable), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("DeleteButton", "Delete clicked");
                // The delete request is sent only after a confirmation dialog, and only when at
                // least one face is selected.
                if (mSelectedFaceId.size() == 0) {
                    Toast.makeText(getContext(), getString(R.string.delete_select_face), Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.delete_confirm))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showCustomProgressBar(getString(R.string.progress_deleting));
                                    // Sends every selected id, known and unknown alike;
                                    // onDeleteFacesSuccess later removes the matching items
                                    // locally.
                                    mFacialRecognitionManager.deleteFaces(mSelectedFaceId, self);
                                }
                            }).show();
                }
            }
        });

        final CustomSwipeRefresh refreshLayout = mRootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts paging from the first page of both sections, so both
                // sections' flags go back to their initial values before the requests.
                mLoadMoreKnownFaces = true;
                mLoadMoreUnknownFaces = true;
                mLoadMoreKnownRequestSent = false;
                mLoadMoreUnknownRequestSent = false;

                // When the service is not bound yet, nothing is requested and the spinner is not
                // switched on here.
                if (mFacialRecognitionManager != null && mFacialRecognitionServiceBound) {
                    mFacialRecognitionManager.getKnownFaces(self);
                    mFacialRecognitionManager.getUnknownFaces(self);
                    // Selections are cleared because the lists they point into are about to be
                    // replaced by the responses.
                    resetSelectedFaces();
                    refreshLayout.setRefreshing(true);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host activity is MainActivity; the service reference copied here may still
        // be null, which onStart checks before any request.
        mainActivity = (MainActivity) getActivity();
        mFacialRecognitionManager = mainActivity.mStreamManagerService;
        mUnknownFaces = new ArrayList<FacialRecognitionItem>();
        mKnownFaces = new ArrayList<FacialRecognitionItem>();
        mAllFaces = new ArrayList<>();
        mSelectedFaceId = new ArrayList<String>();
        mSelectedFaces = new ArrayList<FacialRecognitionItem>();
        mSelectedKnownTags = new ArrayList<String>();

        // Placeholder sections for unknown (index 0) and known (index 1) faces, replaced once responses arrive.
        FacialRecognitionSectionData sectionData = new FacialRecognitionSectionData();
        // The same placeholder object fills both positions so that set(0, …) and set(1, …) in the
        // response handlers have an index to replace.
        mAllFaces.add(sectionData);
        mAllFaces.add(sectionData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without an Intent is ignored entirely, including a cancel from the unknown-face
        // activity that carries no known-faces list.
        if (data == null) {
            return;
        }

        // If there was a change made in the known faces activity, update item
        if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            // Request code 110 comes from opening a known face in onFaceTapped; the updated extra
            // tells whether to replace the entry at mPosition with the returned face or, when
            // false, drop it.
            if (data.getBooleanExtra(getString(R.string.intent_updated), false)) {
                mFace = data.getParcelableExtra(getString(R.string.intent_face));
                mKnownFaces.set(mPosition, mFace);
            } else {
                mKnownFaces.remove(mPosition);
            }
            mFacialRecognitionAdapter.notifyDataSetChanged();

        }

        // If there was a change made in the unknown faces activity, move item to known faces
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // Request code 111 comes from opening an unknown face; a face that was tagged there
            // moves to the end of the known list, and the entry at mPosition leaves the unknown
            // list whether or not it was updated.
            if (data.getBooleanExtra(getString(R.string.intent_updated), false)) {
                mFace = data.getParcelableExtra(getString(R.string.intent_face));
                mKnownFaces.add(mFace);
                mUnknownFaces.remove(mPosition);
            } else {
                mUnknownFaces.remove(mPosition);
            }
            mFacialRecognitionAdapter.notifyDataSetChanged();
        }

        // Update UI with the latest list of known faces
        if (requestCode == 111 && resultCode == Activity.RESULT_CANCELED) {
            // On cancel the unknown-face activity can still hand back a known-faces list, which
            // replaces the known section wholesale and moves the paging cursor to its last entry.
            ArrayList<FacialRecognitionItem> knownFaces = data.getParcelableArrayListExtra(getString(R.string.intent_known_faces));
            if (knownFaces != null) {
                mKnownFaces = knownFaces;
                if (mKnownFaces.size() != 0) {
                    mLastKnownTimeStamp = mKnownFaces.get(mKnownFaces.size() - 1).timeStamp - 1;
                }
                FacialRecognitionSectionData sectionData = new FacialRecognitionSectionData();
                sectionData.setHeaderTitle(getString(R.string.familiar_faces_header));
                sectionData.setAllItemsInSection(mKnownFaces);
                mAllFaces.set(1, sectionData);
                mFacialRecognitionAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the first page requests for both sections and sets mFacialRecognitionServiceBound, so
     * a later onStart does not send them again.
     */
    private void bindToFacialRecognitionService() {
        Log.v("FacialFragment", "initiating facial recognition process: " + this.toString());
        // Disable loading more faces until the responses tell whether there are more to load.
        mLoadMoreKnownFaces = mLoadMoreUnknownFaces = false;

        mFacialRecognitionServiceBound = true;

        mFacialRecognitionManager.getKnownFaces(this);
        mFacialRecognitionManager.getUnknownFaces(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests only go out once MainActivity reports its stream manager service bound;
        // otherwise nothing is sent from here.
        if (mFacialRecognitionManager != null && mainActivity.streamManagerServiceBound) {
            if (mFacialRecognitionServiceBound) {
                Log.v("FacialFragment", "Service is bound: ");
            } else {
                Log.v("FacialFragment", "Service is not bound: ");
                bindToFacialRecognitionService();
            }
        } else {
            Log.v("FacialFragment", "Stream manager service not ready, will try again 1 sec later");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFacialRecognitionManager != null) {
            // Dropping the reference makes the null guards in onFetchMore* and the refresh
            // listener skip any later request.
            mFacialRecognitionManager = null;
        }
        // Removes the pending adapter refresh posted by onDeleteFacesSuccess so it cannot run
        // after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.mainmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Entering edit mode shows the linearLayout view and the select-all row; leaving it hides
     * both, clears any selection and resets select-all to unchecked through hideSelectAllOption.
     */
    public void setEditMode(boolean isEditMode) {
        this.mEditMode = isEditMode;
        LinearLayout linearLayout = mRootView.findViewById(R.id.linearLayout);
        if (isEditMode) {
            linearLayout.setVisibility(View.VISIBLE);
            showSelectAllOption();
        } else {
            linearLayout.setVisibility(View.GONE);
            if (mSelectedFaceId.size() > 0 && mSelectedFaces.size() > 0) {
                resetSelectedFaces();
            }
            hideSelectAllOption();
        }
    }

    private void resetSelectedFaces() {
        if (mSelectedKnownTags.size() > 0) {
            // When the tag count equals the id count, every selected face is known, so the ids are
            // cleared here and the unknown block below is skipped. With 2 known tags and 3 ids,
            // the ids survive this block and are cleared below along with the unknown adapter's
            // selection.
            if (mSelectedKnownTags.size() == mSelectedFaceId.size()) {
                mSelectedFaceId.clear();
            }
            mFacialRecognitionAdapter.knownAdapter.resetSelectedFaces();
            mSelectedKnownTags.clear();
        }
        if (mSelectedFaceId.size() > 0) {
            mFacialRecognitionAdapter.unknownAdapter.resetSelectedFaces();
            mSelectedFaceId.clear();
        }
        // The item list is cleared in every case so it cannot outlive the ids.
        mSelectedFaces.clear();
    }

    public boolean isEditing() {
        return mEditMode;
    }

    /**
     * Builds one FacialRecognitionItem per array entry; an entry that fails to parse is logged and
     * skipped, so the result can be shorter than the array, and the page-size checks count only
     * parsed items.
     */
    private ArrayList<FacialRecognitionItem> parseResponseToEventItems(JSONArray responseJSONArray) {
        ArrayList<FacialRecognitionItem> faces = new ArrayList<>();
        JSONObject currentObject;
        for (int i = 0; i < responseJSONArray.length(); i++) {
            try {
                currentObject = (JSONObject) responseJSONArray.getJSONObject(i);
                FacialRecognitionItem face = new FacialRecognitionItem(currentObject);
                faces.add(face);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return faces;
    }

    // Combines known faces that share the same tag into one.
    public void combineDuplicateTags(ArrayList<FacialRecognitionItem> faces) {
        // Groups the faces by exact tag, case-sensitive, preserving their list order within each
        // group.
        Map<String, ArrayList<FacialRecognitionItem>> allFaces = new HashMap<String, ArrayList<FacialRecognitionItem>>();
        for (FacialRecognitionItem face : faces) {
            if (allFaces.containsKey(face.mTag)) {
                ArrayList<FacialRecognitionItem> newList = allFaces.get(face.mTag);
                newList.add(face);
                allFaces.put(face.mTag, newList);
            } else {
                ArrayList<FacialRecognitionItem> newList = new ArrayList<>();
                newList.add(face);
                allFaces.put(face.mTag, newList);
            }
        }

        for (Map.Entry<String, ArrayList<FacialRecognitionItem>> entry : allFaces.entrySet()) {
            // Only groups of two or more with a non-null tag that is neither empty nor the unknown
            // tag are merged. For three faces tagged "Ann" with ids a, b and c, all three ids go
            // into the request while a and b leave mKnownFaces and c stays.
            if (entry.getKey() != null && entry.getValue() != null && entry.getValue().size() > 1 && !(entry.getKey().equalsIgnoreCase(getString(R.string.unknown_tag)) || entry.getKey().equalsIgnoreCase(""))) {
                ArrayList<String> sameFaceIds = new ArrayList<>();
                for (FacialRecognitionItem face : entry.getValue()) {
                    sameFaceIds.add(face.mIdentifiedFacesId);
                }

                // All but the last of the merged faces leave the list.
                for (FacialRecognitionItem removedItemFromUI : entry.getValue().subList(0, entry.getValue().size() - 1))
                    mKnownFaces.remove(removedItemFromUI);
                // Passes no callback, so the result of this merge is not reported back to the
                // fragment; the list has already been trimmed locally.
                mFacialRecognitionManager.combineFacesHandler(entry.getKey(), sameFaceIds, null);
            }

        }
    }

    @Override
    public void onKnownFacialRecognitionReceived(JSONArray facialRecognition) {
        Log.v("FacialFragment", "Facial Recognition received");
        CustomSwipeRefresh swipeRefreshLayout = mRootView.findViewById(R.id.refresh_layout);
        // Stops the pull-to-refresh spinner, since this response also answers a refresh.
        swipeRefreshLayout.setRefreshing(false);

        ArrayList<FacialRecognitionItem> faces = parseResponseToEventItems(facialRecognition);

        // Enable the loading of more faces, and reset flag to enable user to send more requests.
        mLoadMoreKnownFaces = true;
        mLoadMoreKnownRequestSent = false;

        // A first-page response replaces the known list rather than appending to it.
        mKnownFaces = faces;
        Log.v("FacialFragment", "Known Facial Recognition received: " + faces.size());

        // A page of fewer than 12 faces is taken as the last one: 12 parsed faces keep paging on,
        // while 7 turn it off and leave the request-sent flag true so onFetchMoreKnown stays
        // blocked.
        if (faces.size() < 12) {
            mLoadMoreKnownFaces = false;
            mLoadMoreKnownRequestSent = true;
        }

        // Merging runs before the cursor is taken, so the cursor comes from the last face left
        // after trimming.
        combineDuplicateTags(mKnownFaces);

        // Page from just before the last face's timestamp
        if (mKnownFaces.size() != 0) {
            // For a last face with timeStamp 5000 the next request asks from 4999.
            mLastKnownTimeStamp = mKnownFaces.get(mKnownFaces.size() - 1).timeStamp - 1;
        }

        FacialRecognitionSectionData section2 = new FacialRecognitionSectionData();
        section2.setHeaderTitle(getString(R.string.familiar_faces_header));
        section2.setAllItemsInSection(mKnownFaces);
        mAllFaces.set(1, section2);

        // A new adapter is installed on every first-page response, which also makes
        // mFacialRecognitionAdapter non-null for the handlers that notify it.
        mFacialRecognitionAdapter = new FacialRecognitionRecyclerViewDataAdapter(getContext(), mAllFaces, this, self);
        RecyclerView recyclerView = mRootView.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mFacialRecognitionAdapter);

        // Share the list of known faces with the main activity.
        mainActivity.setKnownFaces(mKnownFaces);
        hideCustomProgressBar();

    }

    @Override
    public void onMoreKnownFacialRecognitionReceived(JSONArray facialRecognition) {
        Log.v("FacialFragment", "Facial Recognition received more");
        CustomSwipeRefresh swipeRefreshLayout = mRootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setRefreshing(false);

        ArrayList<FacialRecognitionItem> faces = parseResponseToEventItems(facialRecognition);

        // Enable the loading of more faces, and reset flag to enable user to send more requests.
        mLoadMoreKnownFaces = true;
        mLoadMoreKnownRequestSent = false;

        // Appends the new page to the existing known list.
        mKnownFaces.addAll(faces);
        Log.v("FacialFragment", "Known Facial Recognition received: " + faces.size());

        if (faces.size() < 12) {
            mLoadMoreKnownFaces = false;
            mLoadMoreKnownRequestSent = true;
        }

        // Merging runs over the whole accumulated list, so faces on the new page can merge with
        // faces loaded earlier.
        combineDuplicateTags(mKnownFaces);

        // Page from just before the last face's timestamp
        if (mKnownFaces.size() != 0) {
            mLastKnownTimeStamp = mKnownFaces.get(mKnownFaces.size() - 1).timeStamp - 1;
        }

        FacialRecognitionSectionData section2 = new FacialRecognitionSectionData();
        section2.setHeaderTitle(getString(R.string.familiar_faces_header));
        section2.setAllItemsInSection(mKnownFaces);
        mAllFaces.set(1, section2);


        // When the nested known adapter exists only it is refreshed; otherwise the outer adapter
        // is notified.
        if (mFacialRecognitionAdapter.knownAdapter != null) {
            mFacialRecognitionAdapter.knownAdapter.notifyDataSetChanged();
        } else {
            mFacialRecognitionAdapter.notifyDataSetChanged();
        }

        // Share the list of known faces with the main activity.
        mainActivity.setKnownFaces(mKnownFaces);
        hideCustomProgressBar();
    }

    @Override
    public void onUnknownFacialRecognitionReceived(JSONArray facialRecognition) {
        Log.v("FacialFragment", "Unknown Facial Recognition received");
        CustomSwipeRefresh swipeRefreshLayout = mRootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setRefreshing(false);

        ArrayList<FacialRecognitionItem> faces = parseResponseToEventItems(facialRecognition);

        // Enable the loading of more faces, and reset flag to enable user to send more requests.
        mLoadMoreUnknownFaces = true;
        mLoadMoreUnknownRequestSent = false;

        // A first-page response replaces the unknown list; no tag merging is done for unknown
        // faces.
        mUnknownFaces = faces;
        Log.v("FacialFragment", "Facial Recognition received: " + faces.size());

        // Same 12-face page rule as the known section.
        if (faces.size() < 12) {
            mLoadMoreUnknownFaces = false;
            mLoadMoreUnknownRequestSent = true;
        }


        // Page from just before the last face's timestamp
        if (mUnknownFaces.size() != 0) {
            mLastUnknownTimeStamp = mUnknownFaces.get(mUnknownFaces.size() - 1).timeStamp - 1;
        }

        FacialRecognitionSectionData section1 = new FacialRecognitionSectionData();
        section1.setHeaderTitle(getString(R.string.unknown_faces_header));
        section1.setAllItemsInSection(mUnknownFaces);
        mAllFaces.set(0, section1);

        // Replacing the adapter here also rebuilds the known section from mAllFaces, whichever of
        // the two responses arrives second.
        mFacialRecognitionAdapter = new FacialRecognitionRecyclerViewDataAdapter(getContext(), mAllFaces, this, self);
        RecyclerView recyclerView = mRootView.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mFacialRecognitionAdapter);


    }

    @Override
    public void onMoreUnknownFacialRecognitionReceived(JSONArray facialRecognition) {
        Log.v("FacialFragment", "Unknown Facial Recognition received more");
        CustomSwipeRefresh swipeRefreshLayout = mRootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setRefreshing(false);

        ArrayList<FacialRecognitionItem> faces = parseResponseToEventItems(facialRecognition);

        // Enable the loading of more faces, and reset flag to enable user to send more requests.
        mLoadMoreUnknownRequestSent = false;
        mLoadMoreUnknownFaces = true;

        // Appends the new page to the existing unknown list.
        mUnknownFaces.addAll(faces);

        Log.v("FacialFragment", "Facial Recognition received: " + faces.size());

        if (faces.size() < 12) {
            mLoadMoreUnknownFaces = false;
            mLoadMoreUnknownRequestSent = true;
        }

        // Page from just before the last face's timestamp
        if (mUnknownFaces.size() != 0) {
            mLastUnknownTimeStamp = mUnknownFaces.get(mUnknownFaces.size() - 1).timeStamp - 1;
        }

        FacialRecognitionSectionData section1 = new FacialRecognitionSectionData();
        section1.setHeaderTitle(getString(R.string.unknown_faces_header));
        section1.setAllItemsInSection(mUnknownFaces);
        mAllFaces.set(0, section1);

        if (mFacialRecognitionAdapter.unknownAdapter != null) {
            // When select-all is on, faces from the new page are selected too, with the contains
            // check skipping ids that are already selected.
            if (mSelectAllChecked) {
                mFacialRecognitionAdapter.unknownAdapter.selectAllFaces();
                for (FacialRecognitionItem currentItem : mUnknownFaces) {
                    if (!mSelectedFaceId.contains(currentItem.mIdentifiedFacesId)) {
                        mSelectedFaceId.add(currentItem.mIdentifiedFacesId);
                        mSelectedFaces.add(currentItem);
                    }
                }
            } else {
                mFacialRecognitionAdapter.unknownAdapter.notifyDataSetChanged();
            }
        } else {
            mFacialRecognitionAdapter.notifyDataSetChanged();
        }


        hideCustomProgressBar();

    }

    /**
     * True while a known-page request is in flight and also after the last page has arrived, since
     * both cases set the flag.
     */
    public boolean loadMoreKnownRequestSent() {
        return mLoadMoreKnownRequestSent;
    }

    public boolean loadMoreUnknownRequestSent() {
        return mLoadMoreUnknownRequestSent;
    }

    @Override
    public void onSavedFacialRecognitionSuccess() {
        Toast.makeText(getContext(), "Successfully saved face", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCombinedFacesHandlerSuccess() {

    }

    @Override
    public void onCombinedFacesSuccess() {
        Toast.makeText(getContext(), "Successfully combined faces", Toast.LENGTH_SHORT).show();
        // Flips edit mode, which after a combine started from edit mode turns it off and clears
        // the selection.
        setEditMode(!mEditMode);
        mainActivity.resetFacialFragmentMenuItem();

        // Reloads both sections on a background thread from the AsyncTask pool; the first-page
        // callbacks then rebuild the lists and the known-faces merge.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mFacialRecognitionManager.getKnownFaces(self);
                mFacialRecognitionManager.getUnknownFaces(self);
            }
        });
        hideCustomProgressBar();
    }

    @Override
    public void onDeleteFacesSuccess() {
        Toast.makeText(getContext(), "Successfully deleted faces", Toast.LENGTH_SHORT).show();

        // This must run before setEditMode below, because leaving edit mode clears mSelectedFaces.
        // Each selected item leaves whichever list holds it, the unknown list taking precedence.
        for (FacialRecognitionItem currentItem : mSelectedFaces) {
            if (mUnknownFaces.contains(currentItem)) {
                mUnknownFaces.remove(currentItem);

            } else if (mKnownFaces.contains(currentItem)) {
                mKnownFaces.remove(currentItem);
            }
        }

        setEditMode(!mEditMode);
        mainActivity.resetFacialFragmentMenuItem();

        // The refresh is posted to the fragment's handler instead of being called directly;
        // onDestroy removes it if it is still pending.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFacialRecognitionAdapter.notifyDataSetChanged();
            }
        });

        hideCustomProgressBar();
    }

    @Override
    public void onDeleteSingleFaceSuccess() {

    }

    @Override
    public void onFetchFaceBucketSuccess(JSONArray s3FolderJSONArray) {

    }


    @Override
    public void onFetchMoreKnown() {
        Log.v("FacialFragment", "Received onFetchMoreKnown response");
        // Sends at most one page request at a time: the request-sent flag blocks repeats until a
        // response resets it, and the load-more flag stays false after a short page.
        if (mFacialRecognitionManager != null && mLoadMoreKnownFaces && !mLoadMoreKnownRequestSent) {
            Log.v("FacialFragment", "Fetching more");
            showCustomProgressBar(getString(R.string.progress_loading));
            mFacialRecognitionManager.getMoreKnownFaces(mLastKnownTimeStamp, this);
            mLoadMoreKnownRequestSent = true;
        }

    }

    @Override
    public void onFetchMoreUnknown() {
        Log.v("FacialFragment", "Received onFetchMoreUnknown response");
        if (mFacialRecognitionManager != null && mLoadMoreUnknownFaces && !mLoadMoreUnknownRequestSent) {
            Log.v("FacialFragment", "Fetching more");
            showCustomProgressBar(getString(R.string.progress_loading));
            // Pages from mLastUnknownTimeStamp, which the unknown response handlers set to one
            // less than the last face's timestamp.
            mFacialRecognitionManager.getMoreUnknownFaces(mLastUnknownTimeStamp, this);
            mLoadMoreUnknownRequestSent = true;
        }
    }


    @Override
    public void onFaceTapped(FacialRecognitionItem item, boolean isUnknownFace, int position) {
        Log.v("FacialFragment", "Face Tapped" + isUnknownFace);

        // In edit mode a tap toggles selection instead of opening the face.
        if (mEditMode) {
            if (!mSelectedFaceId.contains(item.mIdentifiedFacesId)) {
                mSelectedFaceId.add(item.mIdentifiedFacesId);
                mSelectedFaces.add(item);
            } else {
                mSelectedFaceId.remove(item.mIdentifiedFacesId);
                mSelectedFaces.remove(item);
            }

            // The known-tag list follows the toggle only for faces whose tag is not the unknown
            // tag, ignoring case; removal takes out one matching tag even when several selected
            // faces share it.
            if (mSelectedFaceId.contains(item.mIdentifiedFacesId) && !item.mTag.equalsIgnoreCase(getString(R.string.unknown_tag))) {
                mSelectedKnownTags.add(item.mTag);
            } else if (!mSelectedFaceId.contains(item.mIdentifiedFacesId) && !item.mTag.equalsIgnoreCase(getString(R.string.unknown_tag))) {
                mSelectedKnownTags.remove(item.mTag);
            }


        } else {
            if (isUnknownFace) {
                // The position is stored before the activity starts so that onActivityResult can
                // edit the same list entry.
                mPosition = position;
                Intent intent = new Intent(getActivity(), FacialRecognitionUnknownFaceActivity.class);
                intent.putExtra(getString(R.string.intent_face), item);
                // The unknown-face activity gets the current known list, which it may hand back on
                // cancel.
                intent.putParcelableArrayListExtra(getString(R.string.intent_known_faces), mKnownFaces);
                startActivityForResult(intent, 111);
            } else {
                mPosition = position;
                Intent intent = new Intent(getActivity(), FacialRecognitionKnownFaceActivity.class);
                intent.putExtra(getString(R.string.intent_face), item);
                startActivityForResult(intent, 110);


            }
        }
    }

    /**
     * Case-insensitive match on tag; true at the first match, false for an empty list.
     */
    private boolean checkTagExists(String tag, ArrayList<FacialRecognitionItem> items) {
        boolean entryExists = false;
        for (FacialRecognitionItem item : items) {
            if (tag.equalsIgnoreCase(item.mTag)) {
                entryExists = true;
                break;
            }
        }
        return entryExists;
    }

    /**
     * Returns the id of the first face whose tag matches ignoring case, or "" when none does.
     */
    private String getExistingTagId(String tag, ArrayList<FacialRecognitionItem> items) {
        String tagId = "";
        for (FacialRecognitionItem item : items) {
            if (tag.equalsIgnoreCase(item.mTag)) {
                tagId = item.mIdentifiedFacesId;
                break;
            }
        }
        return tagId;
    }

    private void showCustomProgressBar(String consoleText) {
        // Returns without doing anything when no view has been inflated yet.
        if (mRootView == null) {
            return;
        }

        FrameLayout bar = mRootView.findViewById(R.id.custom_progress_bar);
        TextView progressText = mRootView.findViewById(R.id.progress_text);
        progressText.setText(consoleText);
        bar.setVisibility(View.VISIBLE);
    }

    private void hideCustomProgressBar() {
        if (mRootView == null) {
            return;
        }
        FrameLayout bar = mRootView.findViewById(R.id.custom_progress_bar);
        bar.setVisibility(View.GONE);
    }

    private void showSelectAllOption() {
        LinearLayout selectAllLayout = mRootView.findViewById(R.id.select_all_content);
        selectAllLayout.setVisibility(View.VISIBLE);
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the stored state and applies it immediately.
                mSelectAllChecked = !mSelectAllChecked;
                selectAllTapped(getContext(), mSelectAllChecked);
            }
        });
    }

    private void hideSelectAllOption() {
        // Clears any selection and grays the checkbox before the row is hidden, so a later edit
        // session starts unchecked.
        selectAllTapped(getContext(), false);
        LinearLayout selectAllLayout = mRootView.findViewById(R.id.select_all_content);
        selectAllLayout.setOnClickListener(null);
        selectAllLayout.setVisibility(View.GONE);
        mSelectAllChecked = false;
    }

    private void selectAllTapped(Context context, boolean isSelected) {
        TextView selectAll = mRootView.findViewById(R.id.select_all);
        ImageView checkbox = mRootView.findViewById(R.id.select_all_checkbox);
        if (isSelected) {

            // Select-all covers only the unknown section; known faces keep their existing
            // selection state.
            if (mUnknownFaces != null && mUnknownFaces.size() > 0) {

                mFacialRecognitionAdapter.unknownAdapter.selectAllFaces();
                for (FacialRecognitionItem currentItem : mUnknownFaces) {
                    if (!mSelectedFaceId.contains(currentItem.mIdentifiedFacesId)) {
                        mSelectedFaceId.add(currentItem.mIdentifiedFacesId);
                        mSelectedFaces.add(currentItem);
                    }
                }
            }


            selectAll.setTextColor(ContextCompat.getColor(context, R.color.orange_light));
            checkbox.setBackground(ContextCompat.getDrawable(context, R.drawable.button_box));
            checkbox.setColorFilter(ContextCompat.getColor(context, R.color.orange_light));
        } else {
            // Unchecking clears selections in both sections, not just the unknown faces that
            // select-all added.
            if (mSelectedFaceId != null && mSelectedFaceId.size() > 0) {
                mFacialRecognitionAdapter.unknownAdapter.resetSelectedFaces();
                mFacialRecognitionAdapter.knownAdapter.resetSelectedFaces();
                mSelectedKnownTags.clear();
                mSelectedFaceId.clear();
                mSelectedFaces.clear();
            }
            selectAll.setTextColor(ContextCompat.getColor(context, R.color.gray_light));
            checkbox.setBackground(ContextCompat.getDrawable(context, R.drawable.button_box_gray));
            checkbox.setColorFilter(ContextCompat.getColor(context, R.color.gray_light));
        }
    }
}
