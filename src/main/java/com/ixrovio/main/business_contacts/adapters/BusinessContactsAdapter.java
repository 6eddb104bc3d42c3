/*
 * Shows business contacts as a list of rows and decides what a tap on a row does. When a pick
 * listener is supplied, the tapped contact goes to that listener and the screen closes through the
 * activity's back handling. When there is no listener, the adapter asks its container fragment to
 * open the detail screen for that contact's id. The contact list is read live, so the adapter
 * always reflects the caller's current list.
 */
package com.ixrovio.main.business_contacts.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.business_contacts.BusinessContactDetailFragment;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.BusinessContact;

import java.util.ArrayList;

public class BusinessContactsAdapter extends RecyclerView.Adapter<BusinessContactsAdapter.ViewHolder>{

    private BaseFragment containerFragment;
    private Context context;
    private ArrayList<BusinessContact> businessContacts;
    /**
     * A null listener puts the adapter in browse mode; a non-null one puts it in pick mode.
     */
    private BusinessContactsFragment.OnBusinessContactPickEndListener listener;

    /**
     * The list reference is stored as given, so later changes the caller makes to it show up after
     * a notify call. In pick mode the context must be a BaseActivity, because the click handler
     * casts it to call onBackPressed.
     */
    public BusinessContactsAdapter(Context context, ArrayList<BusinessContact> businessContacts,
                                   BaseFragment containerFragment,
                                   BusinessContactsFragment.OnBusinessContactPickEndListener listener) {
        this.context = context;
        this.businessContacts = businessContacts;
        this.containerFragment = containerFragment;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.business_contact_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The contact is declared final so the click listener below can capture it; each rebind
        // replaces the listener, so a recycled row never keeps an old contact.
        final BusinessContact contact = businessContacts.get(position);
        holder.nameText.setText(contact.getName());
        holder.descText.setText(contact.getDesc());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In pick mode the listener gets the contact before the back press, so the caller
                // already has the result when this screen goes away.
                if (listener != null){
                    listener.onSuccess(contact);
                    ((BaseActivity) context).onBackPressed();
                }
                else {
                    // Only the id is passed, and the detail fragment loads the rest itself.
                    containerFragment.changeFragment(BusinessContactDetailFragment.getInstance(contact.getId()), true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return businessContacts.size();
    }

    /**
     * Caches the three child views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView nameText, descText;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.business_contacts_list_item_container);
            nameText = itemView.findViewById(R.id.business_contacts_list_item_name_text);
            descText = itemView.findViewById(R.id.business_contacts_list_item_desc_text);
        }
    }
}
