/*
 * Shows one place in a detail screen, with edit, call, navigate and website actions. setPlaceData
 * fills each row and hides the rows whose value is missing. It runs from loadData and again
 * whenever an UPDATE_PLACE broadcast brings a newer copy of the place. The receiver for that
 * broadcast is registered only between onStart and onStop.
 */
package com.ixrovio.main.places.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Place;

public class PlaceDetailFragment extends BaseFragment {
    /**
     * The broadcast action sent after an edit is saved; its Intent carries the saved place under
     * the key "place".
     */
    public static final String UPDATE_PLACE = "update_place";
    private TextView addressText;
    private TextView descText;
    private TextView phoneText;
    private TextView regionText;
    private TextView categoryText;
    private TextView websiteText;
    private TextView maxText;
    private LinearLayout addressContainer;
    private LinearLayout descContainer;
    private LinearLayout phoneContainer;
    private LinearLayout regionContainer;
    private LinearLayout websiteContainer;
    private LinearLayout maxPeopleContainer;
    private LinearLayout categoryContainer;
    private ImageView editBtn;
    private ImageView callBtn;
    private ImageView navigateBtn;
    private ImageView websiteBtn;

    /**
     * Set through getInstance before the fragment is shown. Every click handler and setPlaceData
     * read it without a null check, so it must be non-null.
     */
    private Place place;
    private int placeId;
    /**
     * Shows the place an edit saved and forwards the notification as "update_list" so list screens
     * refresh.
     */
    private BroadcastReceiver updatePlaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replacing the field also changes what the edit, call, navigate and website buttons
            // act on, because their handlers read place when clicked.
            place = (Place) intent.getSerializableExtra("place");
            setPlaceData();
            context.sendBroadcast(new Intent("update_list"));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so neither call should be moved alone.
        context.registerReceiver(updatePlaceReceiver, new IntentFilter(UPDATE_PLACE));
    }

    @Override
    public void onStop() {
        super.onStop();
        context.unregisterReceiver(updatePlaceReceiver);
    }

    public static BaseFragment getInstance(String title, Place place){
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        fragment.setTitle(title);
        fragment.setPlace(place);
        return fragment;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_detail, container, false);
    }

    @Override
    public void findViews(View view) {
        addressText = (TextView) view.findViewById(R.id.fragment_place_detail_address_text);
        descText = (TextView) view.findViewById(R.id.fragment_place_detail_desc_text);
        phoneText = (TextView) view.findViewById(R.id.fragment_place_detail_phone_text);
        categoryText = (TextView) view.findViewById(R.id.fragment_place_detail_category_text);
        regionText = (TextView) view.findViewById(R.id.fragment_place_detail_region_text);
        websiteText = (TextView) view.findViewById(R.id.fragment_place_detail_website_text);
        maxText = (TextView) view.findViewById(R.id.fragment_place_detail_max_people_text);

        addressContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_address_container);
        descContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_desc_container);
        phoneContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_phone_container);
        categoryContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_category_container);
        regionContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_region_container);
        websiteContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_website_container);
        maxPeopleContainer = (LinearLayout) view.findViewById(R.id.fragment_place_detail_max_people_container);

        editBtn = (ImageView) view.findViewById(R.id.fragment_place_detail_edit_btn);
        callBtn = (ImageView) view.findViewById(R.id.fragment_place_detail_call_btn);
        navigateBtn = (ImageView) view.findViewById(R.id.fragment_place_detail_navigate_btn);
        websiteBtn = (ImageView) view.findViewById(R.id.fragment_place_detail_website_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the form in edit mode for this place; saving there sends UPDATE_PLACE back
                // to the receiver above.
                changeFragment(CreatePlaceFragment.getInstance(place.getName(), place), true);
            }
        });
        navigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a geo query with spaces turned into plus signs, so an address "a b"
                // becomes geo:0,0?q=a+b. Other characters are passed on as they are.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + place.getAddress().replace(" ", "+")));
                startActivity(intent);
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + place.getPhone()));
                startActivity(intent);
            }
        });
        websiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                String link = place.getWebsite();
                if(link.startsWith("www")){
                    link = "http://"+link;
                }else if(!link.startsWith("http://")&&!link.startsWith("https://")&&!link.startsWith("www")){
                    link = "http://www."+link;
                }
                intent.setData(Uri.parse(link));
                startActivity(intent);
            }
        });
    }

    @Override
    public void loadData() {
        // findViews must have run first, because setPlaceData writes to every view it found.
        setPlaceData();
    }

    /**
     * The literal text "null" is treated as missing, along with null and empty values; a missing
     * value hides its row.
     */
    private void setPlaceData() {
        ((BaseActivity) context).getSupportActionBar().setTitle(place.getName());
        // Each text row tests for null first, so the later isEmpty and equals calls never run on
        // null.
        if(place.getAddress()!=null && !place.getAddress().isEmpty() && !place.getAddress().equals("null")) {
            addressText.setText(place.getAddress());
            addressContainer.setVisibility(View.VISIBLE);
        } else addressContainer.setVisibility(View.GONE);
        if(place.getDesc()!=null && !place.getDesc().isEmpty() && !place.getDesc().equals("null")) {
            descText.setText(place.getDesc());
            descContainer.setVisibility(View.VISIBLE);
        } else descContainer.setVisibility(View.GONE);
        if(place.getPhone()!=null && !place.getPhone().isEmpty() && !place.getPhone().equals("null")) {
            phoneText.setText(place.getPhone());
            phoneContainer.setVisibility(View.VISIBLE);
        } else phoneContainer.setVisibility(View.GONE);
        // The category and sub-region rows also need the object itself before its name is checked.
        if(place.getCategory() != null && place.getCategory().getName() != null && !place.getCategory().getName().isEmpty() && !place.getCategory().getName().equals("null")) {
            categoryText.setText(place.getCategory().getName());
            categoryContainer.setVisibility(View.VISIBLE);
        } else categoryContainer.setVisibility(View.GONE);
        if(place.getSubRegion() != null && place.getSubRegion().getName() != null && !place.getSubRegion().getName().isEmpty() && !place.getSubRegion().getName().equals("null")) {
            regionText.setText(place.getSubRegion().getName());
            regionContainer.setVisibility(View.VISIBLE);
        } else regionContainer.setVisibility(View.GONE);
        if(place.getWebsite()!=null && !place.getWebsite().isEmpty() && !place.getWebsite().equals("null")) {
            websiteText.setText(place.getWebsite());
            websiteContainer.setVisibility(View.VISIBLE);
        } else websiteContainer.setVisibility(View.GONE);
        // Zero or a negative max shows nothing.
        if(place.getMax()>0){
            maxText.setText(""+place.getMax());
            maxPeopleContainer.setVisibility(View.VISIBLE);
        } else maxPeopleContainer.setVisibility(View.GONE);
        // Shared places hide the edit button, so only unshared places can be opened in the edit
        // form from this screen.
        editBtn.setVisibility(place.isShare()?View.GONE:View.VISIBLE);
    }
}
