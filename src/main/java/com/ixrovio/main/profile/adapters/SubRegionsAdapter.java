/*
 * Shows sub-regions in one of two modes, fixed by which constructor is used. In selecting mode
 * each row has a checkbox that writes straight to the SubRegion's selected flag. In deleting mode
 * each row has a delete button that removes the sub-region from the list after a confirm. The mode
 * picks the row layout, the views the holder looks up, and the branch taken when binding. These
 * three must agree, because each holder looks up only its mode's control and leaves the other
 * null.
 */
package com.ixrovio.main.profile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.SubRegion;

import java.util.ArrayList;

public class SubRegionsAdapter extends RecyclerView.Adapter<SubRegionsAdapter.ViewHolder> {
    private Context context;
    private ArrayList<SubRegion> subRegions;
    /**
     * Set once by the constructor: true for the two-argument form, false when a container fragment
     * is given.
     */
    private boolean isSelecting;
    /**
     * Null in selecting mode; only the deleting-mode dialog uses it, to get a fragment manager.
     */
    private BaseFragment containerFragment;

    public SubRegionsAdapter(Context context, ArrayList<SubRegion> subRegions) {
        this.context = context;
        this.subRegions = subRegions;
        isSelecting = true;
    }

    public SubRegionsAdapter(Context context, ArrayList<SubRegion> subRegions, BaseFragment containerFragment) {
        this.context = context;
        this.subRegions = subRegions;
        this.containerFragment = containerFragment;
        isSelecting = false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(isSelecting ? R.layout.sub_region_list_item : R.layout.sub_region_delete_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final SubRegion subRegion = subRegions.get(position);

        holder.regionName.setText(subRegion.getName());

        if (isSelecting) {
            // Drops a recycled holder's old listener before setting the checkbox, so setChecked
            // doesn't write this row's state into the previous sub-region.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(subRegion.isSelected());

            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The new state is stored on the SubRegion, so the setChecked above restores
                    // it when the row is bound again.
                    subRegion.setSelected(b);
                }
            });
        } else {
            // The listener keeps this row's sub-region, so the dialog removes the one shown when
            // the button was pressed.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog(subRegion);
                }
            });
        }
    }

    private void showDeleteDialog(final SubRegion subRegion) {
        // Shown through the container fragment's manager, which only the deleting-mode constructor
        // provides; cancel leaves the list unchanged.
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_region), context.getString(R.string.are_you_sure_delete_region), context.getString(R.string.yes), context.getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
            @Override
            public void onConfirm() {
                // Removal is local only, with no server call. It uses the sub-region's index at the
                // moment of confirming; one already removed is skipped.
                int index = subRegions.indexOf(subRegion);
                if (index != -1) {
                    subRegions.remove(index);

                    // Notifying the removed index updates only that row and keeps getItemCount in
                    // step; for example, removing index 2 of 5 leaves 4 rows and shifts the later
                    // rows up by one.
                    notifyItemRemoved(index);
                }
            }

            @Override
            public void onCancel() {

            }
        }).show(containerFragment.getFragmentManager(), null);
    }

    @Override
    public int getItemCount() {
        return subRegions.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView regionName;
        CheckBox checkBox;
        ImageView deleteBtn;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.sub_region_list_item_name_container);
            regionName = itemView.findViewById(R.id.sub_region_list_item_name);

            // Only the control for the current mode is looked up. The other field stays null and
            // is never read, because onBindViewHolder branches on the same flag.
            if (isSelecting)
                checkBox = itemView.findViewById(R.id.sub_region_list_item_check_box);
            else
                deleteBtn = itemView.findViewById(R.id.sub_region_delete_list_item_delete_btn);
        }
    }
}
