/*
 * Binds DosSearchResult items into rows that show the device name and an icon, and reports a
 * tapped item's model to a listener. The owner keeps the list it passed in, changes it in place
 * and then calls notifyDataSetChanged. Several instances can each serve their own list with their
 * own listener.
 */
package de.jallator.plugin.nativeview.views.devicesearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.models.DosSearchResult;

import java.util.ArrayList;

public class ServiceSearchResultAdapter extends RecyclerView.Adapter<ServiceSearchResultAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy.
     */
    private ArrayList<DosSearchResult> mData;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * If null, taps on rows do nothing.
     */
    private ItemClickListener mListener;


    public ServiceSearchResultAdapter(Context context, ArrayList<DosSearchResult> data, ItemClickListener listener) {

        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.service_item_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Each result must carry a non-null DOS model; a null name shows as empty text.
        final DosSearchResult model = mData.get(position);
        String name = "";
        if (model.getDos().getName() != null) {
            name = model.getDos().getName();
        }

        holder.tvDeviceName.setText(name);

        // This is the default icon. Only the exact, case-sensitive icon string "icon_tesla" swaps
        // in the other drawable; any other value, or null, keeps this one.
        Drawable icon = mContext.getResources().getDrawable(R.drawable.icon_google_maps);
        if(model.getIcon() != null && model.getIcon().equals("icon_tesla")){
            icon = mContext.getResources().getDrawable(R.drawable.icon_tesla);
        }
        holder.ivDeviceIcon.setImageDrawable(icon);


        // Reattached on every bind so that a recycled row reports the model now at its position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onItemClick(model);
                }
            }
        });
    }


    @Override
    public int getItemCount() {

        return mData.size();
    }


    public interface ItemClickListener {

        void onItemClick(DosSearchResult dosSearchResult);
    }


    /**
     * Holds the row's views, which are looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDeviceName;
        ImageView ivDeviceIcon;
        ImageView ivSetup;

        public ViewHolder(View itemView) {

            super(itemView);
            tvDeviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
            ivDeviceIcon = (ImageView) itemView.findViewById(R.id.iv_device_icon);
            ivSetup = (ImageView) itemView.findViewById(R.id.iv_setup);
        }
    }

}
