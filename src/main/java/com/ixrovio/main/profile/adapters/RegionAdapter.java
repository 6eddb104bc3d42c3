/*
 * Lists main regions as expandable rows, each holding a nested list of its sub-regions. The open
 * or closed state and the sub-region selection live on the models, not in the views, so rows keep
 * their state when recycled. Every click updates the model and then rebinds the row with
 * notifyItemChanged. Each MainRegion supplies its own SubRegionsAdapter, which is attached to the
 * row's nested list on every bind and refreshed when choose-all or unchoose-all changes the
 * selection.
 */
package com.ixrovio.main.profile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.MainRegion;

import java.util.ArrayList;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.ViewHolder> {
    private Context context;
    private ArrayList<MainRegion> regions;
    private BaseFragment containerFragment;

    public RegionAdapter(Context context, ArrayList<MainRegion> regions, BaseFragment containerFragment) {
        this.context = context;
        this.regions = regions;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.main_region_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Reads the region at the holder's current position; the listeners below keep this model
        // object.
        final MainRegion mainRegion = regions.get(holder.getAdapterPosition());

        holder.regionName.setText(mainRegion.getName());

        // A new layout manager is set on every bind, before the adapter, because the nested
        // RecyclerView needs one to lay out its items.
        holder.subRegionsRecycler.setLayoutManager(new LinearLayoutManager(context));
        holder.subRegionsRecycler.setAdapter(mainRegion.getSubRegionsAdapter());
        // Example: a closed region shows "+" and hides its sub-region list. Tapping it sets it
        // open, and the rebind shows the list and "-".
        holder.subRegionsRecycler.setVisibility(mainRegion.isOpen() ? View.VISIBLE : View.GONE);

        holder.plusSign.setText(mainRegion.isOpen() ? "-" : "+");

        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainRegion.setOpen(!mainRegion.isOpen());

                // Uses the row's current adapter position, not the bind-time position, so the
                // right row is rebound even if rows have moved since.
                notifyItemChanged(holder.getAdapterPosition());
            }
        };

        holder.expandContainer.setOnClickListener(expandListener);

        holder.chooseAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll(mainRegion, true);

                // Opening the region after choosing all makes the changed checkboxes visible;
                // unchoose-all does the same.
                mainRegion.setOpen(true);

                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.unchooseAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll(mainRegion, false);

                mainRegion.setOpen(true);

                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Sets every sub-region of the region to the given state. The nested adapter is refreshed on
     * each pass; an empty list changes nothing.
     */
    private void selectAll(MainRegion mainRegion, boolean isSelected) {
        // Example: 4 sub-regions give 4 setSelected calls and 4 notifyDataSetChanged calls on the
        // same nested adapter.
        for (int i = 0; i < mainRegion.getSubRegions().size(); i++) {
            mainRegion.getSubRegions().get(i).setSelected(isSelected);

            mainRegion.getSubRegionsAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView regionName;
        TextView plusSign;
        Button chooseAllBtn;
        Button unchooseAllBtn;
        LinearLayout expandContainer;
        RecyclerView subRegionsRecycler;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.main_region_list_item_container);
            regionName = itemView.findViewById(R.id.main_region_list_item_name);
            plusSign = itemView.findViewById(R.id.main_region_list_item_plus_sign);
            chooseAllBtn = itemView.findViewById(R.id.main_region_list_item_choose_all_btn);
            unchooseAllBtn = itemView.findViewById(R.id.main_region_list_item_unchoose_all_btn);
            expandContainer = itemView.findViewById(R.id.main_region_list_item_expand_container);
            subRegionsRecycler = itemView.findViewById(R.id.main_region_list_item_sub_regions_recycler);
        }
    }
}
