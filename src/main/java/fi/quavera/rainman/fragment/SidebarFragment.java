/*
 * Sidebar screen: a search field whose typing starts background location searches, a result list
 * with favourite stars, a list of saved favourite locations and map-layer checkboxes whose initial
 * state comes from preferences. The text watcher keeps only the newest search task in pendingTask
 * and fills resultList when it finishes. Stars and favourite rows route clicks back through
 * onClick, which either notifies the listener or stores the location. updateFavorites then
 * rebuilds the favourites list and re-syncs each star against favoriteLocations. It needs the
 * views from onCreateView, so it first runs in onViewCreated.
 */
package fi.quavera.rainman.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.quavera.rainman.R;
import fi.quavera.rainman.RainmanApp;
import fi.quavera.rainman.model.Location;
import fi.quavera.rainman.service.LocationSearchService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SidebarFragment extends Fragment implements
		TextWatcher,
		View.OnClickListener,
		View.OnFocusChangeListener,
		View.OnKeyListener
{
	EditText searchField;
	View container;

	/**
	 * Only the newest search task; older tasks compare themselves against this field and drop
	 * their work or results when it no longer points at them.
	 */
	AsyncTask<String, List<Location>, List<Location>> pendingTask;
	LinearLayout resultList;
	LinearLayout ownLocationsList;
	View loadingView;
	CheckBox roads;
	CheckBox municipalities;
	CheckBox forecasts;
	CheckBox names;
	CheckBox provinces;
	CheckBox ownLocations;
	/**
	 * Replaced from preferences in onCreateView and by setFavouriteLocations; contains() on it
	 * decides each star's selected state.
	 */
	List<Location> favoriteLocations = new ArrayList<Location>();
	View defaultView;

	/**
	 * Held weakly so the fragment does not keep the listener alive; the notify methods check both
	 * the reference and its target.
	 */
	WeakReference<OnLocationSelectedListener> locationSelectedListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sidebar, null);
		searchField = (EditText)v.findViewById(R.id.searchField);
		searchField.addTextChangedListener(this);
		searchField.setOnFocusChangeListener(this);
		searchField.setOnClickListener(this);
		searchField.setOnKeyListener(this);
		roads = (CheckBox)v.findViewById(R.id.roads);
		names = (CheckBox)v.findViewById(R.id.locationLabels);
		provinces = (CheckBox)v.findViewById(R.id.regionalBorders);
		municipalities = (CheckBox)v.findViewById(R.id.municipalBorders);
		forecasts = (CheckBox)v.findViewById(R.id.forecasts);
		ownLocations = (CheckBox)v.findViewById(R.id.ownLocations);
		ownLocations.setChecked(RainmanApp.preferences.getFavoriteLocationsShowEnabled());
		roads.setChecked(RainmanApp.preferences.getMapRoadsEnabled());
		names.setChecked(RainmanApp.preferences.getMapNamesEnabled());
		provinces.setChecked(RainmanApp.preferences.getMapProvincesEnabled());
		municipalities.setChecked(RainmanApp.preferences.getMapMunicipalitiesEnabled());
		forecasts.setChecked(RainmanApp.preferences.getForecastsEnabled());
		resultList = (LinearLayout)v.findViewById(R.id.searchResults);
		loadingView = resultList.findViewById(R.id.loading);
		ownLocationsList = (LinearLayout)v.findViewById(R.id.ownLocationsContainer);
		// The loading view is detached so resultList holds only result rows, which updateFavorites
		// relies on when it walks the children.
		resultList.removeView(loadingView);
		this.container = v;
		defaultView = v.findViewById(R.id.defaultView);
		favoriteLocations = RainmanApp.preferences.getFavouriteLocations();
		TextView aboutLink = (TextView)v.findViewById(R.id.aboutLink);
		// Builds an HTML anchor from the about URL and its label; LinkMovementMethod below makes
		// the anchor clickable.
		aboutLink.setText(Html.fromHtml("<a href=\""+getString(R.string.about_link)+"\">"+getString(R.string.open_in_browser)+"</a>"));
		aboutLink.setMovementMethod(LinkMovementMethod.getInstance());
		// Pan mode moves the window instead of resizing it when the keyboard opens over the search
		// field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		final TextView privacy = (TextView)v.findViewById(R.id.privacySettings);
		privacy.setText(Html.fromHtml("<a href=\"\">"+getString(R.string.privacySettings)+"</a>"));
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		updateFavorites();
	}

	public void toggleVisibility() {}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after onTextChanged, so clearing the text hides the list even though the old result
		// rows stay as children.
		resultList.setVisibility(s.length() > 0?View.VISIBLE:View.GONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		if(pendingTask != null) {
			// cancel(false) does not interrupt a running search, which is why the task also checks
			// pendingTask itself.
			pendingTask.cancel(false);
		}
		if(s.length() > 0) {
			pendingTask = new AsyncTask<String, List<Location>, List<Location>>() {
				@Override
				protected List<Location> doInBackground(String... text) {
					List<Location> result = null;
					// Typing "a" then "ab" quickly starts task A, then task B replaces
					// pendingTask; if A reaches here afterwards it cancels itself and returns null
					// without searching.
					if(pendingTask == this) {
						result = LocationSearchService.searchLocations(text[0]);
					} else {
						this.cancel(true);
					}
					return result;
				}
				@Override
				protected void onPostExecute(List<Location> result) {
					Activity context = getActivity();
					// Drops results of superseded tasks and of tasks finishing after the fragment
					// has left its activity, where getActivity() is null.
					if(pendingTask == this && context != null) {
						resultList.removeAllViews();
						for(Location l : result) {
							View v = View.inflate(context, R.layout.location_list_item, null);
							TextView name = (TextView)v.findViewById(R.id.locationName);
							name.setText(l.getTitle());
							// The Location tag lets onClick treat a row tap as a selection through
							// its instanceof branch.
							v.setTag(l);
							v.setOnClickListener(SidebarFragment.this);
							View favoriteButton = v.findViewById(R.id.favoriteButton);
							favoriteButton.setSelected(favoriteLocations.contains(l));
							favoriteButton.setTag(l);
							favoriteButton.setOnClickListener(SidebarFragment.this);
							resultList.addView(v);
						}
					}
				}
			};
			pendingTask.execute(s.toString());
		}
	}

	public void setOnLocationSelectedListener(OnLocationSelectedListener l) {
		this.locationSelectedListener = new WeakReference<OnLocationSelectedListener>(l);
	}
	
	public static interface OnLocationSelectedListener
	{
		void onLocationSelected(Location loc);
		void onRequestLocationDelete(Location loc);
	}

	public boolean isShown() {
		return getView().isShown();
	}

	@Override
	public void onClick(View v) {
		// One onClick serves the search field, favourite rows and result rows, so taps on the
		// field itself are ignored.
		if(v == searchField) { return; }
		// The id checks come before the instanceof check because the toggle and the star also
		// carry Location tags.
		if (v.getId() == R.id.addDelToggle) {
			Location loc = (Location) v.getTag();
			notifyLocationDelete(loc);
			updateFavorites();
			return;
		}
		// The selected state of the star is the toggle. A selected star asks the listener to
		// delete, while an unselected one stores the location through preferences.
		if (v.getId() == R.id.favoriteButton) {
			Location loc = (Location) v.getTag();
			if (v.isSelected()) {
				notifyLocationDelete(loc);
			} else {
				RainmanApp.preferences.addFavouriteLocation(loc);
			}
			// Flips the star at once, before updateFavorites re-syncs every star from
			// favoriteLocations.
			v.setSelected(!v.isSelected());
			v.setOnClickListener(this);
			updateFavorites();
			return;
		}
		if (v.getTag() instanceof Location) {
			Location loc = (Location) v.getTag();
			notifyLocationSelected(loc);
			// Clearing the text cancels any pending search and, through afterTextChanged, hides
			// the result list.
			searchField.setText("");
			toggleVisibility();
		}
	}

	public void setFavouriteLocations(List<Location> locations) {
		// Copies the list so later changes by the caller do not alter what the sidebar shows.
		this.favoriteLocations = new ArrayList<Location>(locations);
		updateFavorites();
	}
	
	private void updateFavorites() {
		ownLocationsList.removeAllViews();
		// Both the title and the toggle get the Location tag: title taps select, toggle taps ask
		// for deletion.
		for(Location l : favoriteLocations) {
			View v = View.inflate(getActivity(), R.layout.favorite_list_item, null);
			TextView tV = (TextView)v.findViewById(R.id.text);
			View addDel = v.findViewById(R.id.addDelToggle);
			tV.setTag(l);
			addDel.setTag(l);
			addDel.setOnClickListener(this);
			String title = l.getTitle();
			tV.setText(title);
			tV.setOnClickListener(this);
			ownLocationsList.addView(v);
		}
		for (int i = 0; i < resultList.getChildCount(); i++) {
			final View favoriteButton = resultList.getChildAt(i).findViewById(R.id.favoriteButton);
			Location loc = (Location) favoriteButton.getTag();
			// Stars in search results follow favoriteLocations, matched by Location.equals through
			// contains().
			favoriteButton.setSelected(favoriteLocations.contains(loc));
		}
	}


	public float getXFraction() {
		View v = getView();
		// Position as a share of width: x of -150 on a 300-wide view gives -0.5.
		return v.getX() / v.getWidth();
	}

	public void setXFraction(float xFraction) {
		final View v = getView();
		// With width 300, a fraction of -1 puts the view at x -300, one full width to the left.
		v.setX((v.getWidth()*xFraction));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus hides the soft keyboard for the search field's window.
		if (!hasFocus) {
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder windowToken = searchField.getWindowToken();
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key-down is consumed, closing the keyboard without passing Enter on;
		// other keys and the key-up return false.
		if (v == searchField && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder windowToken = searchField.getWindowToken();
			imm.hideSoftInputFromWindow(windowToken, 0);
			return true;
		}
		return false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding clears the search, which cancels pending work and hides results; searchField is
		// null until onCreateView runs.
		if(hidden && searchField != null) searchField.setText("");
	}

	/**
	 * Both notify methods do nothing when no listener was set or it has been garbage collected.
	 */
	private void notifyLocationDelete(Location loc) {
		if(locationSelectedListener != null && locationSelectedListener.get() != null) {
			locationSelectedListener.get().onRequestLocationDelete(loc);
		}
	}
	
	private void notifyLocationSelected(Location loc) {
		if(locationSelectedListener != null && locationSelectedListener.get() != null) {
			locationSelectedListener.get().onLocationSelected(loc);
		}
	}
}
