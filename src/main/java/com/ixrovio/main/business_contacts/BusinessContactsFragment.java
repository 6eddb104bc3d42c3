/*
 * Lists business contacts fetched from the bizRelations endpoint and lets the user search them or
 * open the form that adds one. loadData builds the two lists and the adapter, then starts the
 * first fetch. Each fetch replaces the full list and resets the shown list to match it, while
 * typing in the search field rebuilds the shown list from the full one. Both lists are changed in
 * place because the adapter holds the shown list by reference. An UPDATE_LIST broadcast received
 * between onCreate and onDestroy triggers a new fetch, and in pick mode the pick listener is
 * handed to the adapter and to the new-contact form.
 */
package com.ixrovio.main.business_contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.ixrovio.main.business_contacts.adapters.BusinessContactsAdapter;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.BusinessContact;

import java.util.ArrayList;

import org.json.JSONArray;

public class BusinessContactsFragment extends MainFragment {

    /**
     * Broadcast action that makes each existing instance fetch its list again;
     * NewBusinessContactFragment sends it after a save.
     */
    public static final String UPDATE_LIST = "update_list";

    private EditText searchEdit;
    private ImageView searchBtn;
    private LinearLayout createBtn;
    private TextView noContactsContainer;
    private ProgressBar progressBar;
    private RecyclerView contactsRecycler;

    /**
     * Full server list, kept so that each search starts again from every contact;
     * filteredBusinessContacts is the list the adapter shows, a subset of this one in the same
     * order.
     */
    private ArrayList<BusinessContact> businessContacts;
    private ArrayList<BusinessContact> filteredBusinessContacts;
    /**
     * DISPLAY makes the add button open a plain create form; PICK_BUSINESS_CONTACT opens the form
     * in pick mode with the listener.
     */
    public enum FragmentType {PICK_BUSINESS_CONTACT,DISPLAY};

    private BusinessContactsAdapter businessContactsAdapter;

    /**
     * Only set through getInstance, so it is null after the system recreates the fragment; it goes
     * to the adapter and to forms opened in pick mode.
     */
    private OnBusinessContactPickEndListener listener;
    private FragmentType fragmentType;

    /**
     * Fetches again on each UPDATE_LIST broadcast, which resets the shown list and drops the
     * effect of any search text.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAllBusinessContacts();
        }
    };

    public static BaseFragment getInstance(boolean main, String title, FragmentType fragmentType,
                                           OnBusinessContactPickEndListener listener) {

        BusinessContactsFragment fragment = new BusinessContactsFragment();
        fragment.setMain(main);
        fragment.setTitle(title);
        fragment.setFragmentType(fragmentType);
        fragment.setListener(listener);
        // The type is also kept in the arguments, so a fragment the system recreates reads it back
        // in onCreate; the listener can't be kept there.
        Bundle args = new Bundle();
        args.putSerializable("fragmentType", fragmentType);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(OnBusinessContactPickEndListener listener) {
        this.listener = listener;
    }

    public void setFragmentType(FragmentType fragmentType) {
        this.fragmentType = fragmentType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments that getInstance sets; getArguments() returns null for a fragment
        // built any other way.
        fragmentType = (FragmentType) getArguments().getSerializable("fragmentType");

        // Paired with the unregister in onDestroy, so refreshes arrive for as long as the fragment
        // exists, not only while it is on screen.
        context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(updateListReceiver);
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setNavMenuItemId(R.id.nav_business_relations);


        return inflater.inflate(R.layout.fragment_business_contacts, container, false);
    }

    @Override
    public void findViews(final View v) {
        contactsRecycler = (RecyclerView) v.findViewById(R.id.fragment_business_contacts_recycler);
        searchEdit = (EditText) v.findViewById(R.id.fragment_business_contacts_search_edit);
        createBtn = (LinearLayout) v.findViewById(R.id.fragment_business_contacts_create_btn);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_business_contacts_progress_bar);
        searchBtn = (ImageView) v.findViewById(R.id.fragment_business_contacts_search_btn);
        noContactsContainer = (TextView) v.findViewById(R.id.fragment_business_contacts_no_contacts_container);

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DISPLAY opens the form with a null contact, which is create mode; the other type
                // opens it with fromPickBusinessContact true and this fragment's listener.
                BaseFragment fragment = (fragmentType == FragmentType.DISPLAY) ?
                        NewBusinessContactFragment.getInstance(getString(R.string.add_business_contact),
                        null) :
                        NewBusinessContactFragment.getInstance(getString(R.string.add_business_contact),
                        true,listener);

                changeFragment(fragment, true);
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the search field; hiding it keeps its text, so the current filter stays
                // applied.
                if(searchEdit.getVisibility() == View.GONE) {
                    searchEdit.setVisibility(View.VISIBLE);

                    GlobalMethods.createEditTextFocus(context, searchEdit, true);
                } else {
                    searchEdit.setVisibility(View.GONE);
                    // Uses the root view passed to findViews, not the clicked view, to hide the
                    // keyboard.
                    GlobalMethods.hideKeyboard(context, v);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Filters on every change, deletions included; clearing the text shows all
                // contacts again.
                filterByText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * Rebuilds filteredBusinessContacts in place from businessContacts. A contact matches when its
     * name or any of its tag names contains str, case-sensitively, and the break and the else keep
     * a contact from being added twice. For example, with str "Ac" a contact named "Acme" matches
     * by name and one tagged "Acct" matches by tag, while "acme" does not. The no-contacts text is
     * not updated here, so a search with no hits shows an empty list.
     */
    private void filterByText(String str) {
        filteredBusinessContacts.clear();

        if(!str.isEmpty()) {
            for(int i=0;i<businessContacts.size();i++) {
                BusinessContact contact = businessContacts.get(i);

                if(contact.getName().contains(str)) {
                    filteredBusinessContacts.add(contact);
                } else {
                    for(int j=0;j<contact.getTags().size();j++) {
                        if(contact.getTags().get(j).getName().contains(str)) {
                            filteredBusinessContacts.add(contact);
                            break;
                        }
                    }
                }
            }
        } else {
            filteredBusinessContacts.addAll(businessContacts);
        }

        businessContactsAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadData() {
        // New list objects on each load; the adapter below is bound to this
        // filteredBusinessContacts, so later code must clear and refill it rather than assign a
        // new list.
        businessContacts = new ArrayList<>();
        filteredBusinessContacts = new ArrayList<>();

        contactsRecycler.setLayoutManager(new LinearLayoutManager(context));
        businessContactsAdapter = new BusinessContactsAdapter(context, filteredBusinessContacts, this,
                listener);
        contactsRecycler.setAdapter(businessContactsAdapter);

        // Started only after the lists and the adapter exist, because the response handler writes
        // to both.
        getAllBusinessContacts();
    }

    private void getAllBusinessContacts() {
        new HttpRequest.Builder(context, attachedToContext, "bizRelations",
                true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {
                        Log.d("TAG", "getAllBusinessContacts onSuccess: " + response);

                        // Parsing runs before anything is posted, so a body that is not a JSON
                        // array throws out of onSuccess and leaves the lists unchanged.
                        final ArrayList<BusinessContact> businessContactArrayList =
                                BusinessContact.convertJSONToArray(new JSONArray(response));

                        // The lists are refilled on the handler's thread, where the adapter reads
                        // them. The visible list is reset to everything, which drops any active
                        // search filter.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                businessContacts.clear();
                                businessContacts.addAll(businessContactArrayList);

                                filteredBusinessContacts.clear();
                                filteredBusinessContacts.addAll(businessContactArrayList);

                                businessContactsAdapter.notifyDataSetChanged();

                                // Chooses between the recycler and the no-contacts text by the
                                // size of the full list; zero contacts shows only the text.
                                if(businessContacts.size() > 0) {
                                    noContactsContainer.setVisibility(View.GONE);
                                    contactsRecycler.setVisibility(View.VISIBLE);
                                } else {
                                    noContactsContainer.setVisibility(View.VISIBLE);
                                    contactsRecycler.setVisibility(View.GONE);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(int responseCode, String backendError) {
                        // Failures and errors are only logged, and the previous list and views
                        // stay as they were.
                        Log.d("TAG", "getAllBusinessContacts onFailure: " + backendError
                        + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String message) {
                        Log.d("TAG", "getAllBusinessContacts onError: " + message);

                    }
                });
    }




    /**
     * Receives a chosen or newly created contact; this class passes it to the adapter, and
     * NewBusinessContactFragment calls it with the created contact in pick mode.
     */
    public interface OnBusinessContactPickEndListener {
        void onSuccess(BusinessContact businessContact);
    }
}
