package co.lordaren.butterfleye;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The faces screen's outer list: the unknown faces (row 0) and the known faces (row 1), each a
 * header over a horizontal list. A list scrolled to its end asks for more of its faces.
 */
public class FacialRecognitionRecyclerViewDataAdapter extends RecyclerView.Adapter<FacialRecognitionRecyclerViewDataAdapter.ItemRowHolder> {

    public interface FacialRecognitionSectionInterface extends FacialRecognitionSectionListDataAdapter.FacialRecognitionFaceInterface {
        void onFetchMoreKnown();

        void onFetchMoreUnknown();
    }

    private final ArrayList<FacialRecognitionSectionData> dataList;
    private final Context mContext;
    private final FacialRecognitionSectionInterface sectionInterface;
    private final FacialRecognitionFragment fragment;
    FacialRecognitionSectionListDataAdapter unknownAdapter;
    FacialRecognitionSectionListDataAdapter knownAdapter;

    public FacialRecognitionRecyclerViewDataAdapter(Context context, ArrayList<FacialRecognitionSectionData> dataList,
                                                    FacialRecognitionSectionInterface sectionInterface, FacialRecognitionFragment fragment) {
        this.dataList = dataList;
        this.mContext = context;
        this.sectionInterface = sectionInterface;
        this.fragment = fragment;
        unknownAdapter = new FacialRecognitionSectionListDataAdapter(context, dataList.get(0).getAllItemsInSection(), sectionInterface, fragment);
        unknownAdapter.setUnknown(true);
        knownAdapter = new FacialRecognitionSectionListDataAdapter(context, dataList.get(1).getAllItemsInSection(), sectionInterface, fragment);
        knownAdapter.setUnknown(false);
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.facial_recognition_section, viewGroup, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int position) {
        final boolean isUnknown = position == 0;
        FacialRecognitionSectionData section = dataList.get(position);
        FacialRecognitionSectionListDataAdapter adapter = isUnknown ? unknownAdapter : knownAdapter;
        adapter.setAllItemsInSection(section.getAllItemsInSection());
        holder.headerTitle.setText(section.getHeaderTitle());
        holder.faceList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        holder.faceList.setAdapter(adapter);
        holder.faceList.clearOnScrollListeners();
        holder.faceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx <= 0 || recyclerView.canScrollHorizontally(1)) {
                    return;
                }
                if (isUnknown && !fragment.loadMoreUnknownRequestSent()) {
                    sectionInterface.onFetchMoreUnknown();
                } else if (!isUnknown && !fragment.loadMoreKnownRequestSent()) {
                    sectionInterface.onFetchMoreKnown();
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        final TextView headerTitle;
        final RecyclerView faceList;

        ItemRowHolder(View view) {
            super(view);
            headerTitle = view.findViewById(R.id.section_header);
            faceList = view.findViewById(R.id.section_faces);
        }
    }
}
