/*
 * Shows directions routes in a RecyclerView, one row per route with travel time, route name,
 * distance and, when the current user has a positive per-km price, a cost. The constructor reads
 * the user's price and the one-way or both-ways preference once, so a change to either shows only
 * in a new adapter. In arrival mode the time column shows when to leave in order to arrive at the
 * given moment, and one extra row with a different layout follows the routes.
 */
package com.ixrovio.main.distance_measure.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.models.Route;
import com.ixrovio.util.models.User;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.ViewHolder> {

    private Context                 context;
    private ArrayList<Route>        routes;
    private User                    user;
    /**
     * Formats the computed leave times in arrival mode; all adapter instances share this one
     * formatter.
     */
    private static DateFormat       sdf = new SimpleDateFormat("HH:mm");
    private static final int        MINUTE = 1000 * 60;
    private double                  kmPrice;
    private boolean                 oneWay;
    private boolean                 isArrival;
    /**
     * Target arrival moment in epoch milliseconds; it is used only when isArrival is true.
     */
    private long                    millis;

    public RoutesAdapter(Context context, ArrayList<Route> routes, boolean isArrival, long millis) {
        this.context = context;
        this.routes = routes;
        this.user = User.getCurrentUser();
        if (this.user != null)
            this.kmPrice = this.user.getKmPrice();
        // The fragment writes this preference; any stored value other than "one_way" counts as
        // both ways.
        String oneWay = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE).getString("calculate_both_ways", "one_way");
        this.oneWay = oneWay.equals("one_way");
        this.isArrival = isArrival;
        this.millis = millis;
    }


    // In arrival mode an extra trailing item of type 2 is shown after the routes
    @Override
    public int getItemViewType(int position) {
        if (!isArrival)
            return 1;
        else
            return (position == routes.size()) ? 2 : 1;
    }

    @NonNull
    @Override
    public RoutesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        int layout;
        if (viewType == 1) {
            layout = R.layout.route_list_item;
        } else {
            layout = R.layout.arrival_list_item;
        }
        View view = LayoutInflater.from(context).inflate(layout, viewGroup, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RoutesAdapter.ViewHolder viewHolder, int i) {
        // The trailing arrival row has no route behind it, so it is left exactly as inflated.
        if (i != routes.size()) {
            Route route = routes.get(viewHolder.getAdapterPosition());
            if (isArrival) {
                String time = route.getTime();
                // The route time must start with a whole number of minutes before the first space.
                // For example, "25 mins" with millis at 18:00 subtracts 25 * 60000 ms and shows
                // 17:35.
                time = time.split(" ")[0];
                int minutes = Integer.parseInt(time);
                long minutesMillis = minutes * MINUTE;
                Date arrivalDate = new Date(millis - minutesMillis);
                viewHolder.timeText.setText(sdf.format(arrivalDate));
            } else
                viewHolder.timeText.setText(route.getTime());
            viewHolder.nameText.setText(route.getName());
            String km = route.getKm();
            km = km.split(" ")[0].replace(",", "");
            // Only the leading number of the distance text is used, without thousands separators,
            // so "12.7 km" becomes 12.7 and "1,234 km" becomes 1234.
            double kmNumber = Float.parseFloat(km);
            // The distance is cut to an int before it is doubled, so 12.7 km shows as 12 one way
            // and 24 both ways, while the cost below still uses 12.7.
            viewHolder.distanceText.setText(!oneWay ? ((int) kmNumber * 2) + context.getString(R.string.km) : (int) kmNumber + context.getString(R.string.km));
            // The cost view is only ever made visible here; with a zero price it keeps whatever
            // visibility the layout gives it.
            if (kmPrice > 0) {
                viewHolder.costText.setVisibility(View.VISIBLE);
                // Example: 12.7 km at 0.5 per km gives 6.35, which doubles to 12.70 for both ways
                // and is shown with two decimals.
                double priceForRoute = kmNumber * kmPrice;
                if (!oneWay)
                    priceForRoute += priceForRoute;
                DecimalFormat df = new DecimalFormat("#0.00");
                String priceFormatted = df.format(priceForRoute);
                viewHolder.costText.setText(context.getString(R.string.nis) + priceFormatted);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Arrival mode counts one more item than there are routes, for the trailing row.
        return isArrival ? routes.size() + 1 : routes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView nameText;
        TextView distanceText;
        TextView costText;

        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            // Views are looked up only for route rows; for the trailing row the fields stay null,
            // and onBindViewHolder never touches them.
            if (viewType == 1) {
                timeText = itemView.findViewById(R.id.route_list_item_time_text);
                nameText = itemView.findViewById(R.id.route_list_item_name_text);
                distanceText = itemView.findViewById(R.id.route_list_item_distance_text);
                costText = itemView.findViewById(R.id.route_list_item_cost_text);
            }
        }
    }
}
