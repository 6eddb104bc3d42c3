/*
 * Static helpers shared across the app: version lookup, keyboard focus and hiding, Directions and
 * weather requests sent through HttpRequest, weather icon to drawable mapping, day names,
 * phone-digit normalising, an advertise confirmation dialog, a mail chooser and a storage
 * percentage. The weather path runs getWeather, then getWeatherAtSpecificDate, then
 * getAddressFromLocation, which geocodes the address to coordinates before the URL is built. If
 * geocoding finds nothing, the listener gets onError and no request is started. API keys are read
 * from Profile.getCurrentProfile and storage from User.getCurrentUser at call time.
 */
package com.ixrovio.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixrovio.R;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GlobalMethods
{
    public static String getVersionName(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Reached only when the app's own package isn't found; callers then get this fixed
        // placeholder string.
        return "~1.0.0";
    }

    public static void createEditTextFocus(Context context, EditText editText, boolean showKeyboard)
    {
        // Focus is requested even when showKeyboard is false; the keyboard is only shown on
        // request.
        editText.requestFocus();
        if(showKeyboard)
        {
            InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(editText, 0);
        }
    }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so any view attached to the same window works.
        inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void getDirections(@NonNull Context context, Boolean attachedToContext, String origin, String destination, boolean isDriving, long deartureOrArrivalTime, OnHttpRequestListener httpRequestListener)
    {
        long time = deartureOrArrivalTime;
        if(isDriving)
        {
            // Driving requests move the departure time 5 seconds later, the unit callers pass in.
            time = deartureOrArrivalTime + 5;
        }
        String apiKey = Profile.getCurrentProfile().getDirectionsApiKey();
        // The language parameter is fixed. Driving requests send departure_time and other requests
        // send arrival_time, and alternatives=true asks for more than one route.
        String url = context.getString(R.string.directions_url) + "?language=iw&origin="+ Uri.encode(origin) +"&destination="+ Uri.encode(destination)  +"&key=" + apiKey + "&" + (isDriving ? "departure_time" : "arrival_time") + "=" + time + "&alternatives=true";
        // The API key is masked so it doesn't end up in the log
        Log.d("TAG", "directions url: " + url.replace("&key=" + apiKey, "&key=***"));
        new HttpRequest.Builder(context, attachedToContext, url, HttpMethod.GET)
                .start(httpRequestListener);
    }

    public static String getDeviceLanguage()
    {
        String language = Locale.getDefault().getDisplayLanguage();
        // Display language is given in the default locale's own language, so this matches only
        // when the device language is Hebrew. Every other language maps to "en".
        if(language.equals("עברית"))
        {
            return "he";
        }
        else
        {
            return "en";
        }
    }

    public static void getWeatherAtSpecificDate(Context context, Boolean attachedToContext, String address, OnHttpRequestListener httpRequestListener, long time)
    {
        // Takes milliseconds and converts them to seconds: 90,000 ms becomes 90. A time of 0
        // leaves the time segment out of the URL, which is how getWeather asks for the current
        // forecast.
        long lDate = time / 1000;
        Address addressFromLocation = getAddressFromLocation(address, context);
        if(addressFromLocation == null)
        {
            // onError is called only if a listener was given, and the return means no request is
            // started.
            if(httpRequestListener != null)
                httpRequestListener.onError("Address not available(1)");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_file), AppCompatActivity.MODE_PRIVATE);
        // Metric "si" units are the default when the preference was never stored; only an explicit
        // false selects "us".
        String units = prefs.getBoolean("is_celsius_format", true) ? "si" : "us";
        String language = "he";
        // The path is the weather_url string, then the API key, then "/lat,lng", with an optional
        // ",seconds". Minutely data, alerts and flags are excluded from the reply.
        String url = context.getString(R.string.weather_url) + Profile.getCurrentProfile().getWeatherApiKey() +
                "/" + addressFromLocation.getLatitude() + "," + addressFromLocation.getLongitude() + ((time == 0) ? "" : ("," + lDate)) + "?lang=" + language + "&units=" + units + "&exclude=minutely,alerts,flags";
        new HttpRequest.Builder(context, attachedToContext, url, HttpMethod.GET)
                .start(httpRequestListener);
    }

    public static void getWeather(Context context, Boolean attachedToContext, String address, OnHttpRequestListener httpRequestListener)
    {
        getWeatherAtSpecificDate(context, attachedToContext, address, httpRequestListener, 0);
    }

    private static Address getAddressFromLocation(String address, Context context)
    {
        Address addressObject = null;
        try
        {
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            // Asks for at most one match and keeps the first. A null or empty result, or an
            // IOException (which is logged), returns null.
            List<Address> addressList = coder.getFromLocationName(address, 1);
            if (addressList != null && addressList.size() > 0)
            {
                addressObject = addressList.get(0);
            }
        }
        catch (IOException ex)
        {
            Log.d("TAG", "getAddressFromLocation IOException error: " + ex);
        }
        return addressObject;
    }

    public static String getDayName(Context context, Date date)
    {
        int dayNameRes;

        // Date.getDay counts from 0 for Sunday. The default branch covers 6, Saturday.
        switch(date.getDay())
        {
            case 0:
                dayNameRes = R.string.sunday;
                break;

            case 1:
                dayNameRes = R.string.monday;
                break;

            case 2:
                dayNameRes = R.string.tuesday;
                break;

            case 3:
                dayNameRes = R.string.wednesday;
                break;

            case 4:
                dayNameRes = R.string.thursday;
                break;

            case 5:
                dayNameRes = R.string.friday;
                break;

            default:
                dayNameRes = R.string.saturday;
                break;
        }

        return context.getString(dayNameRes);
    }

    public static int getWeatherIconRes(String icon)
    {
        Log.d("TAG", "getWeatherIconRes icon: " + icon);
        // A switch on a String throws NullPointerException for a null icon. Some names share a
        // drawable: sleet and hail use rain, and cloudy uses fog. Unknown names fall back to
        // partly-cloudy-day.
        switch (icon)
        {
            case "clear-day":
                return R.drawable.ic_weather_sun_white;

            case "clear-night":
                return R.drawable.ic_weather_clear_night_white;

            case "rain":
                return R.drawable.ic_weather_rain_white;

            case "snow":
                return R.drawable.ic_weather_snow_white;

            case "sleet":
                return R.drawable.ic_weather_rain_white;

            case "wind":
                return R.drawable.ic_weather_wind_white;

            case "fog":
                return R.drawable.ic_weather_fog_white;

            case "cloudy":
                return R.drawable.ic_weather_fog_white;

            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day_white;

            case "partly-cloudy-night":
                return R.drawable.ic_weahter_partly_cloudy_night_white;

            case "hail":
                return R.drawable.ic_weather_rain_white;

            case "thunderstorm":
                return R.drawable.ic_weather_thunder_storm_white;

            case "tornado":
                return R.drawable.ic_weather_tornado_white;

            default:
                return R.drawable.ic_weather_partly_cloudy_day_white;
        }
    }

    public static String getDigitsFromString(String data)
    {
        // Worked example: "+972 50-123-4567" becomes "972501234567" once non-digits are removed,
        // "501234567" after the 972 is cut, and "0501234567" once the leading 0 is added.
        String phoneInput = data.replaceAll("\\D+", "");

        // Strip the country code prefix to get a local number
        if(phoneInput.startsWith("972"))
        {
            phoneInput = phoneInput.substring(3);
        }

        // A number that already starts with 0 is left as is. An empty result becomes "0".
        if(!phoneInput.startsWith("0"))
        {
            phoneInput = "0" + phoneInput;
        }

        return phoneInput;
    }

    public static void showAdvertiseDialog(Context context, FragmentManager fragmentManager, Boolean attachedToContext, final OnHttpRequestListener<String> httpRequestListener)
    {
        // Confirming sends the advertisement request. Cancelling does nothing, so the listener
        // never hears about it.
        DialogManager.OnConfirmOrCancelListener listener = new DialogManager.OnConfirmOrCancelListener()
        {
            @Override
            public void onConfirm()
            {
                sendAdvertisementRequest(context, attachedToContext, httpRequestListener);
            }

            @Override
            public void onCancel()
            {

            }
        };

        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.advertise_in_app), context.getString(R.string.do_you_want_contact_advertise_offer), context.getString(R.string.yes), context.getString(R.string.no), false, listener).show(fragmentManager, null);
    }

    public static void sendAdvertisementRequest(Context context, Boolean attachedToContext, OnHttpRequestListener<String> httpRequestListener)
    {
        // Sends an authenticated GET to the "profile/adRequest" path, and the caller's listener
        // receives the reply.
        new HttpRequest.Builder(context, attachedToContext, "profile/adRequest", true, HttpMethod.GET)
                .addToken()
                .start(httpRequestListener);
    }

    public static void openMailWith(Context context, String mailAddress)
    {
        String subjectEncoded = Uri.encode("");
        String bodyEncoded = Uri.encode("");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Subject and body are empty. Only the address is encoded into the mailto URI, and the
        // chooser lets the user pick a mail app.
        intent.setData(Uri.parse("mailto:" + Uri.encode(mailAddress) + "?subject=" + subjectEncoded + "&body=" + bodyEncoded));
        context.startActivity(Intent.createChooser(intent, "Send email"));
    }

    public static int getWeatherBackgroundIconRes(String icon)
    {
        Log.d("TAG", "getWeatherBackgroundIconRes icon: " + icon);
        // Like getWeatherIconRes, this throws for a null icon. Several conditions share a picture:
        // sleet, hail, thunderstorm and tornado use rain, and both partly-cloudy names use
        // partly_cloudy. Unknown names fall back to clear_day.
        switch (icon)
        {
            case "clear-day":
            {
                return R.drawable.clear_day;
            }

            case "clear-night":
            {
                return R.drawable.clear_night;
            }

            case "rain":
            {
                return R.drawable.rain;
            }

            case "snow":
            {
                return R.drawable.snow;
            }

            case "sleet":
            {
                return R.drawable.rain;
            }

            case "wind":
            {
                return R.drawable.wind_tornado;
            }

            case "fog":
            {
                return R.drawable.fog;
            }

            case "cloudy":
            {
                return R.drawable.cloudy;
            }

            case "partly-cloudy-day":
            {
                return R.drawable.partly_cloudy;
            }

            case "partly-cloudy-night":
            {
                return R.drawable.partly_cloudy;
            }

            case "hail":
            {
                return R.drawable.rain;
            }

            case "thunderstorm":
            {
                return R.drawable.rain;
            }

            case "tornado":
            {
                return R.drawable.rain;
            }

            default:
            {
                return R.drawable.clear_day;
            }
        }
    }

    public static int calculateStorageUsePercentage()
    {
         // Takes the ratio of the profile's used storage to the user's storage amount, scales it
         // by 100 and casts it to int, which drops any fraction.
         return (int) ((Profile.getCurrentProfile().getUsedStorage() / User.getCurrentUser().getStorageAmount()) * 100.0);
    }
}
