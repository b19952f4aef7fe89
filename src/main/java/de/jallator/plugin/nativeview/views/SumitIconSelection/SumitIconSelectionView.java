/*
 * Shows a dialog-style grid of user icons read from an asset folder and reports the chosen icon's
 * file name. setArgs must run before onCreateView so the current icon can be preselected. A tap
 * sends the name through the Cordova callback when one is set, otherwise to the registered
 * listener, and then dismisses the view.
 */
package de.jallator.plugin.nativeview.views.SumitIconSelection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.OnSumitIconSelectedListener;

import java.io.IOException;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SumitIconSelectionView extends NativeView {

    /**
     * Holds the literal string "null" until setArgs replaces it; initGridView treats that string
     * as no current icon.
     */
    private String mCurrentImage = "null";

    /**
     * Used only when there is no callbackContext, so the Cordova callback takes precedence.
     */
    private OnSumitIconSelectedListener mResultListener;

    public void setIconSelectedListener(OnSumitIconSelectedListener listener) {
        mResultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflates straight into parent; the returned root is used to look up the toolbar title
        // and the grid.
        View root = layoutInflater.inflate(R.layout.sumit_icon_selection_view, parent);

        TextView tvTitle    = (TextView)root.findViewById(R.id.toolbar_title);

        tvTitle.setText(R.string.toolbar_title_sumit_icon_selection);

        GridView    gridView    = (GridView)root.findViewById(R.id.grid_view);

        initGridView(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's getItem returns the file name, so this is a name such as
                // "0000.png" and not an asset path.
                String icon = (String)adapterView.getItemAtPosition(position);

                if (callbackContext != null) {
                    JSONObject result = new JSONObject();
                    try {
                        // The result object has the form {"tag":"changeIcon","iconName":name},
                        // sent as a single OK result.
                        result.put("tag", "changeIcon");
                        result.put("iconName", icon);

                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    } catch (Exception e) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
                    }
                }
                else if (mResultListener != null)
                    mResultListener.onIconSelected(icon);

                // Runs after every tap, whether or not anything was notified.
                dismiss();
            }
        });

        return root;
    }

    private void initGridView(GridView gridView) {
        try {
            String assetsPath = "www/img/sumits/users";

            // Lists the folder entries in the order the asset manager returns them; that order
            // becomes the grid order.
            String[] fileNames = getActivity().getAssets().list(assetsPath);

            SumitIconAdapter adapter = new SumitIconAdapter(getActivity());
            for (String fileName: fileNames) {
                boolean isSelected = false;

                // Without a current image the default icon is preselected
                if (mCurrentImage.equals("null") && fileName.equals("0000.png"))
                    isSelected = true;
                else if (fileName.equals(mCurrentImage))
                    isSelected = true;

                // The adapter receives the full asset path for decoding and the bare file name for
                // results and selection matching.
                adapter.addItem(assetsPath + "/" + fileName, fileName, isSelected);
            }

            gridView.setAdapter(adapter);
        }
        catch (IOException e) {

        }
    }

    @Override
    public void setArgs(JSONArray args) throws JSONException {
        super.setArgs(args);
        // Reads the second argument's first object; a missing key throws JSONException to the
        // caller after the base args are already stored.
        mCurrentImage = args.getJSONArray(1).getJSONObject(0).getString("currentImage");
    }
}
