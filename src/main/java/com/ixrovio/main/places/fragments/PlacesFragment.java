/*
 * Shows a list of places fetched from the server, narrowed on the server by a shared flag, a
 * region and a category, and on the device by a name search. loadData creates the lists and the
 * adapter, then starts three requests: categories and regions fill the two filter dialogs, and
 * getAllPlaces fills places and filteresPlaces, which the adapter displays. The switch, both
 * filter dialogs and an UPDATE_LIST broadcast each call getAllPlaces again with the current
 * choices. Typing in the search field rebuilds filteresPlaces from places without a request. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it lives as long as the
 * fragment.
 */
package com.ixrovio.main.places.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.ixrovio.R;
import com.ixrovio.main.places.adapters.PlacesAdapter;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Category;
import com.ixrovio.util.models.MainRegion;
import com.ixrovio.util.models.Place;

import java.util.ArrayList;

import org.json.JSONArray;

public class PlacesFragment extends BaseFragment
{
	private RecyclerView placesRecycler;
	private ProgressBar progressBar;
	private Switch sharedSwitch;
	private LinearLayout createPlaceBtn;
	
	private Button filterByCategoryBtn;
	private Button filterByRegionBtn;
	private ImageView searchBtn;
	private EditText searchEdit;
	
	private ArrayList<Category> categories;
	private ArrayList<MainRegion> regions;
	private ArrayList<Place> places;
	/**
	 * The adapter is given this exact list in loadData, so it is changed in place with clear and
	 * add and is only assigned in loadData, where the adapter is rebuilt too.
	 */
	private ArrayList<Place> filteresPlaces;
	
	private PlacesAdapter placesAdapter;
	private OnPlacePickEndListener listener;
	
	/**
	 * A value of -1 means no filter: getAllPlaces then leaves the parameter out, and the "show
	 * all" entries appended to the filter lists carry id -1, so picking one clears that filter.
	 */
	private int categoryIdChosen = -1;
	private int regionIdChosen = -1;
	
	private FragmentType type;
	
	/**
	 * UPDATE_LIST is the broadcast action that triggers a refetch; CREATED_NEW is a boolean extra
	 * on it that also shows a confirmation snackbar.
	 */
	public static final String UPDATE_LIST = "update_list";
	public static final String CREATED_NEW = "created_new";
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so broadcasts can arrive while the
		// fragment's view is gone; onReceive checks for that.
		context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		context.unregisterReceiver(updateListReceiver);
	}
	
	/**
	 * Title, type and listener are set before the fragment is attached; the listener only reaches
	 * the adapter when loadData builds it.
	 */
	public static BaseFragment getInstance(String title, FragmentType fragmentType, OnPlacePickEndListener listener)
	{
		PlacesFragment placesFragment = new PlacesFragment();
		placesFragment.setTitle(title);
		placesFragment.setType(fragmentType);
		placesFragment.setListener(listener);
		return placesFragment;
	}
	
	@Override
	public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_places, container, false);
	}
	
	@Override
	public void findViews(View view)
	{
		placesRecycler = (RecyclerView) view.findViewById(R.id.fragment_places_places_recycler);
		progressBar = (ProgressBar) view.findViewById(R.id.fragment_places_progress_bar);
		sharedSwitch = (Switch) view.findViewById(R.id.fragment_places_shared_switch);
		createPlaceBtn = (LinearLayout) view.findViewById(R.id.fragment_places_create_new_place_btn);
		filterByCategoryBtn = (Button) view.findViewById(R.id.fragment_places_filter_category_btn);
		filterByRegionBtn = (Button) view.findViewById(R.id.fragment_places_filter_region_btn);
		searchBtn = (ImageView) view.findViewById(R.id.fragment_places_search_btn);
		searchEdit = (EditText) view.findViewById(R.id.fragment_places_search_edit);
		
		// Toggling the switch starts a new request and keeps the current region and category
		// choices.
		sharedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getAllPlaces(isChecked, regionIdChosen, categoryIdChosen);
			}
		});
		
		filterByCategoryBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCategoryFilterDialog();
			}
		});
		
		filterByRegionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRegionFilterDialog();
			}
		});
		
		createPlaceBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeFragment(CreatePlaceFragment.getInstance(getString(R.string.create_new_place), null), true);
			}
		});
		
		// Tapping toggles the search field: showing it focuses it, hiding it hides the keyboard.
		// Hiding does not clear the text, so the current name filter stays applied.
		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (searchEdit.getVisibility() == View.GONE)
				{
					searchEdit.setVisibility(View.VISIBLE);
					GlobalMethods.createEditTextFocus(context, searchEdit, true);
				}
				else
				{
					searchEdit.setVisibility(View.GONE);
					GlobalMethods.hideKeyboard(context, view);
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filters on every keystroke, including deletions, against the full places list.
				filterByText(s.toString());
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			
			}
		});
	}
	
	@Override
	public void loadData()
	{
		categories = new ArrayList<>();
		regions = new ArrayList<>();
		places = new ArrayList<>();
		filteresPlaces = new ArrayList<>();
		
		placesRecycler.setLayoutManager(new LinearLayoutManager(context));
		placesAdapter = new PlacesAdapter(context, filteresPlaces, listener, this);
		placesRecycler.setAdapter(placesAdapter);
		
		// The three requests are started without waiting for one another, so they may finish in
		// any order; each filter dialog does nothing until its own list has loaded.
		getCategoriesForFilter();
		getRegionsForFilter();
		getAllPlaces(sharedSwitch.isChecked(), regionIdChosen, categoryIdChosen);
	}

	/**
	 * Case-sensitive substring match on the place name, e.g. "Caf" keeps "Cafe Roma" but "caf"
	 * keeps nothing. Empty text restores every place. Because the list is rebuilt from places each
	 * time, removing characters widens the result again.
	 */
	private void filterByText(String text)
	{
		filteresPlaces.clear();
		if (!text.isEmpty())
		{
			for (int i = 0; i < places.size(); i++)
			{
				Place place = places.get(i);
				if (place.getName().contains(text))
				{
					filteresPlaces.add(place);
				}
			}
		}
		else
		{
			filteresPlaces.addAll(places);
		}
		placesAdapter.notifyDataSetChanged();
	}
	
	private void getAllPlaces(boolean shared, int regionId, int categoryId)
	{
		// "share" is always sent; regionId and categoryId are added only when they are not -1. For
		// example, region 3 with category -1 sends share and regionId=3 only.
		HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "places", true, HttpMethod.GET)
				.addToken()
				.addParams("share", shared);
		if (regionId != -1)
		{
			builder.addParams("regionId", regionId);
		}
		if (categoryId != -1)
		{
			builder.addParams("categoryId", categoryId);
		}
		builder.start(new OnHttpRequestListener<String>()
		{
			@Override
			public void onPreRequest()
			{
				// The switch is made unclickable while a request is in flight and made clickable
				// again in onPostRequest, which limits switch taps to one request at a time.
				sharedSwitch.setClickable(false);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSuccess(final Handler handler, String data) throws Exception
			{
				Log.d("TAG", "getAllPlaces onSuccess data: " + data);
				// Both lists receive the same new results, so any text still in the search field
				// is not reapplied until the next keystroke. The lists are refilled and the adapter
				// notified through the given handler, on the main thread, rather than directly from
				// this callback.
				final ArrayList<Place> arrayList = Place.convertJSONToArray(new JSONArray(data));
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						places.clear();
						places.addAll(arrayList);
						filteresPlaces.clear();
						filteresPlaces.addAll(arrayList);
						placesAdapter.notifyDataSetChanged();
					}
				});
			}
			
			// Failures and errors are only logged, so the previous list stays on screen.
			@Override
			public void onFailure(int responseCode, String data)
			{
				Log.d("TAG", "getAllPlaces onFailure data: " + data + " responseCode: " + responseCode);
			}
			
			@Override
			public void onPostRequest()
			{
				sharedSwitch.setClickable(true);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(String error)
			{
				Log.d("TAG", "getAllPlaces onError error: " + error);
			}
			
		});
	}
	
	private void getRegionsForFilter()
	{
		new HttpRequest.Builder(context, attachedToContext, "misc/regions", true, HttpMethod.GET).addToken().start(new OnHttpRequestListener<String>()
		{
			@Override
			public void onPreRequest()
			{
			
			}
			
			@Override
			public void onSuccess(Handler handler, String data) throws Exception
			{
				Log.d("TAG", "getRegionsForFilter onSuccess data: " + data);
				ArrayList<MainRegion> arrayList = MainRegion.convertJSONToArray(new JSONArray(data), context);
				regions.clear();
				regions.addAll(arrayList);
				// The "show all" entry is appended after the server's regions, so it is the last
				// option in the dialog, and its id -1 clears the region filter.
				regions.add(new MainRegion(-1, getString(R.string.show_all), new ArrayList<>(), context));
			}
			
			@Override
			public void onFailure(int responseCode, String data)
			{
				Log.d("TAG", "getRegionsForFilter onFailure data: " + data + " responseCode: " + responseCode);
			}
			
			@Override
			public void onError(String error)
			{
				Log.d("TAG", "getRegionsForFilter onError : " + error);
			}
			
			@Override
			public void onPostRequest()
			{
				
			}
		});
	}
	
	private void getCategoriesForFilter()
	{
		new HttpRequest.Builder(context, attachedToContext, "places/categories", true, HttpMethod.GET).addToken().start(new OnHttpRequestListener<String>()
		{
			@Override
			public void onPreRequest()
			{
			
			}
			
			@Override
			public void onSuccess(Handler handler, String data) throws Exception
			{
				Log.d("TAG", "getCategoriesForFilter onSuccess data: " + data);
				ArrayList<Category> arrayList = Category.convertJSONToArray(new JSONArray(data));
				categories.clear();
				categories.addAll(arrayList);
				// Same pattern as regions: a trailing "show all" entry with id -1 clears the
				// category filter when picked.
				categories.add(new Category(-1, getString(R.string.show_all)));
			}
			
			@Override
			public void onFailure(int responseCode, String data)
			{
				Log.d("TAG", "getCategoriesForFilter onFailure data: " + data + " responseCode: " + responseCode);
			}
			
			@Override
			public void onError(String error)
			{
				Log.d("TAG", "getCategoriesForFilter onError : " + error);
			}
			
			@Override
			public void onPostRequest()
			{
			
			}
		});
	}
	
	private void showCategoryFilterDialog()
	{
		// The list is empty until the categories request succeeds, so before that, or after a
		// failure, tapping the button shows nothing.
		if (!categories.isEmpty())
		{
			String[] categoriesNames = new String[categories.size()];
			for (int i = 0; i < categoriesNames.length; i++)
			{
				categoriesNames[i] = categories.get(i).getName();
			}
			DialogManager.getOnePickListDialogInstance(context, getString(R.string.filter_by_category), getString(R.string.cancel), categoriesNames, false, new DialogManager.OnOnePickMadeListener()
			{
				@Override
				public void onSuccess(String result)
				{
					// The dialog returns only the picked name, so it is mapped back to an id by
					// the first category with an equal name; with duplicate names the earlier one
					// wins.
					for (int i = 0; i < categories.size(); i++)
					{
						if (categories.get(i).getName().equals(result))
						{
							categoryIdChosen = categories.get(i).getId();
							// Passes the same id just stored in categoryIdChosen, so the request
							// matches the saved state.
							getAllPlaces(sharedSwitch.isChecked(), regionIdChosen, categories.get(i).getId());
							break;
						}
					}
				}
				
				@Override
				public void onDismiss()
				{
				
				}
			}).show(getFragmentManager(), null);
		}
	}
	
	private void showRegionFilterDialog()
	{
		if (!regions.isEmpty())
		{
			String[] regionsNames = new String[regions.size()];
			for (int i = 0; i < regionsNames.length; i++)
			{
				regionsNames[i] = regions.get(i).getName();
			}
			DialogManager.getOnePickListDialogInstance(context, getString(R.string.filter_by_region), getString(R.string.cancel), regionsNames, false, new DialogManager.OnOnePickMadeListener()
			{
				@Override
				public void onSuccess(String result)
				{
					// Maps the picked name back to a region id in the same way, with the first
					// match winning.
					for (int i = 0; i < regions.size(); i++)
					{
						if (regions.get(i).getName().equals(result))
						{
							regionIdChosen = regions.get(i).getId();
							getAllPlaces(sharedSwitch.isChecked(), regionIdChosen, categoryIdChosen);
							break;
						}
					}
				}
				
				@Override
				public void onDismiss()
				{
				
				}
			}).show(getFragmentManager(), null);
		}
	}
	
	/**
	 * Shows a snackbar only when CREATED_NEW is true and the view exists, and refetches the list
	 * in every case, sending share=false when the switch has not been found yet.
	 */
	private BroadcastReceiver updateListReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean createdNew = intent.getBooleanExtra(CREATED_NEW, false);
			if (createdNew)
			{
				if (PlacesFragment.this.view != null)
				{
					Snackbar.make(PlacesFragment.this.view, R.string.place_created_successfully, Snackbar.LENGTH_SHORT).show();
					Log.d("TAG", "updateListReceiver Snackbar shown");
				}
			}
			if (PlacesFragment.this.sharedSwitch != null)
			{
				getAllPlaces(sharedSwitch.isChecked(), regionIdChosen, categoryIdChosen);
			}
			else
			{
				getAllPlaces(false, regionIdChosen, categoryIdChosen);
			}
		}
	};
	
	/**
	 * Stored here and handed to PlacesAdapter in loadData; setting it after loadData does not
	 * reach the existing adapter.
	 */
	public void setListener(OnPlacePickEndListener listener)
	{
		this.listener = listener;
	}
	
	public void setType(FragmentType type)
	{
		this.type = type;
	}
	
	/**
	 * Callback passed to the adapter for reporting the Place the user chose.
	 */
	public interface OnPlacePickEndListener
	{
		void onSuccess(Place place);
	}
	
	public enum FragmentType
	{
		PICK_PLACE, DISPLAY
	}
}
