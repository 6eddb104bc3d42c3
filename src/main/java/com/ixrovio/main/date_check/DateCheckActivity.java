/*
 * Hosts the date check screens in a single frame. It reads a dd/MM/yyyy date string from the
 * launching intent, opens DateCheckFragment for that date as the first screen, and lets later
 * fragments replace each other inside the frame.
 */
package com.ixrovio.main.date_check;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*

This activity does a date check and allows creating or saving event

 */

public class DateCheckActivity extends BaseActivity {

    /**
     * The intent extra key. Its value must be text in dd/MM/yyyy form.
     */
    public static final String DATE = "date";

    private static SimpleDateFormat eventSdfDate = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_check);


        String dateTxt = getIntent().getStringExtra(DATE);
        // If the extra is missing, or its text fails to parse, no fragment is shown and the frame
        // stays empty.
        if (dateTxt!=null) {
            try {
                Date date = eventSdfDate.parse(dateTxt);
                changeFragment(DateCheckFragment.getInstance(getString(R.string.date_check), date), false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 4 is DateCheckFragment's calendar request; once every permission is granted the
     * day's list loads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_date_check_frame_layout);
        if (requestCode == 4 && granted && fragment instanceof DateCheckFragment)
            ((DateCheckFragment) fragment).getEvents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before going back so that it does not stay open over the
                // previous screen.
                GlobalMethods.hideKeyboard(this, findViewById(R.id.activity_date_check_frame_layout));
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void changeFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the replacement go through even after the activity has
        // saved its state, instead of throwing.
        fragmentTransaction.replace(R.id.activity_date_check_frame_layout, fragment).commitAllowingStateLoss();
    }
}
