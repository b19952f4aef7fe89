/*
 * Shows a profile's rooms in a dialog fragment that reports back through the Cordova plugin
 * callback. setArgs must run before onCreateView, because it builds the rooms list that both list
 * views wrap. In normal mode, tapping a room returns it as room_selected and closes the dialog.
 * The toolbar button switches to a drag-and-drop list where rooms can be reordered, removed,
 * renamed and added. Pressing back returns the whole list, renumbered in its current order, as
 * return_value.
 */
package de.jallator.plugin.nativeview.views.RoomEdit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.RoomRegistryModel;
import de.jallator.plugin.nativeview.NativeView;

import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomEditView extends NativeView {

    /**
     * One list shared by the plain ArrayAdapter and the drag-and-drop adapter, so edits in one
     * mode are what the other mode and onBackButton see.
     */
    private ArrayList<RoomRegistryModel> rooms;
    private RoomRegistryModelDNDAdapter adapter;
    private DragNDropListView editListView;
    private ListView listView;

    /**
     * Its first click switches to edit mode, and enableEditMode then rebinds it to open the
     * new-room dialog.
     */
    ImageButton toolbarButton;

    private String mProfileId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.room_edit_view, container);

        ((TextView)view.findViewById(R.id.toolbar_title)).setText(R.string.toolbar_title_room_edit_view);

        toolbarButton = (ImageButton)view.findViewById(R.id.toolbar_button_left);
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_white_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableEditMode();
            }
        });

        // Remove and drop only change the shared list through the adapter; invalidateViews is then
        // needed so the rows redraw with their new contents.
        editListView = (DragNDropListView)view.findViewById(R.id.list_view_edit);
        adapter = new RoomRegistryModelDNDAdapter(getActivity(), rooms);
        editListView.setAdapter(adapter);
        editListView.setRemoveListener(new RemoveListener() {
            @Override
            public void onRemove(int which) {
                adapter.onRemove(which);
                editListView.invalidateViews();
            }
        });
        editListView.setDropListener(new DropListener() {
            @Override
            public void onDrop(int from, int to) {
                adapter.onDrop(from, to);
                editListView.invalidateViews();
            }
        });
        editListView.setDragListener(new DragListener() {
            // The highlight colour is resolved once, when the listener is created, and applied to
            // the dragged row.
            int backgroundColor = getResources().getColor(R.color.jallator_window_background_dark);
            int defaultBackgroundColor;

            @Override
            public void onStartDrag(View itemView) {
                itemView.setVisibility(View.INVISIBLE);
                // The row's previous background colour is saved here so onStopDrag can restore it.
                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                itemView.setBackgroundColor(backgroundColor);
            }

            @Override
            public void onDrag(int x, int y, ListView listView) {
            }

            @Override
            public void onStopDrag(View itemView) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(defaultBackgroundColor);
            }
        });

        listView = (ListView)view.findViewById(R.id.list_view);
        // ArrayAdapter shows each room through its toString() in the label view of the list item
        // layout.
        ArrayAdapter vAdapter = new ArrayAdapter(getActivity(), R.layout.room_edit_listitem, R.id.label, rooms);
        listView.setAdapter(vAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The edit adapter is used for the lookup, but it wraps the same list, so the
                // position gives the room that was tapped.
                final RoomRegistryModel room = adapter.getItem(position);
                try{
                    // return the selected room
                    JSONObject result = new JSONObject();
                    result.put("tag", "room_selected");
                    result.put("value", room.toJSONObject());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                } catch (Exception e){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
                }
                // The dialog closes whether the result was sent as OK or ERROR.
                dismiss();

            }
        });

        return view;
    }

    /**
     * The switch is one way in this class: the plain list is hidden, the editable one shown, and
     * the toolbar button now adds rooms.
     */
    private void enableEditMode(){
        //change buttons
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_white_32dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewRoomDialog();
            }
        });

        listView.setVisibility(View.INVISIBLE);
        editListView.setVisibility(View.VISIBLE);
    }

    private void showNewRoomDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.title_new_room);
        LinearLayout layout = new LinearLayout(getActivity());
        int padding;
        // From API 22 the theme's dialogPreferredPadding is used, falling back to 0 if unset.
        // Older versions use 24 dp converted to pixels, for example 48 px at density 2.0.
        if(Build.VERSION.SDK_INT >= 22){
            int[] attrs = new int[] { android.R.attr.dialogPreferredPadding };
            TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(attrs);
            padding = typedArray.getDimensionPixelOffset(0, 0);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            padding = (int)(24 * metrics.density);
        }

        layout.setPadding(padding, padding, padding, padding);
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.new_room_name_hint);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(editText);
        alert.setView(layout);

        alert.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The new room gets the entered text and the profile id taken in setArgs. It is
                // added to the list only if save() succeeds; on failure only a log line is
                // written.
                RoomRegistryModel model = new RoomRegistryModel(editText.getText().toString(), mProfileId);
                try {
                    model.save();
                    adapter.add(model);
                } catch (Exception e){
                    Log.e("RoomEditView", "Error saving room name");
                }
            }
        });

        alert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    @Override
    public void setArgs(JSONArray args) throws JSONException {
        // The base class handles the arguments first. The room array is then read from index 1,
        // and a missing or non-array entry throws JSONException to the caller.
        super.setArgs(args);
        // Expects the room array as the second argument. The profile id is taken from the first
        // room; a profile without rooms has none to take.
        JSONArray argArr = args.getJSONArray(1);
        mProfileId = argArr.length() > 0 ? argArr.getJSONObject(0).getString("profileId") : null;
        // A fresh list is built on each call. Views already created keep the list they were given.
        rooms = new ArrayList<RoomRegistryModel>();
        for(int i = 0; i < argArr.length(); i++){
            rooms.add(new RoomRegistryModel(argArr.getJSONObject(i)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                onBackButton();
            }
        };
    }

    /**
     * Indexes are assigned in current list order, so a drag is reflected in the result. For
     * example, dragging the third room to the top gives it roomIndex 0. An exception while
     * building the result sends an ERROR instead, and the dialog is dismissed in both cases.
     */
    private void onBackButton(){
        //send result of the room list back to cordova
        JSONArray resultData = new JSONArray();
        try{
            int roomIndex = 0;
            for(RoomRegistryModel r : rooms){
                r.setRoomIndex(roomIndex++);
                resultData.put(r.toJSONObject());
            }
            JSONObject result = new JSONObject();
            result.put("tag", "return_value");
            result.put("value", resultData);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception e){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
        dismiss();
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
