/*
 * Shows the suppliers list from the server and lets the user narrow it with a shared switch,
 * category and region pick dialogs, and a local text search. loadData creates the lists and the
 * adapter, then requests categories, regions and suppliers. Each change of the switch, category or
 * region sends a new "suppliers" request with the current filters. Results fill suppliers, the
 * full copy, and filteredSuppliers, the list the adapter shows; text search rebuilds
 * filteredSuppliers from suppliers without a request. A receiver, live from onCreate to onDestroy,
 * reloads the list whenever an UPDATE_LIST broadcast arrives.
 */
package com.ixrovio.main.suppliers.fragments;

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
import com.ixrovio.main.suppliers.adapters.SuppliersAdapter;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Category;
import com.ixrovio.util.models.MainRegion;
import com.ixrovio.util.models.Supplier;

import java.util.ArrayList;

import org.json.JSONArray;

public class SuppliersFragment extends BaseFragment {

    /**
     * The broadcast action for updating the suppliers list
     */
    public static final String UPDATE_LIST = "update_list";
    /**
     * The intent extras key
     */
    public static final String CREATED_NEW = "created_new";

    /**
     * Its checked state is sent as the "share" request parameter on every suppliers fetch, so
     * reading it always gives the current shared filter.
     */
    private Switch sharedSwitch;

    private LinearLayout createBtn;
    private Button filterByCategoryBtn, filterByRegionBtn;
    private ProgressBar progressBar;
    private ImageView searchBtn;
    private EditText searchEdit;

    private RecyclerView suppliersRecycler;
    /**
     * Holds the last server result unchanged, so the text search can always start again from the
     * full set.
     */
    private ArrayList<Supplier> suppliers;
    /**
     * The list handed to the adapter in loadData; the code always clears and refills it in place
     * and then notifies the adapter, rather than assigning a new list.
     */
    private ArrayList<Supplier> filteredSuppliers;
    private SuppliersAdapter suppliersAdapter;

    private ArrayList<Category> categories;
    private ArrayList<MainRegion> regions;
    /**
     * -1 means no category filter; it also matches the id of the "show all" entry added to
     * categories, so picking that entry clears the filter.
     */
    private int categoryIdChosen = -1;
    private int regionIdChosen = -1;


    /**
     * The update list for the suppliers list broadcast receiver
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getBooleanExtra defaults to false, so a broadcast without the extra reloads the list
            // without showing the snackbar.
            if (intent.getBooleanExtra(CREATED_NEW, false)) {
                // view can be null when the layout has not been built yet; the snackbar is then
                // skipped but the reload below still runs.
                if (view != null) {
                    Snackbar.make(view, R.string.supplier_created_successfully, Snackbar.LENGTH_SHORT).show();
                    Log.d("TAG", "updateListReceiver Snackbar shown");
                }
            }
            // sharedSwitch is null until findViews has run; in that case the reload asks for
            // shared suppliers by default.
            if (sharedSwitch != null) {
                getAllSuppliers(sharedSwitch.isChecked(), categoryIdChosen, regionIdChosen);
            } else {
                getAllSuppliers(true, categoryIdChosen, regionIdChosen);
            }
        }
    };


    /**
     * Static factory that creates the fragment and sets its title through the base class.
     */
    public static BaseFragment getInstance(String title) {
        SuppliersFragment instance = new SuppliersFragment();
        instance.setTitle(title);
        return instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation;
        // the two calls must stay paired, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(updateListReceiver);
    }


    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is not added to container here.
        return inflater.inflate(R.layout.fragment_suppliers, container, false);
    }

    /**
     * Finds every widget and attaches all listeners; the fields set here must exist before
     * loadData reads sharedSwitch and suppliersRecycler.
     */
    @Override
    public void findViews(final View baseView) {
        sharedSwitch = (Switch) baseView.findViewById(R.id.fragment_suppliers_shared_switch);
        createBtn = (LinearLayout) baseView.findViewById(R.id.fragment_suppliers_create_new_supplier_btn);
        filterByCategoryBtn = (Button) baseView.findViewById(R.id.fragment_suppliers_filter_category_btn);
        filterByRegionBtn = (Button) baseView.findViewById(R.id.fragment_suppliers_filter_region_btn);
        suppliersRecycler = (RecyclerView) baseView.findViewById(R.id.fragment_suppliers_recycler);
        progressBar = (ProgressBar) baseView.findViewById(R.id.fragment_suppliers_progress_bar);
        searchBtn = (ImageView) baseView.findViewById(R.id.fragment_suppliers_search_btn);
        searchEdit = (EditText) baseView.findViewById(R.id.fragment_suppliers_search_edit);

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(CreateSupplierFragment.getInstance(getString(R.string.create_supplier), null), true);
            }
        });

        filterByCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryFilterDialog();
            }
        });

        filterByRegionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionFilterDialog();
            }
        });

        // Toggling the switch starts a new request and keeps the current category and region
        // filters.
        sharedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getAllSuppliers(isChecked, categoryIdChosen, regionIdChosen);
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the search field and focuses it, or hides it and the keyboard. Hiding does
                // not clear the text or reset filteredSuppliers, so a text filter stays applied.
                if (searchEdit.getVisibility() == View.GONE) {
                    searchEdit.setVisibility(View.VISIBLE);
                    GlobalMethods.createEditTextFocus(context, searchEdit, true);
                } else {
                    searchEdit.setVisibility(View.GONE);
                    GlobalMethods.hideKeyboard(context, baseView);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the filter on every keystroke against the whole current text, not only the
                // changed characters.
                filterByText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    public void loadData() {
        // The lists must exist before the requests below start, because their callbacks write into
        // them.
        categories = new ArrayList<>();
        regions = new ArrayList<>();
        suppliers = new ArrayList<>();
        filteredSuppliers = new ArrayList<>();

        suppliersRecycler.setLayoutManager(new LinearLayoutManager(context));
        suppliersAdapter = new SuppliersAdapter(context, filteredSuppliers, this);
        suppliersRecycler.setAdapter(suppliersAdapter);

        // The category and region requests run on their own; until each one succeeds its list
        // stays empty and the matching filter button does nothing.
        getCategoriesForFilter();
        getRegionsForFilter();

        // The first suppliers fetch uses the switch's initial state and the -1 defaults, so no
        // category or region parameters are sent.
        getAllSuppliers(sharedSwitch.isChecked(), categoryIdChosen, regionIdChosen);
    }


    /**
     * Filter the list depending on the name or products of the supplier
     *
     * @param query the filter text
     */
    private void filterByText(String query) {
        // Rebuilt from scratch on each call, so deleting characters widens the result again.
        filteredSuppliers.clear();
        Supplier current;
        if (!query.isEmpty()) {
            for (int i = 0; i < suppliers.size(); i++) {
                current = suppliers.get(i);

                // Filter out by name or products
                if (current.getName().contains(query) || current.getProducts().contains(query)) {
                    filteredSuppliers.add(current);
                }
            }
        } else {
            // An empty query restores the full list.
            filteredSuppliers.addAll(suppliers);
        }

        // Called directly, since the TextWatcher callback runs on the UI thread.
        suppliersAdapter.notifyDataSetChanged();
    }


    /**
     * Get all regions for the filtering
     */
    private void getRegionsForFilter() {
        new HttpRequest.Builder(context, attachedToContext, "misc/regions", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getRegionsForFilter onSuccess data: " + data);

                        final ArrayList<MainRegion> temp = MainRegion.convertJSONToArray(new JSONArray(data), context);
                        // Cleared before refilling, so a repeated load does not duplicate entries.
                        regions.clear();
                        regions.addAll(temp);
                        // The "show all" entry goes last, so it is listed at the bottom of the
                        // dialog; its id -1 makes getAllSuppliers leave out the regionId
                        // parameter.
                        regions.add(new MainRegion(-1, getString(R.string.show_all), new ArrayList<>(), context));
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        // Failures are only logged; regions stays as it was, which is empty on the
                        // first load, so the region dialog never opens.
                        Log.d("TAG", "getRegionsForFilter onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getRegionsForFilter onError : " + error);
                    }
                });
    }


    /**
     * Get all categories for the filter
     */
    private void getCategoriesForFilter() {
        new HttpRequest.Builder(context, attachedToContext, "suppliers/categories", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getCategoriesForFilter onSuccess data: " + data);

                        final ArrayList<Category> tempCategories = Category.convertJSONToArray(new JSONArray(data));
                        // Cleared first, so reloading does not stack duplicate categories or
                        // several "show all" entries.
                        categories.clear();
                        categories.addAll(tempCategories);

                        // Add the show all option
                        categories.add(new Category(-1, getString(R.string.show_all)));
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getCategoriesForFilter onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getCategoriesForFilter onError : " + error);
                    }
                });
    }


    /**
     * shows the categories dialog
     */
    private void showCategoryFilterDialog() {
        // Skipped while no categories have been loaded, so the button does nothing until the
        // request has succeeded.
        if (!categories.isEmpty()) {
            final String[] categoriesNames = new String[categories.size()];
            // Names are copied in list order, so the dialog shows the server categories first and
            // "show all" last.
            for (int i = 0; i < categoriesNames.length; i++) categoriesNames[i] = categories.get(i).getName();

            DialogManager.getOnePickListDialogInstance(
                    context,
                    getString(R.string.filter_by_category), getString(R.string.cancel),
                    categoriesNames, false,
                    new DialogManager.OnOnePickMadeListener() {

                        @Override
                        public void onSuccess(String categoryName) {
                            // The dialog returns the chosen name, not its index, so the category
                            // is found again by name; if two categories share a name, the first
                            // match wins.
                            for (int i = 0; i < categories.size(); i++)
                                if (categories.get(i).getName().equals(categoryName)) {
                                    // Stored before the fetch, so later switch toggles and region
                                    // picks keep this category.
                                    categoryIdChosen = categories.get(i).getId();
                                    getAllSuppliers(sharedSwitch.isChecked(), categories.get(i).getId(), regionIdChosen);
                                    break;
                                }
                        }

                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
        }
    }


    /**
     * Show the regions dialog
     */
    private void showRegionFilterDialog() {
        if (!regions.isEmpty()) {
            final String[] regionsNames = new String[regions.size()];
            // Built the same way as the category names, with the server regions first and "show
            // all" last.
            for (int i = 0; i < regionsNames.length; i++) regionsNames[i] = regions.get(i).getName();

            DialogManager.getOnePickListDialogInstance(
                    context,
                    getString(R.string.filter_by_region), getString(R.string.cancel),
                    regionsNames, false,
                    new DialogManager.OnOnePickMadeListener() {

                        @Override
                        public void onSuccess(String regionName) {
                            // Matched by name as for categories; choosing "show all" sets
                            // regionIdChosen back to -1.
                            for (int i = 0; i < regions.size(); i++)
                                if (regions.get(i).getName().equals(regionName)) {
                                    regionIdChosen = regions.get(i).getId();
                                    getAllSuppliers(sharedSwitch.isChecked(), categoryIdChosen, regions.get(i).getId());
                                    break;
                                }
                        }

                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
        }
    }


    /**
     * Get all the suppliers
     */
    private void getAllSuppliers(final boolean isShared, int categoryId, int regionId) {

        // "share" is always sent. The region and category parameters are added only for real ids,
        // so -1 fetches without that filter.
        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "suppliers", true, HttpMethod.GET)
                .addToken()
                .addParams("share", isShared);

        // Only add the region id if a specific region has been chosen for the filter
        if (regionId != -1) {
            builder.addParams("regionId", regionId);
        }

        // Only add the category id if a specific category has been chosen for the filter
        if (categoryId != -1) {
            builder.addParams("categoryId", categoryId);
        }

        builder.start(new OnHttpRequestListener<String>() {

            @Override
            public void onPreRequest() {
                // The progress bar is shown when the request starts and hidden in onPostRequest.
                // Requests are not cancelled, so overlapping fetches each replace the lists, and
                // the response that arrives last wins.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", " getAllSuppliers onSuccess data: " + data);

                final ArrayList<Supplier> temp = Supplier.convertJSONToArray(new JSONArray(data));

                // The lists are refilled on the handler's thread, where the adapter reads them,
                // right before the notify.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Both lists are replaced with the full result, which drops any filter
                        // typed in searchEdit until the text changes again.
                        suppliers.clear();
                        suppliers.addAll(temp);

                        filteredSuppliers.clear();
                        filteredSuppliers.addAll(temp);

                        Log.d("TAG", "temp size: " + temp.size() + "    suppliers size: " + suppliers.size());

                        suppliersAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                // Failures and errors are only logged; the lists keep their earlier contents.
                Log.d("TAG", " getAllSuppliers onFailure error: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", " getAllSuppliers onError error: " + error);
            }
        });
    }
}
