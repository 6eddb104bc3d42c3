/*
 * Feeds a RecyclerView with one ImageView per Image: each row is inflated from the slider layout
 * and filled by Picasso from the URL that the Image builds with the context, and the row count
 * follows the list's current size.
 */
package com.ixrovio.main.globals.images;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Image;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageSliderAdapter extends RecyclerView.Adapter<ImageSliderAdapter.ViewHolder> {

    private BaseFragment containerFragment;
    /**
     * Kept by reference, so a caller that changes this list must notify the adapter itself.
     */
    private ArrayList<Image> images;
    private Context context;

    public ImageSliderAdapter(Context context, ArrayList<Image> images, BaseFragment containerFragment) {
        this.context = context;
        this.images = images;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_slider_list_item, viewGroup,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Loads by the holder's adapter position rather than the position argument; during binding
        // both name the same row.
        Picasso.get().load(images.get(viewHolder.getAdapterPosition())
                .getImageUrl(context)).into(viewHolder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        public ViewHolder(View root) {
            super(root);
            // Looked up once per holder, so each bind only swaps the picture.
            image = root.findViewById(R.id.image_slider_list_item_image);
        }
    }
}
