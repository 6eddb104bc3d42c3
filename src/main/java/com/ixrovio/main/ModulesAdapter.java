/*
 * Feeds a RecyclerView of dashboard module tiles through two view types: 1 for ordinary modules
 * and 2 for the weather module. getItemViewType, onCreateViewHolder and the ViewHolder constructor
 * must agree on these numbers, because each type inflates a different layout and finds a different
 * set of views. Ordinary tiles are sized from MainActivity's screen size so that two fit per row
 * and four rows fill the height below the banner. The weather tile runs initWeather, which either
 * shows a prompt to set a home address or requests the weather and fills the tile from the JSON
 * reply through an OnHttpRequestListener. Clicks on the weather tile replace the container
 * fragment with the weather screen or the personal-details screen.
 */
package com.ixrovio.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.main.weather.WeatherFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Module;
import com.ixrovio.util.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONObject;

public class ModulesAdapter extends RecyclerView.Adapter<ModulesAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given, not copied; its size and each entry's type drive
     * getItemCount and getItemViewType.
     */
    private ArrayList<Module> modules;
    /**
     * Subtracted from MainActivity.screenHeight before the remaining height is split into
     * quarter-height rows.
     */
    private int bannerHeight;
    private Context context;
    /**
     * Receives changeFragment calls from the weather tile's click handlers and supplies the
     * attached context for the weather request.
     */
    private BaseFragment containerFragment;


    public ModulesAdapter(Context context, ArrayList<Module> modules, int bannerHeight, BaseFragment containerFragment) {
        this.context = context;
        this.modules = modules;
        this.bannerHeight = bannerHeight;
        this.containerFragment = containerFragment;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Any type other than 1 gets the weather layout, and the same viewType goes into
        // ViewHolder so that it looks up ids from the layout it was inflated with.
        View view = LayoutInflater.from(context).inflate(
                ((viewType == 1) ?
                        R.layout.module_list_item : R.layout.module_weather_list_item), viewGroup, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {

        Module currentModule = modules.get(i);

        if (currentModule.getType() != Module.ModuleType.WEATHER) {
            // Width and height each lose twice the padding because the margins below add one
            // padding on every side, so a tile plus its margins takes exactly half the width and a
            // quarter of the free height; for example, screenWidth 1080 and padding 10 give a
            // width of 520 plus 20 of margin, 540 in all.
            int padding = (int) context.getResources().getDimension(R.dimen.badge_padding);
            int doublePadding = 2 * padding;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    MainActivity.screenWidth / 2 - doublePadding, (MainActivity.screenHeight - bannerHeight) / 4 - doublePadding);
            lp.setMargins(
                    padding, padding, padding, padding);
            viewHolder.container.setLayoutParams(lp);
            viewHolder.text.setText(currentModule.getTitle());
            viewHolder.container.setOnClickListener(currentModule.getListener());

            // A zero id means no resource, so the call is skipped and the view keeps whatever
            // background or image it already had.
            if (currentModule.getBackgroundImage() != 0) {
                viewHolder.container.setBackgroundResource(currentModule.getBackgroundImage());
            }
            if (currentModule.getIcon() != 0) {
                viewHolder.icon.setImageResource(currentModule.getIcon());
            }
        } else {
            int padding = (int) context.getResources().getDimension(R.dimen.badge_padding);
            // The weather tile spans the full screen width, and its top and bottom margins are
            // half a padding each; its height uses the same quarter-row formula as the ordinary
            // tiles.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MainActivity.screenWidth, (MainActivity.screenHeight - bannerHeight) / 4 - 2 * padding);
            lp.setMargins(padding, padding / 2, padding, padding / 2);
            viewHolder.container.setLayoutParams(lp);
            initWeather(viewHolder);

            // The missing-address prompt and the address error both open personal details in the
            // dashboard home-location mode, so either state leads the user to set an address.
            viewHolder.missingHomeLayout.setOnClickListener(v -> {
                containerFragment.changeFragment(PersonalDetailsFragment
                        .getInstance(context.getString(R.string.personal_details_title),
                                PersonalDetailsFragment.FragmentType.CHANGE_HOME_LOCATION_DASHBOARD), true);
            });

            viewHolder.weatherAddressError.setOnClickListener(v -> {
                containerFragment.changeFragment(PersonalDetailsFragment
                        .getInstance(context.getString(R.string.personal_details_title),
                                PersonalDetailsFragment.FragmentType.CHANGE_HOME_LOCATION_DASHBOARD), true);
            });

            // Tapping the filled weather tile opens the full WeatherFragment.
            viewHolder.weatherLayout.setOnClickListener(v -> {
                containerFragment.changeFragment(WeatherFragment
                        .getInstance(context), true);
            });
        }

    }

    /**
     * Chooses which of the four state views is visible and, when an address exists, starts the
     * weather request; the listener's callbacks later update this same holder.
     */
    private void initWeather(final ViewHolder viewHolder) {

        OnHttpRequestListener onHttpRequestListener = new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                // The progress bar appears before the request and is hidden again in
                // onPostRequest.
                viewHolder.weatherProgressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onSuccess(final Handler activityHandler, String response) throws Exception {
                Log.d("TAG", "initWeather data: " + response);
                JSONObject jsonObject = new JSONObject(response);
                JSONObject currently = jsonObject.getJSONObject("currently");
                final String icon = currently.getString("icon");
                final double temperature = currently.getDouble("temperature");

                final String userAddress = User.getCurrentUser().getAddress();

                // View changes are posted through activityHandler rather than made here, so they
                // run on that handler's thread; the icon, temperature and address are read into
                // final locals before posting.
                activityHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The holder keeps the target, as Picasso holds it only weakly.
                        Picasso.get().load(GlobalMethods.getWeatherBackgroundIconRes(icon)
                        ).into(viewHolder.weatherBgTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                viewHolder.weatherBgOK.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                Log.d("TAG", "FAILED");
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                Log.d("TAG", "Prepare Load");
                            }
                        });

                        viewHolder.weatherImage.setImageResource(GlobalMethods.getWeatherIconRes(icon));

                        // The cast to int truncates toward zero, so 21.7 gives "21°" and -3.6
                        // gives "-3°", followed by a line break and the address.
                        viewHolder.weatherText.setText(String.valueOf((int) temperature) + "\u00B0\n" + userAddress);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // A failure with a status code shows only the fetch error, while onError shows
                // only the address error, which links to the address screen.
                viewHolder.weatherLayout.setVisibility(View.GONE);
                viewHolder.missingHomeLayout.setVisibility(View.GONE);
                viewHolder.fetchWeatherError.setVisibility(View.VISIBLE);
                viewHolder.weatherAddressError.setVisibility(View.GONE);
            }

            @Override
            public void onPostRequest() {
                viewHolder.weatherProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errMessage) {
                viewHolder.weatherLayout.setVisibility(View.GONE);
                viewHolder.missingHomeLayout.setVisibility(View.GONE);
                viewHolder.fetchWeatherError.setVisibility(View.GONE);
                viewHolder.weatherAddressError.setVisibility(View.VISIBLE);
            }
        };
        // An address that is null, empty or the literal text "null" counts as missing, so only the
        // prompt is shown and no request is made.
        if (User.getUser() == null || User.getCurrentUser().getAddress() == null ||
                User.getCurrentUser().getAddress().equals("null") || User.getCurrentUser().getAddress().isEmpty()) {
            viewHolder.weatherLayout.setVisibility(View.GONE);
            viewHolder.missingHomeLayout.setVisibility(View.VISIBLE);
            viewHolder.fetchWeatherError.setVisibility(View.GONE);
            viewHolder.weatherAddressError.setVisibility(View.GONE);
        } else {
            // Each branch leaves exactly one of the four state views visible, which clears any
            // state left over when the holder is reused.
            viewHolder.weatherLayout.setVisibility(View.VISIBLE);
            viewHolder.missingHomeLayout.setVisibility(View.GONE);
            viewHolder.fetchWeatherError.setVisibility(View.GONE);
            viewHolder.weatherAddressError.setVisibility(View.GONE);

            GlobalMethods.getWeather(context, containerFragment.getAttachedToContext(),
                    User.getCurrentUser().getAddress(),
                    onHttpRequestListener);
        }

    }


    @Override
    public int getItemCount() {
        return modules.size();
    }

    @Override
    public int getItemViewType(int position) {

        // These values must match the check for 1 in onCreateViewHolder and in the ViewHolder
        // constructor.
        return modules.get(position).getType() != Module.ModuleType.WEATHER ? 1 : 2;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        // 1
        LinearLayout container;

        /**
         * Looked up only for type 1, so they stay null in a weather holder.
         */
        TextView text;
        ImageView icon;

        // 2
        RelativeLayout missingHomeLayout;
        /**
         * Looked up only for type 2, so they stay null in an ordinary holder; only container is
         * set for both types.
         */
        RelativeLayout weatherLayout;
        LinearLayout weatherBgOK;
        ImageView weatherImage;
        TextView weatherText;
        ProgressBar weatherProgressBar;
        TextView fetchWeatherError;
        TextView weatherAddressError;
        /**
         * Null until the first successful weather reply assigns it.
         */
        Target weatherBgTarget;

        /**
         * viewType is the one passed from onCreateViewHolder.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Only ids from the layout chosen for this viewType are looked up, so the other group
            // of fields is left null.
            if (viewType == 1) {
                container = itemView.findViewById(R.id.module_list_item_container);
                text = itemView.findViewById(R.id.module_list_item_text);
                icon = itemView.findViewById(R.id.module_list_item_icon);
            } else {
                container = itemView.findViewById(R.id.module_weather_list_item_weather_container);
                missingHomeLayout = itemView.findViewById(R.id.module_weather_list_item_missing_home_location);
                weatherLayout = itemView.findViewById(R.id.module_weather_list_item_weather_layout);
                weatherBgOK = itemView.findViewById(R.id.module_weather_list_item_weather_background_ok);
                weatherImage = itemView.findViewById(R.id.module_weather_list_item_weather_image);
                weatherText = itemView.findViewById(R.id.module_weather_list_item_weather_text);
                weatherProgressBar = itemView.findViewById(R.id.module_weather_list_item_progress_bar);
                fetchWeatherError = itemView.findViewById(R.id.module_weather_list_item_fetch_weather_error);
                weatherAddressError = itemView.findViewById(R.id.module_weather_list_item_weather_address_error);
            }
        }

    }
}
