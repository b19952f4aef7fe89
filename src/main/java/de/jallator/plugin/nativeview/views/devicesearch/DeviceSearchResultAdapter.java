/*
 * Binds device search results into a RecyclerView, one row per result showing the device name. The
 * adapter works directly on the list it receives, so the owner adds to or clears that list and
 * calls notifyDataSetChanged. Row taps pass the bound result to the ItemClickListener.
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

public class DeviceSearchResultAdapter extends RecyclerView.Adapter<DeviceSearchResultAdapter.ViewHolder> {
    private LayoutInflater mInflater;

    /**
     * The initializer is replaced in the constructor by the caller's list, so both share the same
     * instance.
     */
    private ArrayList<DosSearchResult>  mData      = new ArrayList<>();

    private ItemClickListener           mListener;

    /**
     * Used to load the setup-state drawables on each bind.
     */
    private Context                     mContext;

    public DeviceSearchResultAdapter(Context context, ArrayList<DosSearchResult> data, ItemClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.mListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_search_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final DosSearchResult model = mData.get(position);

        // The warning icon replaces the checkmark when setup is required, but the icon is hidden
        // right after, so it is not shown.
        Drawable setupIcon = mContext.getResources().getDrawable(R.drawable.ic_checkmark_green);
        if (model.getRequiresSetup())
            setupIcon = mContext.getResources().getDrawable(R.drawable.ic_warning);

        holder.ivSetup.setImageDrawable(setupIcon);
        holder.ivSetup.setVisibility(View.GONE);

        // Builds "name: userName": "Lamp" and "Kitchen" give "Lamp: Kitchen"; a null name with
        // user "Kitchen" gives ": Kitchen"; both null give an empty label.
        String deviceName = "";
        if (model.getDos().getName() != null)
            deviceName = model.getDos().getName();

        if (model.getDos().getUserName() != null)
            deviceName += ": " + model.getDos().getUserName();

        holder.tvDeviceName.setText(deviceName);

        // The listener captures the final model, so a tap reports the result bound at this point
        // and not one looked up again by position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onItemClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the row's views once per inflated row so that binds avoid repeated findViewById
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView                    tvDeviceName;
        ImageView                   ivDeviceIcon;
        ImageView ivSetup;

        public ViewHolder(View itemView) {
            super(itemView);

            tvDeviceName    = (TextView)itemView.findViewById(R.id.tv_device_name);
            ivDeviceIcon    = (ImageView) itemView.findViewById(R.id.iv_device_icon);

            ivSetup         = (ImageView)itemView.findViewById(R.id.iv_setup);
        }
    }

    /**
     * Implemented by the screen that owns the list to react to a tapped result.
     */
    public interface ItemClickListener {
        void onItemClick(DosSearchResult model);
    }
}
