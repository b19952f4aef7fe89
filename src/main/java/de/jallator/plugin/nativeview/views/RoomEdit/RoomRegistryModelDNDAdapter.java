/*
 * Adapts the caller's room list, held by reference and not copied, for the drag-and-drop list in
 * edit mode. Each row shows a room name that opens a rename dialog and a delete button. Rename and
 * delete persist through the model's save() and delete(), and the list only reflects the change if
 * those succeed. onRemove and onDrop come from the drag library and only change the list; add
 * appends and notifies.
 */
package de.jallator.plugin.nativeview.views.RoomEdit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.RoomRegistryModel;

import java.util.ArrayList;

public class RoomRegistryModelDNDAdapter extends BaseAdapter implements RemoveListener, DropListener {

    private LayoutInflater mInflater;
    private ArrayList<RoomRegistryModel> mContent;
    private Resources mResources;
    private Context mContext;

    public RoomRegistryModelDNDAdapter(Context context, ArrayList<RoomRegistryModel> content) {
        mInflater = LayoutInflater.from(context);
        mContent = content;
        mResources = context.getResources();
        mContext = context;
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public RoomRegistryModel getItem(int position) {
        return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row's id changes when rooms are moved or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse their ViewHolder, while new rows are inflated with the list cell
        // height as their minimum.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.room_edit_listitem_edit, null);

            // Set a minimum height
            convertView.setMinimumHeight(mResources.getDimensionPixelSize(R.dimen.list_cell_height));

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.label);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(mContent.get(position).getRoomName());

        // Listeners are rebound on every getView call, so they use the position this row was last
        // bound to.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(R.string.title_edit_room_name);
                final EditText editText = new EditText(mContext);
                editText.setText(mContent.get(position).getRoomName());
                alert.setView(editText);

                alert.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is changed in memory before save(); if save() fails the old
                        // name comes back.
                        RoomRegistryModel model = mContent.get(position);
                        String oldName = model.getRoomName();
                        model.setRoomName(editText.getText().toString());
                        try {
                            model.save();
                        }catch (Exception e){
                            model.setRoomName(oldName);
                        }
                        notifyDataSetChanged();
                    }
                });

                alert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.show();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // delete() runs first, and the room leaves the list only if it succeeds. On
                // failure the exception is dropped and the row stays.
                RoomRegistryModel model = mContent.get(position);
                try{
                    model.delete();
                    mContent.remove(position);
                    notifyDataSetChanged();
                }catch (Exception e){}

            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView text;
        ImageButton deleteButton;
    }

    /**
     * Out-of-range indexes are ignored. Unlike the delete button, this removes the room from the
     * list without calling delete().
     */
    public void onRemove(int which) {
        if (which < 0 || which >= mContent.size()) return;
        mContent.remove(which);
    }

    /**
     * Moves an item by removing and reinserting it. Example: [A,B,C] with from 0 and to 2 becomes
     * [B,C] and then [B,C,A]. The caller redraws the views afterwards.
     */
    public void onDrop(int from, int to) {
        RoomRegistryModel temp = mContent.get(from);
        mContent.remove(from);
        mContent.add(to, temp);
    }

    /**
     * Appends to the shared list and notifies, so the new room appears at the end without the
     * caller invalidating the views.
     */
    public void add(RoomRegistryModel model){
        mContent.add(model);
        notifyDataSetChanged();
    }
}
