/*
 * Shows a single-choice dialog built from a JSON description and reports the outcome through a
 * UIInputListener. showPicker reads the title, the preselected value and the item list on the
 * calling thread, then posts the dialog to the activity's UI thread. Tapping an item passes that
 * item's value to onListItemSelected, and cancelling calls onCancel. A JSON failure while reading
 * the tapped item goes to onError.
 */
package de.jallator.plugin.core.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPicker {
    private Activity activity;
    private UIInputListener inputListener;

    public ListPicker(Activity activity, UIInputListener inputListener) {
        this.activity = activity;
        this.inputListener = inputListener;
    }

    public void showPicker(final JSONObject data) throws JSONException {
        // Build array of item texts and determine which one is selected
        String title = data.getString("title");
        final String selectedValue = data.getString("selectedValue");
        final JSONArray items = data.getJSONArray("items");
        final CharSequence[] texts;

        // Stays -1 when no item's value matches selectedValue, which opens the dialog with nothing
        // checked; if several items match, the last one wins because later matches overwrite it.
        int found = -1;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.add(item.getString("text"));
            if (selectedValue.equals(item.getString("value"))) {
                found = i;
            }
        }
        // texts keeps the order of items, so an index from the dialog maps straight back to the
        // item at the same position in onClick.
        texts = list.toArray(new CharSequence[list.size()]);
        final int selectedIndex = found;


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setCancelable(true);
                builder.setSingleChoiceItems(texts, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        try {
                            String selectedValue = items.getJSONObject(index).getString("value");
                            dialog.dismiss();
                            inputListener.onListItemSelected(selectedValue);
                        } catch (JSONException e) {
                            inputListener.onError(e);
                        }
                    }
                });
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        inputListener.onCancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
                alert.show();
            }
        };

        // All parsing happens before this call, so missing keys throw JSONException to the caller
        // and never surface on the UI thread.
        activity.runOnUiThread(runnable);
    }
}
