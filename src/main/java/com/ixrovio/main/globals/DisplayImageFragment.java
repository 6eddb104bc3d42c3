/*
 * Shows a list of images as a horizontal pager that opens on a chosen image. getInstance stores
 * the title, list and start index, onCreate reads the list and index back from the arguments, and
 * loadData builds the slider from them. loadData uses the recycler that findViews binds, so it has
 * to run after findViews.
 */
package com.ixrovio.main.globals;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovio.R;
import com.ixrovio.main.globals.images.ImageSliderAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Image;

import java.util.ArrayList;

public class DisplayImageFragment extends BaseFragment {

    private ArrayList<Image> images;
    /**
     * Index into images of the item shown first.
     */
    private int positionSelected;

    private RecyclerView imagesrecycler;
    private ImageSliderAdapter adapter;

    /**
     * The start position and image list also go into the arguments, so a fragment that the system
     * recreates shows the same images.
     */
    public static BaseFragment getInstance(String title, int positionSelected, ArrayList<Image> images) {
        DisplayImageFragment displayImageFragment = new DisplayImageFragment();
        displayImageFragment.setTitle(title);
        displayImageFragment.setPositionSelected(positionSelected);
        displayImageFragment.setImages(images);
        Bundle args = new Bundle();
        args.putInt("positionSelected", positionSelected);
        args.putSerializable("images", images);
        displayImageFragment.setArguments(args);
        return displayImageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values read here replace whatever the setters stored, and they rely on the arguments
        // that getInstance sets, since getArguments() is null for a fragment given none.
        setPositionSelected(getArguments().getInt("positionSelected"));
        setImages((ArrayList<Image>) getArguments().getSerializable("images"));
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display_image, container, false);
    }

    @Override
    public void findViews(View v) {
        imagesrecycler = v.findViewById(R.id.fragment_display_image_images_recycler);
    }

    @Override
    public void loadData() {
        // Horizontal and not reversed, so index 0 is the leftmost image and positionSelected
        // counts from there.
        imagesrecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new ImageSliderAdapter(context, images, this);
        imagesrecycler.setAdapter(adapter);
        // Jumps to the chosen index without animating; with 5 images and positionSelected 3, the
        // fourth image is shown first.
        imagesrecycler.scrollToPosition(positionSelected);
        // The snap helper makes each fling settle with one item aligned, so the list pages like a
        // slider.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(imagesrecycler);
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public void setPositionSelected(int positionSelected) {
        this.positionSelected = positionSelected;
    }
}
