/*
 * Binds a list of Linkit models into RecyclerView rows that show each one's title and summary, and
 * reports a tapped row's model to a listener. The adapter reads the caller's list directly rather
 * than a copy, so the owner changes that list in place and then calls notifyDataSetChanged to
 * refresh the rows.
 */
package de.jallator.plugin.nativeview.views.devicesearch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.models.Linkit;

import java.util.ArrayList;

public class LinkitSelectionAdapter extends RecyclerView.Adapter<LinkitSelectionAdapter.ViewHolder> {

    /**
     * This is the caller's list object itself, and its size drives getItemCount.
     */
    private ArrayList<Linkit> mData;
    private LayoutInflater mInflater;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private ItemClickListener mListener;
    private Context mContext;

    public LinkitSelectionAdapter(Context context, ArrayList<Linkit> data, ItemClickListener listener) {

        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.supported_linkit_item_view, parent, false);
        LinkitSelectionAdapter.ViewHolder viewHolder = new LinkitSelectionAdapter.ViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(LinkitSelectionAdapter.ViewHolder holder, final int position) {
        final Linkit model = mData.get(position);

        // A null title or summary is shown as an empty string.
        String title = "";
        if(model.getTitle() != null){
            title = model.getTitle();
        }
        holder.tvTitle.setText(title);


        String subtitle = "";
        if(model.getSummary() != null){
            subtitle = model.getSummary();
        }
        holder.tvSubtitle.setText(subtitle);


        // The listener is set on every bind so that a recycled row reports the model now at its
        // position, not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onItemClick(model);
                }
            }
        });
    }



    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * Caches the row's child views so that binding does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvSubtitle;
        ImageView ivIcon;

        public ViewHolder(View itemView) {

            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvSubtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }


    public interface ItemClickListener {
        void onItemClick(Linkit linkitModel);
    }

}
