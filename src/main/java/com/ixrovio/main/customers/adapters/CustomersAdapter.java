/*
 * Shows a list of customers in one of two modes, fixed when the adapter is built. When a pick
 * listener is given, rows use the result layout and show only the name, and a tap hands the
 * customer to the listener and leaves the screen. Without a listener, rows show the name with the
 * city, the phone and the note count, and a tap opens that customer's detail screen through the
 * container fragment. The same null test on listener decides the layout, the view lookup, the
 * binding and the click.
 */
package com.ixrovio.main.customers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.customers.CustomerDetailFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Customer;

import java.util.ArrayList;

public class CustomersAdapter extends RecyclerView.Adapter<CustomersAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Customer> customers;
    private CustomersFragment.OnCustomerPickEndListener listener;///relevant when search result activity
    private BaseFragment containerFragment;///relevant when navigated from navigation drawer

    /**
     * Each of the last two arguments is used in only one mode. containerFragment is used only when
     * listener is null. When listener is set, context must be a BaseActivity, because a pick casts
     * it to call onBackPressed.
     */
    public CustomersAdapter(Context context, ArrayList<Customer> customers, CustomersFragment.OnCustomerPickEndListener listener, BaseFragment containerFragment) {
        this.context = context;
        this.customers = customers;
        this.listener = listener;
        this.containerFragment = containerFragment;
    }

    @Override
    public CustomersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout chosen here must match the ids that ViewHolder looks up, and ViewHolder
        // branches on the same listener test.
        View v = LayoutInflater.from(context).inflate(listener!=null ? R.layout.customer_result_list_item:R.layout.customer_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Customer customer = customers.get(position);
        // For name N and city C, list mode shows "N, C" and pick mode shows just "N".
        holder.nameText.setText(customer.getName() + (listener!=null ? "":", " + customer.getCity()));
        if (listener==null) {///if it is in the list mode and NOT in the choose mode
            holder.phoneText.setText(customer.getPhone1());
            // Shows the size of the customer's note list followed by a fixed label, so getNotes()
            // must not return null.
            holder.notesText.setText(customer.getNotes().size() + " הערות");
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {///if it is in the choose mode and NOT in the list mode
                    // The customer is handed to the listener, with false as the second argument,
                    // before onBackPressed closes the screen.
                    listener.onSuccess(customer, false);
                    ((BaseActivity)context).onBackPressed();
                } else {
                    containerFragment.changeFragment(CustomerDetailFragment.getInstance(customer.getId()), true);
                }
            }
        });
    }



    @Override
    public int getItemCount() {
        return customers.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView nameText;
        TextView eventsText;
        TextView phoneText;
        TextView notesText;

        public ViewHolder(View itemView) {
            super(itemView);
            // Phone and notes views are found only in list mode. In pick mode they stay null,
            // which is why onBindViewHolder touches them only when listener is null.
            if (listener==null) {///if it is in the list mode and NOT in the choose mode
                container = (LinearLayout) itemView.findViewById(R.id.customer_list_item_container);
                nameText = (TextView) itemView.findViewById(R.id.customer_list_item_name_address_text);
                eventsText = (TextView) itemView.findViewById(R.id.customer_list_item_events_text);
                phoneText = (TextView) itemView.findViewById(R.id.customer_list_item_phone_text);
                notesText = (TextView) itemView.findViewById(R.id.customer_list_item_notes_text);

            } else {///if it is in the choose mode and NOT in the list mode
                container = (LinearLayout) itemView.findViewById(R.id.customer_result_list_item_container);
                nameText = (TextView) itemView.findViewById(R.id.customer_result_list_item_name_text);
            }
        }
    }
}
