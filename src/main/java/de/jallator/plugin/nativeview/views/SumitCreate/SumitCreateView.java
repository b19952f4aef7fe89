/*
 * A dialog that collects a name and an icon for a new sumit and returns them to the Cordova
 * caller. The icon picker reports back through onIconSelected, which stores mIcon. The create
 * button sends an OK PluginResult through the inherited callbackContext and then closes the
 * dialog. The toolbar back button and the system back key only dismiss it, without sending any
 * result.
 */
package de.jallator.plugin.nativeview.views.SumitCreate;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.OnSumitIconSelectedListener;
import de.jallator.plugin.nativeview.views.SumitIconSelection.SumitIconSelectionView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class SumitCreateView extends NativeView
		implements OnSumitIconSelectedListener {

	private String mIcon;
	private TextInputEditText mNameInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sumit_create_view, container);

		TextView title = (TextView) view.findViewById(R.id.toolbar_title);
		title.setText(R.string.toolbar_title_sumit_create);

		final Button buttonSelectIcon = (Button) view.findViewById(R.id
				.button_select_icon);
		buttonSelectIcon.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SumitIconSelectionView siv = new SumitIconSelectionView();
				siv.setIconSelectedListener(SumitCreateView.this);
				// Passing this as the listener is what routes the picked icon to onIconSelected.
				siv.show(getActivity().getFragmentManager(), "sumit_icon_selection");
			}
		});

		ImageButton backButton = (ImageButton) view.findViewById(R.id
				.toolbar_button_left);
		backButton.setImageDrawable(getResources().getDrawable(R.drawable
				.back_arrow_24dp));
		backButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButton();
			}
		});

		Button btnCreate = (Button) view.findViewById(R.id.button_create);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
		mNameInput = (TextInputEditText) view.findViewById(R.id.input_name);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Overriding the dialog's back handling sends the system back key through onBackButton,
		// the same path as the toolbar button.
		return new Dialog(this.getActivity(), this.getTheme()) {
			@Override
			public void onBackPressed() {
				onBackButton();
			}
		};
	}

	private void onBackButton() {
		this.dismiss();
	}

	@Override
	public void onIconSelected(String icon) {
		// mIcon stays null until an icon is picked; create then puts null, which org.json treats
		// as removing the key, so "icon" is absent from the result.
		mIcon = icon;
	}

	private void create() {
		try {
			JSONObject result = new JSONObject();
			result.put("tag", "create");
			result.put("name", mNameInput.getText().toString());
			result.put("icon", mIcon);
			// Payload example: {"tag":"create","name":"Home","icon":"star"}; the name is sent as
			// typed, even if empty.
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
		} catch (Exception e) {

			// Any failure while building or sending the result is reported as an ERROR with a
			// fixed message.
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
		}
		// The dialog closes whether the result was OK or ERROR.
		this.dismiss();
	}
}
