/*
 * Lets the user create a new supplier, or edit an existing one when a Supplier is passed in, and
 * posts the form to the server. loadData starts two independent requests: one fills the region
 * spinner, and the other fills the category list used by the multi-pick dialog. It also copies an
 * existing supplier's fields into the form, so findViews must have run before loadData. On save,
 * createNewSupplier checks the fields in order and stops at the first failure, then posts to the
 * create or update URL. After success it closes the fragment and broadcasts so other screens can
 * refresh.
 */
package com.ixrovio.main.suppliers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.SpinnerAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Category;
import com.ixrovio.util.models.SubRegion;
import com.ixrovio.util.models.Supplier;

import java.util.ArrayList;

import org.json.JSONArray;

public class CreateSupplierFragment extends BaseFragment {

    /**
     * A null supplier puts the fragment in create mode; a non-null one makes it edit that
     * supplier's id and pre-fill the form.
     */
    public static BaseFragment getInstance(String title, Supplier supplier) {
        CreateSupplierFragment fragment = new CreateSupplierFragment();
        fragment.setTitle(title);
        fragment.setSupplier(supplier);
        return fragment;
    }

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText productsEdit;
    private EditText websiteEdit;
    private EditText facebookEdit;
    private Spinner regionSpinner;
    /**
     * Kept in the same order as the spinner's options, so a spinner position indexes straight into
     * this list to get a region id.
     */
    private ArrayList<SubRegion> subRegions;
    private Button categoriesBtn;
    private EditText servicesEdit;
    private TextView categoriesText;
    private CheckBox deliveriesCheckBox;
    /**
     * Every category from the server, filled asynchronously; it stays empty until getCategories
     * succeeds.
     */
    private ArrayList<Category> categories;
    /**
     * The user's current selection in pick order; its ids are what gets sent and its names are
     * what categoriesText shows.
     */
    private ArrayList<Category> categoriesChosen;
    private Supplier supplier;
    private ProgressBar progressBar;
    /**
     * Set by the save request's onSuccess and read in its onPostRequest to decide whether to close
     * the fragment and broadcast.
     */
    private boolean saved;
    private RelativeLayout saveBtn;

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_supplier, container, false);
    }

    @Override
    public void findViews(View rootView) {
        nameEdit = rootView.findViewById(R.id.fragment_create_supplier_name_edit);
        phoneEdit = rootView.findViewById(R.id.fragment_create_supplier_phone_edit);
        emailEdit = rootView.findViewById(R.id.fragment_create_supplier_email_edit);
        addressEdit = rootView.findViewById(R.id.fragment_create_supplier_address_edit);
        productsEdit = rootView.findViewById(R.id.fragment_create_supplier_products_edit);
        websiteEdit = rootView.findViewById(R.id.fragment_create_supplier_website_edit);
        facebookEdit = rootView.findViewById(R.id.fragment_create_supplier_facebook_edit);
        servicesEdit = rootView.findViewById(R.id.fragment_create_supplier_services_edit);
        regionSpinner = rootView.findViewById(R.id.fragment_create_supplier_region_spinner);
        categoriesBtn = rootView.findViewById(R.id.fragment_create_supplier_categories_btn);
        saveBtn = rootView.findViewById(R.id.fragment_create_supplier_save_btn);
        categoriesText = rootView.findViewById(R.id.fragment_create_supplier_categories_text);
        deliveriesCheckBox = rootView.findViewById(R.id.fragment_create_supplier_deliveries_check_box);
        progressBar = rootView.findViewById(R.id.fragment_create_supplier_progress_bar);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewSupplier();
            }
        });
        categoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoriesDialog();
            }
        });
    }

    @Override
    public void loadData() {
        // The lists are created before the requests start, so the callbacks and createNewSupplier
        // see empty lists while loading rather than null.
        subRegions = new ArrayList<>();
        categories = new ArrayList<>();
        categoriesChosen = new ArrayList<>();
        getSubRegions();
        getCategories();
        // Only in edit mode; the region isn't set here because the spinner is filled later by
        // getSubRegions, which selects the supplier's region itself.
        if (supplier != null) {
            setSupplierData();
        }
    }

    private void getSubRegions() {
        new HttpRequest
                .Builder(context, attachedToContext, "misc/subRegions", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getSubRegions onSuccess data: " + data);
                        // Parsing happens before the list is cleared, so a malformed response
                        // throws before the existing entries are touched.
                        final ArrayList<SubRegion> subRegionsTemp = SubRegion.convertJSONToArray(new JSONArray(data));
                        final ArrayList<String> options = new ArrayList<>();
                        for (int i = 0 ; i < subRegionsTemp.size() ; i++) {
                            options.add(subRegionsTemp.get(i).getName());
                        }
                        // -1 means no match. In edit mode it becomes the index whose id equals the
                        // supplier's region id, and the last one if several match; e.g. region ids
                        // [4, 9, 2] with supplier region 9 give position 1.
                        int position = -1;
                        if (supplier != null) {
                            for (int i = 0 ; i < subRegionsTemp.size() ; i++) {
                                if (subRegionsTemp.get(i).getId() == supplier.getSubRegion().getId()) {
                                    position = i;
                                }
                            }
                        }
                        final int finalPosition = position;
                        // The list and the spinner are changed together only inside the posted
                        // Runnable, through the handler this callback receives, so a save never
                        // sees one without the other.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                subRegions.clear();
                                subRegions.addAll(subRegionsTemp);
                                regionSpinner.setAdapter(new SpinnerAdapter(context, options));
                                // With no match the spinner keeps its default selection.
                                if (finalPosition != -1) {
                                    regionSpinner.setSelection(finalPosition);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getSubRegions onFailure data: " + data + " responseCode: " + responseCode);

                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("TAG", "getSubRegions onError error: " + message);

                    }
                });
    }

    private void getCategories() {
        new HttpRequest
                .Builder(context, attachedToContext, "suppliers/categories", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getCategories onSuccess data: " + data);
                        // Nothing on screen changes here; the list is only read when the
                        // categories dialog opens.
                        ArrayList<Category> categoriesTemp = Category.convertJSONToArray(new JSONArray(data));
                        categories.clear();
                        categories.addAll(categoriesTemp);
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getCategories onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String message) {
                        Log.d("TAG", "getCategories onError error: " + message);

                    }
                });
    }

    private void showCategoriesDialog() {
        // Names are built from whatever categories holds right now, so if the request hasn't
        // returned yet the dialog has no options.
        String[] arr = new String[categories.size()];
        for (int i = 0 ; i < arr.length ; i++) {
            arr[i] = categories.get(i).getName();
        }
        DialogManager
                .getMultiplePickListDialogInstance(context,
                        getString(R.string.categories),
                        getString(R.string.save),
                        getString(R.string.cancel),
                        arr, false, new DialogManager.OnMultiplePickMadeListener() {
                    @Override
                    public void onSuccess(String[] strings) {
                        // Picks come back as names, so each one is mapped to the first Category
                        // with an equal name. A name with no match is dropped, and the new picks
                        // replace the old selection instead of adding to it.
                        categoriesChosen.clear();
                        for (int i = 0 ; i < strings.length ; i++) {
                            for (int j = 0 ; j < categories.size() ; j++) {
                                if (strings[i].equals(categories.get(j).getName())) {
                                    categoriesChosen.add(categories.get(j));
                                    break;
                                }
                            }
                        }
                        showCategoriesText();
                    }

                    @Override
                    public void onDismiss() {

                    }
                })
                .show(getFragmentManager(), null);
    }

    /**
     * Joins names with ", " and none after the last, e.g. [Food, Music] shows "Food, Music"; an
     * empty selection clears the text.
     */
    private void showCategoriesText() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0 ; i < categoriesChosen.size() ; i++) {
            stringBuilder.append(categoriesChosen.get(i).getName());
            if (i < categoriesChosen.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        categoriesText.setText(stringBuilder.toString());
    }

    private void setSupplierData() {
        // Seeds the selection from the supplier, so saving without opening the dialog keeps its
        // existing categories.
        categoriesChosen.clear();
        categoriesChosen.addAll(supplier.getCategories());
        showCategoriesText();
        nameEdit.setText(supplier.getName());
        phoneEdit.setText(supplier.getPhone());
        emailEdit.setText(supplier.getEmail());
        addressEdit.setText(supplier.getAddress());
        productsEdit.setText(supplier.getProducts());
        websiteEdit.setText(supplier.getWebsite());
        facebookEdit.setText(supplier.getFacebook());
        servicesEdit.setText(supplier.getServices());
        deliveriesCheckBox.setChecked(supplier.isDeliveries());
    }

    private void createNewSupplier() {
        // Checks run in this order and each failure returns at once, so only the first problem is
        // flagged and nothing is sent.
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        boolean delivery = deliveriesCheckBox.isChecked();
        // An empty region list means getSubRegions hasn't succeeded; a toast_message broadcast
        // reports a generic error instead of indexing into the list.
        if (subRegions.isEmpty()) {
            Intent intent = new Intent("toast_message");
            intent.putExtra("message", getString(R.string.there_problem_try_again_later));
            context.sendBroadcast(intent);
            return;
        }
        // This lookup works because the spinner options were built from subRegions in the same
        // order.
        int subRegionId = subRegions.get(regionSpinner.getSelectedItemPosition()).getId();
        StringBuilder builder = new StringBuilder();
        // Ids are joined with commas and no spaces, e.g. ids 3, 7 and 12 give "3,7,12"; an empty
        // result means no category was chosen.
        for (int i = 0 ; i < categoriesChosen.size() ; i++) {
            builder.append(categoriesChosen.get(i).getId());
            if (i < categoriesChosen.size() - 1) {
                builder.append(",");
            }
        }
        String categoryIds = builder.toString();
        if (categoryIds.isEmpty()) {
            showNoCategoriesSelectedDialog();
            return;
        }
        String email = emailEdit.getText().toString().trim();
        // Email and phone are optional and are checked only when filled in; the phone check is
        // just a minimum length of 10 characters.
        if (!email.isEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailEdit.setError(getString(R.string.email_is_invalid));
                return;
            }
        }
        String phone = phoneEdit.getText().toString().trim();
        if (!phone.isEmpty()) {
            if (phone.length() < 10) {
                phoneEdit.setError(getString(R.string.invalid_phone));
                return;
            }
        }
        String address = addressEdit.getText().toString().trim();
        String products = productsEdit.getText().toString().trim();
        String website = websiteEdit.getText().toString().trim();
        String facebook = facebookEdit.getText().toString().trim();
        String services = servicesEdit.getText().toString().trim();
        // Create mode posts to "suppliers"; edit mode posts to "suppliers/" plus the id, e.g.
        // "suppliers/42".
        String url = "suppliers" + (supplier != null ? ("/" + supplier.getId()) : "");
        new HttpRequest
                .Builder(context, attachedToContext, url, true, HttpMethod.POST)
                .addToken()
                .addParams("name", name)
                .addParams("phone", phone)
                .addParams("email", email)
                .addParams("address", address)
                .addParams("products", products)
                .addParams("website", website)
                .addParams("facebook", facebook)
                .addParams("subRegionId", subRegionId)
                .addParams("categoryIds", categoryIds)
                .addParams("delivery", delivery)
                .addParams("services", services)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "createNewSupplier onSuccess data: " + data);
                        saved = true;
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "createNewSupplier onFailure data: " + data + " responseCode: " + responseCode);

                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                        // Closing and broadcasting happen here, after the progress bar is hidden,
                        // rather than in onSuccess. Failure and error only log, which leaves the
                        // form open for another try.
                        if (saved) {
                            closeFragment();
                            // A new supplier sends update_list with created_new set to true; an
                            // edit sends update_supplier with no extras.
                            if (supplier == null) {
                                Intent intent = new Intent("update_list");
                                intent.putExtra("created_new", true);
                                context.sendBroadcast(intent);
                            } else {
                                context.sendBroadcast(new Intent("update_supplier"));
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("TAG", "createNewSupplier onError error: " + message);

                    }
                });
    }

    /**
     * Shown when no category is chosen; dismissing it does nothing more, so the user stays on the
     * form.
     */
    private void showNoCategoriesSelectedDialog() {
        DialogManager
                .getAlertDialogInstance(context, null, getString(R.string.must_choose_one_category), getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                })
                .show(getFragmentManager(), null);
    }

    /**
     * Must be called before loadData for the form to be pre-filled and for the save request to go
     * to the supplier's URL.
     */
    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }
}
