/*
 * Shows one supplier's details. loadData calls getSupplier, which sends an authorised GET to
 * "suppliers/<id>" and adds a bannerClick parameter when the page was opened from a banner. On
 * success the JSON is parsed into the shared supplier field, and setSupplierData is posted through
 * the handler to fill the views. The action buttons and the edit button all read that same field,
 * so they act on whatever the last fetch loaded. While the fragment is started, an UPDATE_SUPPLIER
 * broadcast triggers a fresh fetch and forwards an "update_list" broadcast.
 */
package com.ixrovio.main.suppliers.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Supplier;
import com.ixrovio.util.models.User;

import org.json.JSONObject;

public class SupplierDetailFragment extends BaseFragment {

    /**
     * Intent action this fragment's receiver listens for; any broadcast with this action, sent
     * while the fragment is started, causes a reload.
     */
    public static final String UPDATE_SUPPLIER = "update_supplier";

    /**
     * The *Text views hold the values and the *Header views label them. Products, facebook and
     * services hide their header and value separately, while address, email, phone and website
     * hide their whole container instead.
     */
    private TextView addressText,
            emailText,
            phoneText,
            productsText,
            websiteText,
            facebookText,
            deliveriesText,
            servicesText,
            addressHeader,
            emailHeader,
            phoneHeader,
            productsHeader,
            websiteHeader,
            facebookHeader,
            deliveriesHeader,
            servicesHeader,
            categoriesTV;
    private ProgressBar progressBar;
    private ImageView navigateBtn, callBtn, emailBtn, websiteBtn, editBtn;
    private LinearLayout addressContainer, emailContainer, phoneContainer, websiteContainer;
    /**
     * Read back from the arguments in onCreate and placed in the request path, so id 42 requests
     * "suppliers/42".
     */
    private int supplierId;
    /**
     * Null until the first successful fetch, then replaced on every later successful fetch.
     */
    private Supplier supplier;
    /**
     * When true, the request carries bannerClick and the edit button stays hidden.
     */
    private boolean fromBanner;

    /**
     * Each broadcast starts a separate request, so two updates in quick succession start two
     * fetches, and whichever succeeds last sets the shown data.
     */
    private BroadcastReceiver updateSupplierReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches the supplier again, so the page shows what the edit saved.
            getSupplier();
            context.sendBroadcast(new Intent("update_list")); // for the list, to get updated when going back from detail page
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // listen for supplier updates while this fragment is started
        context.registerReceiver(updateSupplierReceiver, new IntentFilter(UPDATE_SUPPLIER));
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so each register has exactly one unregister.
        super.onStop();
        // unregister receiver
        context.unregisterReceiver(updateSupplierReceiver);
    }

    /**
     * Creates the detail page for one supplier. The id and banner flag are also kept in the
     * arguments, so a fragment the system recreates reads them back in onCreate; the title is not,
     * and the loaded supplier's name replaces it.
     */
    public static BaseFragment getInstance(String title, int supplierId, boolean fromBanner) {
        SupplierDetailFragment fragment = new SupplierDetailFragment();
        fragment.setTitle(title);
        fragment.setSupplierId(supplierId);
        fragment.setFromBanner(fromBanner);
        Bundle args = new Bundle();
        args.putInt("supplierId", supplierId);
        args.putBoolean("fromBanner", fromBanner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides whatever the setters stored, which is how a recreated fragment restores these
        // values. This needs the fragment to be built through getInstance; without arguments,
        // getArguments() returns null and this line throws.
        supplierId = getArguments().getInt("supplierId");
        fromBanner = getArguments().getBoolean("fromBanner");
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_supplier_detail ,container, false);
    }

    @Override
    public void findViews(View rootView) {
        addressText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_address_text);
        emailText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_email_text);
        phoneText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_phone_text);
        productsText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_products_text);
        websiteText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_website_text);
        facebookText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_facebook_text);
        deliveriesText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_deliveries_text);
        servicesText = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_services_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_supplier_detail_progress_bar);

        addressHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_address_header);
        emailHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_email_header);
        phoneHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_phone_header);
        productsHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_products_header);
        websiteHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_website_header);
        facebookHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_facebook_header);
        deliveriesHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_deliveries_header);
        servicesHeader = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_services_header);
        addressContainer = (LinearLayout) rootView.findViewById(R.id.fragment_supplier_detail_address_container);
        emailContainer = (LinearLayout) rootView.findViewById(R.id.fragment_supplier_detail_email_container);
        phoneContainer = (LinearLayout) rootView.findViewById(R.id.fragment_supplier_detail_phone_container);
        websiteContainer = (LinearLayout) rootView.findViewById(R.id.fragment_supplier_detail_website_container);

        navigateBtn = (ImageView) rootView.findViewById(R.id.fragment_supplier_detail_navigate_btn);
        callBtn = (ImageView) rootView.findViewById(R.id.fragment_supplier_detail_call_btn);
        emailBtn = (ImageView) rootView.findViewById(R.id.fragment_supplier_detail_email_btn);
        websiteBtn = (ImageView) rootView.findViewById(R.id.fragment_supplier_detail_website_btn);
        editBtn = (ImageView) rootView.findViewById(R.id.fragment_supplier_detail_edit_btn);
        categoriesTV = (TextView) rootView.findViewById(R.id.fragment_supplier_detail_categories_text);

        navigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces in the address become '+', so "12 Main St" yields "geo:0,0?q=12+Main+St",
                // which asks a maps app to search for that text.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" +supplier.getAddress().replace(" ", "+")));
                startActivity(intent);
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" +supplier.getPhone()));
                startActivity(intent);
            }
        });

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalMethods.openMailWith(context, supplier.getEmail());
            }
        });

        websiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = supplier.getWebsite();
                if (url.startsWith("www")) url = "http://" + url;
                else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("www")) url = "http://www." + url;
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loaded supplier object is passed to the edit screen; until it has loaded
                // there is nothing to edit, and the form would save a new supplier.
                if (supplier == null)
                    return;
                // Opens the edit form titled with the edit string and carrying the loaded object,
                // so the form starts from the supplier's current values.
                changeFragment(CreateSupplierFragment.getInstance(getString(R.string.edit_supplier), supplier), true);
            }
        });

    }

    @Override
    public void loadData() {
        getSupplier();
    }

    private void getSupplier() {
        // Built fresh on every call, so the bannerClick decision below always uses the current
        // fromBanner value.
        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "suppliers/" + supplierId, true, HttpMethod.GET)
                .addToken();
        if (fromBanner) {
            // Only requests from a banner-opened page carry this parameter.
            builder.addParams("bannerClick", true);
        }
        builder.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                // Shown before the request starts; onPostRequest hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "getSupplier onSuccess data: " + data);
                JSONObject o = new JSONObject(data);
                // Assigned before the post, so the runnable and every button read the newly parsed
                // object.
                supplier = Supplier.convertJSONToSupplier(o);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSupplierData();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                // Failure and error only log; the page keeps the previous supplier's data, or
                // stays empty if none has loaded yet.
                Log.d("TAG", "getSupplier onFailure data: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {
                // Hides the progress bar again after the request, whichever of the result
                // callbacks ran.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "getSupplier onError error: " + error);
            }
        });
    }

    private void setSupplierData() {
        ((BaseActivity)context).getSupportActionBar().setTitle(supplier.getName());

        // Editing is offered only to the supplier's owner, and never on a banner-opened page. For
        // example, with fromBanner false, userId 7 and a current user id of 7, the button shows;
        // with fromBanner true it stays hidden whatever the ids are.
        editBtn.setVisibility(!fromBanner && supplier.getUserId() == User.getCurrentUser().getId() ? View.VISIBLE : View.GONE);

        // Each optional field counts as absent when it is null, empty or the literal text "null",
        // which a JSON null can become when read as a string. An absent field hides its row, so a
        // field emptied by an edit leaves the page.
        if (supplier.getAddress() != null && !supplier.getAddress().isEmpty() && !supplier.getAddress().equals("null")) {
            addressText.setText(supplier.getAddress());
            addressContainer.setVisibility(View.VISIBLE);
        } else addressContainer.setVisibility(View.GONE);

        if (supplier.getEmail() != null && !supplier.getEmail().isEmpty() && !supplier.getEmail().equals("null")) {
            emailText.setText(supplier.getEmail());
            emailContainer.setVisibility(View.VISIBLE);
        } else emailContainer.setVisibility(View.GONE);

        if (supplier.getPhone() != null && !supplier.getPhone().isEmpty() && !supplier.getPhone().equals("null")) {
            phoneText.setText(supplier.getPhone());
            phoneContainer.setVisibility(View.VISIBLE);
        } else phoneContainer.setVisibility(View.GONE);

        if (supplier.getProducts() != null && !supplier.getProducts().isEmpty() && !supplier.getProducts().equals("null")) {
            productsText.setText(supplier.getProducts());
            productsHeader.setVisibility(View.VISIBLE);
            productsText.setVisibility(View.VISIBLE);
        } else {
            productsHeader.setVisibility(View.GONE);
            productsText.setVisibility(View.GONE);
        }

        if (supplier.getWebsite() != null && !supplier.getWebsite().isEmpty() && !supplier.getWebsite().equals("null")) {
            websiteText.setText(supplier.getWebsite());
            websiteContainer.setVisibility(View.VISIBLE);
        } else websiteContainer.setVisibility(View.GONE);

        if (supplier.getFacebook() != null && !supplier.getFacebook().isEmpty() && !supplier.getFacebook().equals("null")) {
            facebookText.setText(supplier.getFacebook());
            facebookHeader.setVisibility(View.VISIBLE);
            facebookText.setVisibility(View.VISIBLE);
        } else {
            facebookHeader.setVisibility(View.GONE);
            facebookText.setVisibility(View.GONE);
        }

        if (supplier.getServices() != null && !supplier.getServices().isEmpty() && !supplier.getServices().equals("null")) {
            servicesText.setText(supplier.getServices());
            servicesHeader.setVisibility(View.VISIBLE);
            servicesText.setVisibility(View.VISIBLE);
        } else {
            servicesHeader.setVisibility(View.GONE);
            servicesText.setVisibility(View.GONE);
        }

        // Unlike the optional rows, the deliveries line is always filled, using one of two strings
        // chosen by the boolean.
        deliveriesText.setText(getString(supplier.isDeliveries() ? R.string.provide_deliveries : R.string.does_not_provide_deliveries));

        String categories = "";
        // Joins the category names with " ," between them, so Meat, Fish and Dairy give "Meat
        // ,Fish ,Dairy". An empty list leaves the text empty, which also clears any categories
        // shown by an earlier fetch.
        for (int i = 0; i < supplier.getCategories().size(); i++) {
            categories += supplier.getCategories().get(i).getName();
            if (i < supplier.getCategories().size() -1) {
                categories += " ,";
            }
        }
        categoriesTV.setText(categories);

    }

    /**
     * Called by getInstance; onCreate then sets the same value again from the arguments.
     */
    public void setSupplierId(int supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * Called by getInstance; like the id, it is read back from the arguments in onCreate.
     */
    public void setFromBanner(boolean fromBanner) {
        this.fromBanner = fromBanner;
    }
}
