package com.ixrovio;

import android.content.Intent;

import com.ixrovio.login.LoginActivity;
import com.ixrovio.login.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startWithoutTokenOpensWelcomeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof WelcomeFragment);
    }

    @Test
    public void startWithTokenOpensMainScreen() throws Exception {
        MainActivity main = startSignedIn();
        assertTrue(fragmentIn(main, R.id.activity_main_frame_layout) instanceof com.ixrovio.main.DashboardFragmentV2);
    }
}
