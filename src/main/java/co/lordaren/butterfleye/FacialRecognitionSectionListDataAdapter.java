/*
 * Binds a list of FacialRecognitionItem faces to RecyclerView rows, each showing a tag, a
 * thumbnail cropped around the face box and a check box. On every bind and tap the adapter asks
 * the FacialRecognitionFragment whether editing is on, and only then does a tap toggle an item's
 * mSelected flag and its check box. Every tap is first reported to the
 * FacialRecognitionFaceInterface listener, if one was given. Thumbnails load through Glide as
 * bitmaps and are cropped in the load callback from the item's relative left, top, width and
 * height. selectAllFaces and resetSelectedFaces rewrite the flag on every item and refresh all
 * rows.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Iterator;

public class FacialRecognitionSectionListDataAdapter extends RecyclerView.Adapter<FacialRecognitionSectionListDataAdapter.SingleItemRowHolder>
{
    /**
     * The caller's list object is kept by reference, so selection changes write straight into
     * these items, and setAllItemsInSection only swaps the reference.
     */
    private ArrayList<FacialRecognitionItem> itemsList;
    private Context mContext;
    /**
     * Defaults to false and is set through setUnknown; the same value is passed to onFaceTapped
     * for every tap.
     */
    private boolean mIsUnknown;

    /**
     * May be null, in which case taps are not reported.
     */
    FacialRecognitionFaceInterface faceInterface;
    /**
     * May be null, which makes every row behave as if editing were off.
     */
    private FacialRecognitionFragment fragment;

    public interface FacialRecognitionFaceInterface{
        void onFaceTapped(FacialRecognitionItem item, boolean isUnknown, int position);
    }

    public FacialRecognitionSectionListDataAdapter(Context context, ArrayList<FacialRecognitionItem> itemsList, FacialRecognitionFaceInterface faceInterface, FacialRecognitionFragment fragment) {
        this.itemsList = itemsList;
        this.mContext = context;
        this.faceInterface = faceInterface;
        this.fragment = fragment;
    }

    /**
     * Only replaces the list reference and makes no notify call, so rows keep showing the old data
     * until the caller triggers a refresh.
     */
    public void setAllItemsInSection(ArrayList<FacialRecognitionItem> items)
    {
        this.itemsList = items;
    }

    /**
     * Clears mSelected on each item, then rebinds all rows so every check box hides; itemsList
     * must not be null here.
     */
    public void resetSelectedFaces()
    {
        Iterator<FacialRecognitionItem> faceItemIterator = this.itemsList.iterator();
        while(faceItemIterator.hasNext()) {

            FacialRecognitionItem face = faceItemIterator.next();
            face.mSelected = false;

        }

        notifyDataSetChanged();
    }

    /**
     * Sets mSelected on each item; the check boxes appear only on rows rebound while the fragment
     * is editing.
     */
    public void selectAllFaces()
    {
        Iterator<FacialRecognitionItem> faceItemIterator = this.itemsList.iterator();
        while(faceItemIterator.hasNext()) {

            FacialRecognitionItem face = faceItemIterator.next();
            face.mSelected = true;

        }

        notifyDataSetChanged();
    }

    public void setUnknown(boolean isUnknown){
        mIsUnknown = isUnknown;
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.facial_recognition_item, null);
        // Each holder inflates one item layout and looks up its three child views once.
        SingleItemRowHolder mh = new SingleItemRowHolder(v);

        return mh;

    }

    @Override
    public void onBindViewHolder(final SingleItemRowHolder holder, final int position) {

        final FacialRecognitionItem item = itemsList.get(position);

        holder.faceTag.setText(item.mTag);

        // Selection is shown only in edit mode; outside it the check box stays hidden even for
        // items whose mSelected is still true.
        if(fragment != null && (fragment.isEditing() == true)){
            //Editing: show the check box only if the item is selected.
            if(item.mSelected == true){
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            else{
                //Check box is not selected.
                holder.checkBox.setVisibility(View.GONE);
            }
        }
        else{
            //Check box not visible.
            holder.checkBox.setVisibility(View.GONE);
        }


        // The listener captures this bind's item, holder and position, and a recycled holder gets
        // a new listener on every rebind.
        holder.faceThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(faceInterface != null) {
                    faceInterface.onFaceTapped(item, mIsUnknown, position);
                }

                // The check box is updated directly rather than by rebinding, so the flag and the
                // view change together without a notify call.
                if(fragment != null && (fragment.isEditing() == true)){
                    //Toggle the state of the checkbox.
                    item.mSelected = !item.mSelected;

                    if(item.mSelected == true){
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                    else{
                        //Check box is not selected.
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The placeholder replaces any face left over from the holder's previous item while the
        // new load is pending.
        holder.faceThumbnail.setImageResource(R.drawable.logo);
        // A face that arrives after the holder was bound to another item is dropped.
        holder.faceThumbnail.setTag(item);

        // Crop the image: only show the face and not all the other stuff around

        try {
            // The decoded resource is cached on disk. Any exception while building the request is
            // printed, and the placeholder stays.
            GlideApp.with(mContext).asBitmap().load(Uri.parse(item.mThumbnailUrl)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (holder.faceThumbnail.getTag() != item)
                                return;
                            int h = resource.getHeight();
                            int w = resource.getWidth();

                            // The box is twice the face's relative size, in pixels: for a 1000x800
                            // bitmap with mWidth 0.1 and mHeight 0.15, wBox is 200 and hBox is
                            // 240.
                            int wBox = Math.round(w * item.mWidth * 2);
                            int hBox = Math.round(h * item.mHeight * 2);

                            // A face without a box shows the whole picture.
                            if (wBox <= 0 || hBox <= 0) {
                                holder.faceThumbnail.setImageBitmap(resource);
                                return;
                            }

                            // Moving the origin back by a quarter of the box, which is half the
                            // face size, centres the face. With mLeft 0.4 and mTop 0.3 this gives
                            // xOrigin 400 - 50 = 350 and yOrigin 240 - 60 = 180, so a face
                            // spanning x 400..500 sits in the middle of 350..550. The quarter uses
                            // integer division.
                            int yOrigin = Math.round((h * item.mTop) - (hBox / 4));
                            int xOrigin = Math.round((w * item.mLeft) - (wBox / 4));

                            // Faces near the top or left edge get a box that starts at the edge
                            // instead of at a negative origin, which createBitmap would reject.
                            if (yOrigin < 0) {
                                yOrigin = 0;
                            }
                            if (xOrigin < 0) {
                                xOrigin = 0;
                            }

                            // Each pass shrinks the box by one and, while the origin is above
                            // zero, also moves the origin back by one, until the box ends strictly
                            // inside the bitmap. With h 800, yOrigin 700 and hBox 240 the sum
                            // drops by two per pass and stops after 71 passes, at hBox 169 and
                            // yOrigin 629.
                            while (h <= hBox + yOrigin) {
                                hBox--;
                                if (yOrigin > 0) {
                                    yOrigin--;
                                }
                            }
                            while (w <= wBox + xOrigin) {
                                wBox--;
                                if (xOrigin > 0) {
                                    xOrigin--;
                                }
                            }

                            // Copies only the bounded region into a new bitmap, and that copy is
                            // what the thumbnail shows.
                            Bitmap croppedBitmap = Bitmap.createBitmap(resource, xOrigin, yOrigin, wBox, hBox);

                            holder.faceThumbnail.setImageBitmap(croppedBitmap);

                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (null != itemsList ? itemsList.size() : 0);
    }

    /**
     * The fields are protected so the enclosing adapter reads them directly; each id must exist in
     * facial_recognition_item, or its lookup returns null.
     */
    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView faceTag;
        protected ImageView faceThumbnail;
        protected CheckBox checkBox;

        public SingleItemRowHolder(View view) {
            super(view);

            this.faceTag = view.findViewById(R.id.face_tag);
            this.faceThumbnail = view.findViewById(R.id.face_thumbnail);
            this.checkBox = view.findViewById(R.id.checkbox);

        }

    }

}
