package com.ixrovio.util.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.util.base.BaseActivity;

/**
 * The user writes feedback and sends it by mail to report_email, as GlobalMethods.openMailWith
 * opens a mail, with the text as its body. MainActivity is finished when this screen opens, so
 * leaving starts it again.
 */
public class FeedbackActivity extends BaseActivity {

    private static final int SEND_FEEDBACK = 1;

    private EditText feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.activity_feedback_toolbar);
        toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_blue);
        getSupportActionBar().setTitle(R.string.feedback_title);

        feedbackEdit = findViewById(R.id.activity_feedback_edit_text);
        findViewById(R.id.activity_feedback_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        String feedback = feedbackEdit.getText().toString().trim();
        if (feedback.isEmpty()) {
            feedbackEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE).edit()
                .putBoolean(MainActivity.MOVE_TO_FEEDBACK, false).commit();

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode(getString(R.string.report_email)) + "?subject="
                + Uri.encode(getString(R.string.feedback_title)) + "&body=" + Uri.encode(feedback)));
        // The app is started again only once the mail app returns, so it does not cover the mail.
        startActivityForResult(Intent.createChooser(intent, "Send email"), SEND_FEEDBACK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEND_FEEDBACK)
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        changeActivity(MainActivity.class, true, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
