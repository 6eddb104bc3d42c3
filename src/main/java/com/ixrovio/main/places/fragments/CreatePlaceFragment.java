/*
 * A form that creates a new place or edits an existing one and posts it to the server. getInstance
 * with a Place opens the form for editing and fills the fields; the other getInstance opens an
 * empty form, optionally in pick mode with a listener. loadData starts two independent requests,
 * one filling the sub-region spinner and one filling the category list. The save button reads the
 * form, turns the chosen category and sub-region into ids, and posts them. The save request
 * records success in a flag in onSuccess and acts on it in onPostRequest, which closes the form
 * and then notifies either the listener or other screens by broadcast.
 */
package com.ixrovio.main.places.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.SpinnerAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Category;
import com.ixrovio.util.models.Place;
import com.ixrovio.util.models.SubRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatePlaceFragment extends BaseFragment {
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText websiteEdit;
    private EditText descEdit;
    private EditText maxEdit;
    private EditText phoneEdit;
    private CheckBox sharedCheckBox;
    private RelativeLayout saveBtn;
    private ProgressBar progressBar;
    /**
     * The place being edited. Null means the form creates a new place, which also changes the
     * request path and what is notified after saving.
     */
    private Place place;
    /**
     * The place parsed from the save reply; it is read later in onPostRequest.
     */
    private Place createdPlace;
    private Spinner regionSpinner;
    private Button categoriesBtn;
    /**
     * Filled by the sub-region request. Spinner labels are built from this list in the same order,
     * so a spinner position indexes it directly.
     */
    private List<SubRegion> subRegions;
    /**
     * Filled by the categories request and searched by name when saving.
     */
    private List<Category> categories;
    private List<Category> categoriesChosen;
    /**
     * Set in the save request's onSuccess and read in its onPostRequest, so the close-and-notify
     * step depends on onPostRequest running after onSuccess.
     */
    private boolean saved;
    /**
     * Only matters for a new place: when true, the saved place goes to listener instead of an
     * update_list broadcast.
     */
    private boolean fromPickPlace;
    private PlacesFragment.OnPlacePickEndListener listener;

    /**
     * Creates an empty form. Pass fromPickPlace as true together with a listener that should
     * receive the newly created place.
     */
    public static BaseFragment getInstance(String title, boolean fromPickPlace, PlacesFragment.OnPlacePickEndListener listener){
        CreatePlaceFragment fragment = new CreatePlaceFragment();
        fragment.setTitle(title);
        fragment.fromPickPlace = fromPickPlace;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Opens the form for editing place; the place's data is copied into the fields during
     * loadData.
     */
    public static BaseFragment getInstance(String title, Place place){
        CreatePlaceFragment fragment = new CreatePlaceFragment();
        fragment.setTitle(title);
        fragment.setPlace(place);
        return fragment;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_place, container, false);
    }

    @Override
    public void findViews(View view) {
        nameEdit = (EditText)view.findViewById(R.id.fragment_create_place_name_edit);
        addressEdit = (EditText)view.findViewById(R.id.fragment_create_place_address_edit);
        websiteEdit = (EditText)view.findViewById(R.id.fragment_create_place_website_edit);
        descEdit = (EditText)view.findViewById(R.id.fragment_create_place_desc_edit);
        maxEdit = (EditText)view.findViewById(R.id.fragment_create_place_max_edit);
        phoneEdit = (EditText)view.findViewById(R.id.fragment_create_place_phone_edit);
        sharedCheckBox = (CheckBox)view.findViewById(R.id.fragment_create_place_shared_check_box);
        saveBtn = (RelativeLayout) view.findViewById(R.id.fragment_create_place_save_btn);
        progressBar = (ProgressBar)view.findViewById(R.id.fragment_create_place_progress_bar);
        regionSpinner = (Spinner) view.findViewById(R.id.fragment_create_place_region_spinner);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlace();
            }
        });
        categoriesBtn = (Button) view.findViewById(R.id.fragment_create_places_categories_btn);
        categoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoriesDialog();
            }
        });
    }

    /**
     * The lists are recreated before the requests start, so their callbacks always have lists to
     * fill. setPlaceData needs the views from findViews, and it sets the category button text that
     * savePlace later matches against the loaded categories.
     */
    @Override
    public void loadData() {
        subRegions = new ArrayList<>();
        categories = new ArrayList<>();
        categoriesChosen = new ArrayList<>();
        getSubRegions();
        getCategories();
        if(place!=null){
            setPlaceData();
        }
    }

    /**
     * Lists the category names loaded so far, so the dialog has no entries if the categories
     * request has not finished. The chosen name is only written onto the button, and savePlace
     * turns it back into an id.
     */
    private void showCategoriesDialog() {
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).getName();
        }
        DialogManager.getOnePickListDialogInstance(context, getString(R.string.place_category), getString(R.string.cancel), names, false, new DialogManager.OnOnePickMadeListener() {
            @Override
            public void onSuccess(String value) {
                categoriesBtn.setText(value);
            }

            @Override
            public void onDismiss() {

            }
        }).show(getFragmentManager(), null);
    }

    private void getCategories() {
        // Replaces the contents of categories with the server's list and leaves the progress bar
        // alone.
        new HttpRequest.Builder(context, attachedToContext, "places/categories", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getCategories onSuccess data: "+data);
                        ArrayList<Category> list = Category.convertJSONToArray(new JSONArray(data));
                        categories.clear();
                        categories.addAll(list);
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getCategories onFailure data: "+data+" responseCode: "+responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getCategories onError error: "+error);
                    }
                });
    }

    private void getSubRegions() {
        new HttpRequest.Builder(context, attachedToContext, "misc/subRegions", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getSubRegions onSuccess data: "+data);
                        // Replaces the sub-region list, then builds one label per sub-region in
                        // the same order, so spinner position i names subRegions.get(i).
                        ArrayList<SubRegion> list = SubRegion.convertJSONToArray(new JSONArray(data));
                        subRegions.clear();
                        subRegions.addAll(list);
                        final ArrayList<String> options = new ArrayList<>();
                        for(int i=0;i<subRegions.size();i++){
                            options.add(subRegions.get(i).getName());
                        }
                        // When editing, finds the spinner position of the place's sub-region by
                        // id. The loop does not stop early, so if ids repeat the last match wins.
                        // With no match the value stays -1 and setSelection is skipped.
                        int position = -1;
                        if(place!=null){
                            for(int i=0; i<subRegions.size();i++){
                                if(subRegions.get(i).getId()==place.getSubRegion().getId()){
                                    position = i;
                                }
                            }
                        }
                        // Copied into a final local so the Runnable below can capture it.
                        final int finalPosition = position;
                        // The adapter and selection are applied in a Runnable posted to the
                        // handler passed to onSuccess, not inline.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                regionSpinner.setAdapter(new SpinnerAdapter(context, options));
                                if(finalPosition!=-1){
                                    regionSpinner.setSelection(finalPosition);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getSubRegions onFailure data: "+data+" responseCode: "+responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        // Hides the bar shown in onPreRequest. The categories request never
                        // touches the bar, so only this request and the save request drive it.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getSubRegions onError error: "+error);
                    }
                });
    }

    /**
     * Copies the edited place into the form and makes its category the only entry in
     * categoriesChosen. The max field shows the number as text, so a stored 0 appears as "0" and
     * is sent back as "0" unless changed.
     */
    private void setPlaceData() {
        categoriesChosen.clear();
        categoriesChosen.add(place.getCategory());
        nameEdit.setText(place.getName());
        addressEdit.setText(place.getAddress());
        websiteEdit.setText(place.getWebsite());
        descEdit.setText(place.getDesc());
        maxEdit.setText(""+place.getMax());
        phoneEdit.setText(place.getPhone());
        sharedCheckBox.setChecked(place.isShare());
        categoriesBtn.setText(place.getCategory().getName());
    }

    /**
     * Validates the form and posts it. Because the name is trimmed, a name of only spaces counts
     * as empty; it shows the field error and no request is sent.
     */
    private void savePlace() {
        String name = nameEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String website = websiteEdit.getText().toString().trim();
        String desc = descEdit.getText().toString().trim();
        String max = maxEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        if(name.isEmpty()){
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        // An empty max is sent as "0", a value the detail screen hides.
        if(max.isEmpty()){
            max = "0";
        }
        boolean shared = sharedCheckBox.isChecked();

        String prefix = "places";
        // Editing posts to places/<id>, for example places/12 for a place with id 12; creating
        // posts to places. Both use POST.
        String append = prefix + (place!=null?("/"+place.getId()):"");

        // Maps the button text back to a category id by exact name match, taking the first match.
        // If categories have not loaded, or the button still shows its initial text, nothing
        // matches, categoryId stays -1 and the save stops with a toast.
        int categoryId = -1;
        for (Category category : categories) {
            if (category.getName().equals(categoriesBtn.getText().toString())) {
                categoryId = category.getId();
                break;
            }
        }
        if(categoryId==-1){
            Toast.makeText(context, getString(R.string.select_category_error), Toast.LENGTH_LONG).show();
            return;
        }
        // Until the sub-regions have loaded into the spinner nothing is selected (-1), so saving
        // is refused with a general error instead of indexing into the list.
        if(regionSpinner.getSelectedItemPosition()==-1){
            Toast.makeText(context, getString(R.string.there_problem_try_again_later), Toast.LENGTH_LONG).show();
            return;
        }
        // Spinner positions follow the order of subRegions, so position 2 yields the id of the
        // third sub-region.
        int subRegionId = subRegions.get(regionSpinner.getSelectedItemPosition()).getId();
        // shared is sent as a boolean and the two ids as ints; max and the other fields go as the
        // trimmed strings.
        new HttpRequest.Builder(context, attachedToContext, append, true, HttpMethod.POST)
                .addToken()
                .addParams("name", name)
                .addParams("address", address)
                .addParams("website", website)
                .addParams("desc", desc)
                .addParams("max", max)
                .addParams("phone", phone)
                .addParams("share", shared)
                .addParams("categoryId", categoryId)
                .addParams("subRegionId", subRegionId)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "savePlace onSuccess data: "+data);
                        saved = true;
                        // The reply is the saved place: a create hands it to a pick listener, an
                        // edit to the detail screen.
                        createdPlace = Place.convertJSONToPlace(new JSONObject(data));
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "savePlace onFailure data: "+data+" responseCode: "+responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                        // The fragment is closed before the listener or broadcasts fire. A fresh
                        // create sends "update_list" with created_new=true, while an edit sends
                        // UPDATE_PLACE with the saved place.
                        if(saved){
                            closeFragment();
                            if(place == null){
                                if(fromPickPlace){
                                    // In pick mode listener must be non-null here, because it
                                    // receives the new place directly.
                                    listener.onSuccess(createdPlace);
                                }else {
                                    Intent intent = new Intent("update_list");
                                    intent.putExtra("created_new", true);
                                    context.sendBroadcast(intent);
                                }
                            }else {
                                // The place goes as an extra under the key "place", which
                                // PlaceDetailFragment's receiver reads back with
                                // getSerializableExtra.
                                context.sendBroadcast(new Intent(PlaceDetailFragment.UPDATE_PLACE).putExtra("place", createdPlace));
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "savePlace onError error: "+error);
                    }
                });
    }
}
