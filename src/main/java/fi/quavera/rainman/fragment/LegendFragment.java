/*
 * Shows a legend as a heading plus one row per colour and label pair from the supplied LegendData.
 * The data may arrive before or after the view exists: both setLegendData and onViewCreated call
 * onDataChanged, which does nothing until both the view and the data are present.
 */
package fi.quavera.rainman.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.quavera.rainman.R;
import fi.quavera.rainman.model.LegendData;

public class LegendFragment extends Fragment {
	View contents;
	TextView heading;
	LinearLayout itemsContainer;
	
	LegendData legendData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.legend, container, false);
		itemsContainer = (LinearLayout) v.findViewById(R.id.items);
		contents = v.findViewById(R.id.legendContent);
		heading = (TextView) v.findViewById(R.id.legendHeading);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        onDataChanged();
	}


	/**
	 * Rebuilds the legend from legendData. Calling it more than once is fine because the rows are
	 * cleared before being added again.
	 */
	private void onDataChanged() {
		if (getView() != null && legendData != null) {
			if (heading != null) {
				String headingText = legendData.getHeading();
				boolean headingEmpty = (heading == null || headingText.length() == 0);
				// An empty heading string hides the heading with GONE, so it takes up no space.
				heading.setVisibility(headingEmpty ? View.GONE : View.VISIBLE);
				heading.setText(headingText);
			}
			
			if (itemsContainer != null) {
				// Removes the old rows first; otherwise each data change would append a second
				// copy of every row.
				itemsContainer.removeAllViews();
				for (LegendData.ColorTextPair item : legendData.getData()) {
					// Each row is inflated from legend_item with no parent, then added below with
					// wrap_content size.
					View itemView = View.inflate(getActivity(), R.layout.legend_item, null);
					View colorView = itemView.findViewById(R.id.colorView);
					colorView.setBackgroundColor(item.getColor());
					TextView labelView = (TextView) itemView.findViewById(R.id.labelView);
					labelView.setText(item.getLabel());
					itemsContainer.addView(itemView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
		}
	}

	public void setLegendData(LegendData data) {
		this.legendData = data;
		onDataChanged();
	}
}
