/*
 * Shows a set of ListViews as pages in a ViewPager, with a heading that shows the current page's
 * label. Left and right arrow views step through the pages. Arrow visibility depends on whether
 * the current label matches the localised label of one of three radar categories. The inner
 * adapter keeps its own copies of the label and list collections, which setLists replaces as a
 * whole.
 */
package fi.quavera.rainman.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.quavera.rainman.R;
import fi.quavera.rainman.RainmanApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OptionsFragment extends Fragment implements ViewPager.OnPageChangeListener {
	public ViewPager pager;
	TextView heading;
	View arrowLeft, arrowRight;
	
	OptionsAdapter adapter = new OptionsAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.options_list, container, false);
		
		pager = (ViewPager)v.findViewById(R.id.viewPager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		
		heading = (TextView)v.findViewById(R.id.heading);
		arrowLeft = v.findViewById(R.id.heading_arrow_left);
		arrowRight = v.findViewById(R.id.heading_arrow_right);
		return v;
	}
	
	/**
	 * Looks up the category in the device language, falls back to Finnish, and finally returns the
	 * category key itself. For example, a key with no translation in either language is shown
	 * as-is.
	 */
	public String getRadarCategoryLabel(String category) {
		String lbl = RainmanApp.config.getLocalisedString(category, Locale.getDefault().getLanguage());
		if (lbl == null) {
			lbl = RainmanApp.config.getLocalisedString(category, "fi");
			if (lbl == null) {
				lbl = category;
			}
		}
		return lbl;
	}
	
	/**
	 * labels and lists must have the same length, and labels must not be empty, because the
	 * current item's label is read right after the adapter is reset.
	 */
	public void setLists(List<String> labels, List<ListView> lists) {
		adapter.setLabels(labels);
		adapter.setLists(lists);
		adapter.notifyDataSetChanged();
		// Setting the adapter again makes the pager rebuild its pages from the new lists.
		pager.setAdapter(adapter);
		heading.setText(labels.get(pager.getCurrentItem()));
		
		// single shows only the left arrow, suomi only the right arrow, skandinavia both, and any
		// other label neither. onPageSelected repeats the same rule.
		if (labels.get(pager.getCurrentItem()).equals(getRadarCategoryLabel("single"))) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.GONE);
		}
		else if (labels.get(pager.getCurrentItem()).equals(getRadarCategoryLabel("suomi"))) {
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.VISIBLE);
		}
		else if (labels.get(pager.getCurrentItem()).equals(getRadarCategoryLabel("skandinavia"))) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		}
		else {
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.GONE);
		}
		
		// Jumps to a ListView marked as selected. If several are selected, the last one in the
		// list wins.
		for (ListView lv : lists) {
			if (lv.isSelected()) {
				pager.setCurrentItem(lists.indexOf(lv));
			}
		}
	}
	
	/**
	 * Wraps a single label and list into one-element lists, which gives a single page.
	 */
	public void setList(String label, ListView list) {
		List<String> labels = new ArrayList<String>();
		labels.add(label);
		List<ListView> lists = new ArrayList<ListView>();
		lists.add(list);
		setLists(labels, lists);
	}
	
	public void handleClickEvent(View v) {
		switch (v.getId()) {
			case R.id.heading_arrow_left:
				// Arrow clicks move one page and stay within bounds. For example, with 3 pages on
				// page 2 the right arrow does nothing, because 3 - 1 > 2 is false.
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				}
				break;
			case R.id.heading_arrow_right:
				if (pager.getAdapter() != null) {
					if(pager.getAdapter().getCount() - 1 > pager.getCurrentItem()) {
						pager.setCurrentItem(pager.getCurrentItem() + 1);
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int page) {
		// Keeps the heading and arrow visibility in sync when the user swipes instead of tapping
		// an arrow.
		heading.setText(adapter.getPageTitle(page));
		if (adapter.getPageTitle(page).equals(getRadarCategoryLabel("single"))) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.GONE);
		}
		else if (adapter.getPageTitle(page).equals(getRadarCategoryLabel("suomi"))) {
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.VISIBLE);
		}
		else if (adapter.getPageTitle(page).equals(getRadarCategoryLabel("skandinavia"))) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		}
		else {
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each page object is the ListView itself, which is why isViewFromObject compares by identity.
	 */
	private class OptionsAdapter extends PagerAdapter {
		private List<String> labels = new ArrayList<String>();
		private List<ListView> lists = new ArrayList<ListView>();
		
		/**
		 * Copies the caller's labels into the adapter's own list, so later changes to the caller's
		 * list do not affect the pages.
		 */
		public void setLabels(List<String> labels) {
			this.labels.clear();
			this.labels.addAll(labels);
		}
		
		public void setLists(List<ListView> lists) {
			this.lists.clear();
			this.lists.addAll(lists);
		}
		
		@Override
		public int getCount() {
			return labels.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return labels.get(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same ListView instance is added to the container, so it must not already have
			// another parent.
			ListView view = lists.get(position);
			view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			if(container instanceof ViewGroup) {
			    ((ViewGroup) container).removeView((View) object);
			}
		}
		
		@Override
		public int getItemPosition(Object object) {
			return lists.indexOf(object);
		}
		
	}
}
