/*
 * Shows gallery names as a list and opens a gallery screen when a row is tapped. The adapter keeps
 * a reference to the list it is given, so the item count and the bound rows follow that list. The
 * caller must notify the adapter after changing the list. Each tap asks the containing fragment to
 * swap in a GalleryFragment built from that gallery's name and id.
 */
package com.ixrovio.main.profile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.profile.fragments.GalleryFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Gallery;

import java.util.ArrayList;

public class GalleriesAdapter extends RecyclerView.Adapter<GalleriesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Gallery> galleries;
    private BaseFragment containerFragment;

    public GalleriesAdapter(Context context, ArrayList<Gallery> galleries, BaseFragment containerFragment) {
        this.context = context;
        this.galleries = galleries;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.gallery_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the item at the holder's current adapter position instead of the position
        // argument.
        final Gallery gallery = galleries.get(holder.getAdapterPosition());

        holder.nameText.setText(gallery.getName());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the gallery captured at bind time, so a recycled row opens whichever
                // gallery it was last bound to.
                containerFragment.changeFragment(GalleryFragment.getInstance(gallery.getName(), gallery.getId()), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return galleries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.gallery_list_item_container);
            nameText = itemView.findViewById(R.id.gallery_list_item_name_text);
        }
    }
}
