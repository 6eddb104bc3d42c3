package com.ixrovio.main;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.suppliers.fragments.SupplierDetailFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends MainScreenSupport {

    static final String NAME = "Stage Sound: sound systems for every event";

    @Test
    public void bannerShowsAndATapOpensItsSupplier() throws Exception {
        MainActivity main = startSignedIn();
        TextView text = main.findViewById(R.id.activity_main_banner_text);
        waitFor(() -> text.getText().toString().equals(NAME));
        assertNotNull(((ImageView) main.findViewById(R.id.activity_main_banner_image)).getDrawable());
        main.findViewById(R.id.activity_main_banner_container).performClick();
        waitTop(main, SupplierDetailFragment.class);
        waitFor(() -> "Stage Sound Ltd".equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    /** No banner: the ad text, and a tap offers the ad request (sent once, then "being handled"); the poll picks up a new banner. */
    @Test
    public void withoutBannerATapOffersTheAdRequest() throws Exception {
        String email = signIn();
        List<JSONObject> banners = stored(email, "banners");
        JSONObject banner = banners.remove(0);
        MainActivity main = open();
        TextView text = main.findViewById(R.id.activity_main_banner_text);
        waitFor(() -> text.getText().toString().equals(s(R.string.marketing_advertise_in_app)));
        assertNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.activity_main_banner_image)).getDrawable()).getBitmap());

        main.findViewById(R.id.activity_main_banner_container).performClick();
        tap(dialog(main), s(R.string.yes));
        waitFor(() -> findText(main.getWindow().getDecorView(), s(R.string.request_send_contact_soon)) != null);
        main.findViewById(R.id.activity_main_banner_container).performClick();
        tap(dialog(main), s(R.string.yes));
        waitFor(() -> findText(main.getWindow().getDecorView(), s(R.string.request_being_handled)) != null);

        banners.add(banner);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        waitFor(() -> text.getText().toString().equals(NAME));
    }
}
