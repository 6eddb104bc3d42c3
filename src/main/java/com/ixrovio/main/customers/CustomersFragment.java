/*
 * Shows the customer list fetched from the server, with a text filter, a button that opens
 * NewCustomerFragment, and a broadcast receiver that reloads the list. getAllCustomers fills two
 * lists that share one role: customers holds every fetched customer, and filteredCustomers is the
 * list the adapter draws. Both lists are cleared and refilled in place and never replaced, so the
 * adapter keeps reading the same object. The mode in type decides how NewCustomerFragment is
 * opened: PICK_CUSTOMER passes the pick listener on, and DISPLAY opens a plain form. loadData
 * creates the lists and the adapter, and it must run before any fetch or filter touches them.
 */
package com.ixrovio.main.customers;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.CustomersAdapter;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Customer;

import java.util.ArrayList;

import org.json.JSONArray;

public class CustomersFragment extends MainFragment {

    /**
     * Action of the broadcast that makes this fragment reload; NewCustomerFragment sends it after
     * creating a customer outside pick mode.
     */
    public static final String UPDATE_LIST = "update_list";
    /**
     * Boolean extra on an UPDATE_LIST broadcast; when true, the receiver shows a snackbar before
     * it reloads.
     */
    public static final String CREATED_NEW = "created_new";

    /**
     * Read in the create button's click handler to choose which NewCustomerFragment factory is
     * used.
     */
    private FragmentType type;
    /**
     * Handed to the adapter and, in PICK_CUSTOMER mode, to NewCustomerFragment. It is not in the
     * arguments, so a recreated fragment has none.
     */
    private OnCustomerPickEndListener listener;

    //view
    private ProgressBar progressBar;
    private RecyclerView customersRecycler;
    private TextView noCustomerscontainer;
    private EditText searchEdit;
    private ImageView searchBtn;
    private LinearLayout createNewBtn;

    //data
    private CustomersAdapter customersAdapter;
    /**
     * Full result of the last fetch; filterByText always filters from this list.
     */
    private ArrayList<Customer> customers;
    /**
     * The exact list object the adapter was built with, so it must only be changed in place.
     */
    private ArrayList<Customer> filteredCustomers;

    public enum FragmentType {
        PICK_CUSTOMER, DISPLAY
    }

    public interface OnCustomerPickEndListener {
        public void onSuccess(Customer customer, boolean createdNew);
    }

    /**
     * Any UPDATE_LIST broadcast reloads the whole list; the snackbar needs the base class's view,
     * so it is skipped when that view is null.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(CREATED_NEW, false)) {
                if (view != null) {
                    Snackbar.make(view, getString(R.string.customer_created_successfully), Snackbar.LENGTH_SHORT).show();
                    Log.d("TAG", "updateListReceiver Snackbar shown");
                }
            }
            getAllCustomers();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle that getInstance sets; the mode is read back from there so
        // that it survives recreation.
        type = (FragmentType) getArguments().getSerializable("type");
        // Registered here and unregistered in onDestroy, so reloads also happen while this
        // fragment sits in the back stack under the form.
        context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(updateListReceiver);
    }

    public void setListener(OnCustomerPickEndListener listener) {
        this.listener = listener;
    }

    public static BaseFragment getInstance(boolean isMain, String title, FragmentType type, OnCustomerPickEndListener listener){
        CustomersFragment fragment = new CustomersFragment();

        fragment.setType(type);
        fragment.setMain(isMain);
        fragment.setTitle(title);
        fragment.setListener(listener);
        // The type is also kept in the arguments, so a fragment the system recreates reads it back
        // in onCreate; the listener can't be kept there.
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    private void setType(FragmentType type){
        this.type = type;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        setNavMenuItemId(R.id.nav_customers);
        return inflater.inflate(R.layout.fragment_customers, container, false);
    }

    @Override
    public void findViews(final View v) {
        customersRecycler = (RecyclerView) v.findViewById(R.id.fragment_customers_recycler);
        searchEdit = (EditText) v.findViewById(R.id.fragment_customers_search_edit);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_customers_progress_bar);
        searchBtn = (ImageView) v.findViewById(R.id.fragment_customers_search_btn);
        noCustomerscontainer = (TextView)v.findViewById(R.id.fragment_customers_no_customers_container);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles the search field: it shows the field and focuses it, or hides
                // it and hides the keyboard.
                if(searchEdit.getVisibility() == View.GONE) {
                    searchEdit.setVisibility(View.VISIBLE);
                    GlobalMethods.createEditTextFocus(context, searchEdit, true);
                }else{
                    searchEdit.setVisibility(View.GONE);
                    GlobalMethods.hideKeyboard(context, v);
                }
            }
        });

        v.findViewById(R.id.fragment_customers_create_new_customer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DISPLAY opens the phone variant with "", which leaves the phone field empty.
                // Otherwise the pick variant gets the listener, so a new customer goes back to the
                // picker instead of being broadcast.
                BaseFragment fragment = type == FragmentType.DISPLAY ?
                        NewCustomerFragment.getInstance(getString(R.string.create_new_customer), "")
                        : NewCustomerFragment.getInstance(getString(R.string.create_new_customer), true, listener);
                changeFragment(fragment, true);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every keystroke; the watcher's other two callbacks do nothing.
                filterByText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void loadData() {
        customers = new ArrayList<>();
        filteredCustomers = new ArrayList<>();
        customersRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets filteredCustomers, the pick listener and this fragment.
        customersAdapter = new CustomersAdapter(context, filteredCustomers, listener, CustomersFragment.this);
        customersRecycler.setAdapter(customersAdapter);
        getAllCustomers();
    }

    /**
     * Case-sensitive substring match on the name; empty text restores the full list. Example: "an"
     * keeps "Dana" but drops "Anna", since "Anna" has no lowercase "a" followed by "n".
     */
    private void filterByText(String text) {
        filteredCustomers.clear();
        if (!text.isEmpty()) {
            Customer customer;
            for (int i = 0; i < customers.size(); i++) {
                customer = customers.get(i);
                if (customer.getName().contains(text)) filteredCustomers.add(customer);
            }
        } else {
            filteredCustomers.addAll(customers);
        }
        customersAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress bar, then GETs "customers" with the token; the JSON array is parsed off
     * the handler's thread and applied inside the posted runnable.
     */
    private void getAllCustomers() {
        progressBar.setVisibility(View.VISIBLE);
        new HttpRequest.Builder(context, attachedToContext, "customers", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getAllCustomers onSuccess data: " + data);
                        final ArrayList<Customer> customersTemp = Customer.convertJSONToArrayList(
                                new JSONArray(data));
                        // The lists are refilled on the handler's thread, where the adapter reads
                        // them, right before the notify.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                customers.clear();
                                customers.addAll(customersTemp);
                                // Both lists get the whole result, so after a reload the full list
                                // shows even if search text is still typed.
                                filteredCustomers.clear();
                                filteredCustomers.addAll(customersTemp);

                                customersAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                // Exactly one of the recycler and the empty-state text is visible,
                                // decided by whether the fetch returned any customer.
                                if (customers.size() > 0) {
                                    noCustomerscontainer.setVisibility(View.GONE);
                                    customersRecycler.setVisibility(View.VISIBLE);
                                } else {
                                    customersRecycler.setVisibility(View.GONE);
                                    noCustomerscontainer.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        // On failure the lists keep their previous content.
                        progressBar.setVisibility(View.GONE);
                        Log.d("TAG", "getAllCustomers onFailure error: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getAllCustomers onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {
                        // Hides the progress bar after the request ends; onError, unlike
                        // onFailure, does not hide it itself.
                        customersAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
