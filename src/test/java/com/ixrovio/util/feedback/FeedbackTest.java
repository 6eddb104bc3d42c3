package com.ixrovio.util.feedback;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestSupport {

    @Test
    public void feedbackRequestOpensFeedbackScreenThatMailsTheText() throws Exception {
        MainActivity main = startSignedIn();
        deliver(main, new Intent(MainActivity.FEEDBACK));
        waitFor(() -> dialog(main) != null);
        assertTrue(prefs(main).getBoolean(MainActivity.MOVE_TO_FEEDBACK, false));
        click(dialog(main).getDialog().getWindow().getDecorView(), main.getString(R.string.open));
        Intent next = nextStarted(main);
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        EditText edit = feedback.findViewById(R.id.activity_feedback_edit_text);
        feedback.findViewById(R.id.activity_feedback_send_button).performClick();
        assertNotNull(edit.getError());
        edit.setText("Please add a dark map");
        feedback.findViewById(R.id.activity_feedback_send_button).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:" + android.net.Uri.encode(feedback.getString(R.string.report_email))));
        assertTrue(mail.getData().toString().contains("Please%20add%20a%20dark%20map"));
        assertFalse(prefs(main).getBoolean(MainActivity.MOVE_TO_FEEDBACK, true));
    }

    /** Delivers a broadcast as Android does, with the registering activity as the receiver's context (Robolectric passes its base context). */
    static void deliver(MainActivity main, Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(intent.getAction()))
                w.broadcastReceiver.onReceive(main, intent);
    }

    static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE);
    }

    static DialogFragment dialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                return (DialogFragment) f;
        return null;
    }

    static boolean click(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
