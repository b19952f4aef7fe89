/*
 * Supplies the rows of a RecyclerView list of home network entries. Each row shows the entry's
 * name, or a blank label when the name is null, beside a fixed home-network icon. Tapping a row
 * hands that entry to the listener given at construction. The list passed in is held by reference
 * and its size sets the row count, so it must not be null.
 */
package de.jallator.plugin.nativeview.views.Onboarding.HomeNetwork;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.models.HomeNetworkModel;

import java.util.ArrayList;

public class HomeNetworkSelectionAdapter extends RecyclerView.Adapter<HomeNetworkSelectionAdapter.ViewHolder> {

    /**
     * The empty initial list is replaced in the constructor, so only the list handed in is ever
     * read.
     */
    private ArrayList<HomeNetworkModel> mData = new ArrayList<HomeNetworkModel>();
    private LayoutInflater mInflater;
    private Context mContext;
    private ItemClickListener mListener;

    // data is passed into the constructor
    public HomeNetworkSelectionAdapter(Context context, ArrayList<HomeNetworkModel> data, ItemClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.mListener = listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's XML layout params apply.
        View view = mInflater.inflate(R.layout.home_network_item_view, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The model is final so the click callback captures the entry of this binding. A recycled
        // holder gets a fresh listener on every bind, so a tap always reports the entry currently
        // shown.
        final HomeNetworkModel model = mData.get(position);

        String name = "";
        if (model.getName() != null) {
            name = model.getName();
        }

        holder.tvName.setText(name);

        Drawable icon = mContext.getResources().getDrawable(R.drawable.icon_network_home);
        holder.ivIcon.setImageDrawable(icon);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps then do nothing.
                if(mListener != null) {
                    mListener.onItemClick(model);
                }
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // ViewHolder of each row.
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused across every later bind.
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    // Interface to handle item click events
    public interface ItemClickListener {
        void onItemClick(HomeNetworkModel model);
    }
}
