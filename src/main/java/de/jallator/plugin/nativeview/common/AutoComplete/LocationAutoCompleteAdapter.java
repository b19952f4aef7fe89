package de.jallator.plugin.nativeview.common.AutoComplete;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ProgressBar;

import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: its filter asks the place service (on the filter's own thread)
 * and shows the loading indicator meanwhile.
 */
public class LocationAutoCompleteAdapter extends ArrayAdapter<Location> {

    private ProgressBar mLoadingIndicator;

    public LocationAutoCompleteAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        mLoadingIndicator = loadingIndicator;
    }

    private void showLoading(final boolean loading) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    showLoading(true);
                    List<Location> locations = LocationAPIClient.getSuggestedLocations(constraint.toString());
                    showLoading(false);
                    results.values = locations;
                    results.count = locations.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                if (results.values != null) {
                    addAll((List<Location>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Location) resultValue).getLabel();
            }
        };
    }
}
