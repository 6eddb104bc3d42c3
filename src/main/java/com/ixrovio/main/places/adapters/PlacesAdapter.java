/*
 * Binds a list of places to rows that show the name and a "category, sub-region" line, and decides
 * what a tap does. The constructor's listener picks the mode. When it is set, a tap reports the
 * place to that listener and goes back through the hosting activity. When it is null, a tap
 * replaces the container fragment with the place's detail screen. The list is kept by reference,
 * not copied, so the row count follows the caller's list.
 */
package com.ixrovio.main.places.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.places.fragments.PlaceDetailFragment;
import com.ixrovio.main.places.fragments.PlacesFragment;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Place;

import java.util.ArrayList;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder>{
    private Context context;
    private ArrayList<Place> places;
    private PlacesFragment.OnPlacePickEndListener listener;
    private BaseFragment containerFragment;

    /**
     * In picking mode the context is cast to BaseActivity on a tap, so it must be one.
     * containerFragment is used only when listener is null.
     */
    public PlacesAdapter(Context context, ArrayList<Place> places, PlacesFragment.OnPlacePickEndListener listener, BaseFragment containerFragment) {
        this.context = context;
        this.places = places;
        this.listener = listener;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.place_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The click closure captures the place bound to this row.
        final Place place = places.get(position);

        holder.nameText.setText(place.getName());
        // For example, a category named Cafe in sub-region North reads "Cafe, North".
        holder.addressText.setText(place.getCategory().getName() + ", " + place.getSubRegion().getName());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onSuccess(place);
                    ((BaseActivity)context).onBackPressed();
                }else{
                    containerFragment.changeFragment(PlaceDetailFragment.getInstance(place.getName(), place), true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding only sets text and the click
     * handler.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView addressText;
        TextView nameText;
        LinearLayout container;

        public ViewHolder(View view) {
            super(view);
            container = (LinearLayout)view.findViewById(R.id.place_list_item_container);
            nameText = (TextView) view.findViewById(R.id.place_list_item_name_text);
            addressText = (TextView) view.findViewById(R.id.place_list_item_address_text);
        }
    }
}
