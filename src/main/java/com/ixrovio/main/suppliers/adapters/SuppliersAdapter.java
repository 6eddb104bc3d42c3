/*
 * Shows a list of suppliers in a RecyclerView, one row per Supplier with its name, products and
 * joined category names. Tapping a row asks the hosting fragment to switch to a detail fragment
 * for that supplier, passing its name, its id and false.
 */
package com.ixrovio.main.suppliers.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.suppliers.fragments.SupplierDetailFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Supplier;

import java.util.ArrayList;

/**
 * Holds the caller's list by reference, so getItemCount and binding always follow its current
 * contents; callers must notify the adapter after changing it.
 */
public class SuppliersAdapter extends RecyclerView.Adapter<SuppliersAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Supplier> suppliers;
    private BaseFragment containerFragment;

    public SuppliersAdapter(Context context, ArrayList<Supplier> suppliers, BaseFragment containerFragment) {
        this.context = context;
        this.suppliers = suppliers;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.supplier_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // The row's supplier is read at the bound position; it is final so the click listener
        // below can capture it.
        final Supplier supplier = suppliers.get(i);
        viewHolder.nameText.setText(supplier.getName());
        viewHolder.descText.setText(supplier.getProducts());
        // Joins category names with " ," between them and none after the last, e.g. [Food, Music]
        // gives "Food ,Music"; a supplier with no categories gives an empty string.
        String categoriesName = "";
        for (int j = 0; j < supplier.getCategories().size(); j++) {
            categoriesName += supplier.getCategories().get(j).getName();
            if (j < supplier.getCategories().size() - 1) {
                categoriesName += " ,";
            }
        }
        viewHolder.categoriesText.setText(categoriesName);
        // A new listener is set on every bind, replacing the previous supplier's listener when a
        // row view is recycled.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(SupplierDetailFragment.getInstance(supplier.getName(), supplier.getId(), false), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return suppliers.size();
    }

    /**
     * Caches the row's views once per inflated item so each bind doesn't repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView descText;
        LinearLayout container;
        TextView categoriesText;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.supplier_list_item_name_text);
            descText = itemView.findViewById(R.id.supplier_list_item_desc_text);
            container = itemView.findViewById(R.id.supplier_list_item_container);
            categoriesText = itemView.findViewById(R.id.supplier_list_item_categories_text);
        }
    }
}
