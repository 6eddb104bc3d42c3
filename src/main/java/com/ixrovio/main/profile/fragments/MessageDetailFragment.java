/*
 * Shows one received message. The factory stores the message id and the list fragment that opened
 * it, and loadData then fetches "messages/{id}" with the token. On success the JSON is parsed on
 * the request callback, and the handler moves the view work to the UI thread: it fills the texts,
 * retitles the action bar with the sender's name and tells the list fragment to mark that message
 * read. The dial and email buttons read the same message field that the fetch assigns.
 */
package com.ixrovio.main.profile.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Message;

import org.json.JSONObject;

public class MessageDetailFragment extends BaseFragment {

    /**
     * Set through setMessageId before loadData runs; it builds the request URL and is passed back
     * to the list so the matching entry can be marked read.
     */
    private int messageId; // message id
    /**
     * Kept as a BaseFragment, so the unread update runs only when it is really a MessagesFragment;
     * any other type, or null, fails the instanceof check and is skipped.
     */
    private BaseFragment messagesFragment; // previous messages fragment
    /**
     * Null until a fetch succeeds; assigned in onSuccess and read on the UI thread by
     * setMessageData and both button listeners.
     */
    private Message message; // message to show
    private TextView titleText, contentText, emailText, phoneText; // message details
    private ProgressBar progressBar; // loading progress bar
    private LinearLayout emailContainer, phoneContainer; // containers
    private ImageView emailBtn, callBtn; // screen btns



    // Return New MessageDetailFragment Instance
    public static BaseFragment getInstance(String title, int messageId, BaseFragment messagesFragment) {

        // create new fragment instance
        MessageDetailFragment messageDetailFragment = new MessageDetailFragment();

        // set title
        messageDetailFragment.setTitle(title);

        // set message id
        messageDetailFragment.setMessageId(messageId);

        // set previous messages fragment
        messageDetailFragment.setMessagesFragment(messagesFragment);

        // return new message detail instance
        return messageDetailFragment;

    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // return message detail layout
        return inflater.inflate(R.layout.fragment_message_detail, container, false);

    }

    @Override
    public void findViews(View rootView) {

        // get screen views
        titleText = (TextView) rootView.findViewById(R.id.fragment_message_details_title_text);
        contentText = (TextView) rootView.findViewById(R.id.fragment_message_details_content_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_message_detail_progress_bar);
        emailContainer = (LinearLayout) rootView.findViewById(R.id.fragment_message_detail_email_container);
        phoneContainer = (LinearLayout) rootView.findViewById(R.id.fragment_message_detail_phone_container);
        emailText = (TextView) rootView.findViewById(R.id.fragment_message_details_email_text);
        phoneText = (TextView) rootView.findViewById(R.id.fragment_message_details_phone_text);
        emailBtn = (ImageView) rootView.findViewById(R.id.fragment_message_detail_email_btn);
        callBtn = (ImageView) rootView.findViewById(R.id.fragment_message_detail_phone_btn);

        // phone call
        callBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number filled in but places no call, so it
                // needs no call permission; for example, a sender phone of 0501234567 becomes the
                // URI "tel:0501234567".
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + message.getSenderPhone()));
                startActivity(intent);

            }
        });

        // open email
        emailBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // open mail to send mail
                GlobalMethods.openMailWith(context, message.getSenderEmail());

            }
        });

    }

    // LOAD DATA ONCE
    @Override
    public void loadData() {

        // get selected message
        getMessage();

    }

    // Get Message By Id
    private void getMessage() {

        // get message by id
        String url = "messages/" + messageId;

        // send request to get message
        new HttpRequest.Builder(context, attachedToContext, url, true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    // Shows the loading bar before the request is sent; onPostRequest hides it
                    // again.
                    @Override
                    public void onPreRequest() {

                        // show progress bar
                        progressBar.setVisibility(View.VISIBLE);

                    }

                    // Parsing runs here, but every view change is posted through the handler so it
                    // runs on the UI thread.
                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {

                        Log.d("TAG", "getMessage onSuccess: " + data);

                        // convert json to message
                        message = Message.convertJSONToMessage(new JSONObject(data));

                        // set message data by message object
                        handler.post(new Runnable() {
                            // The views are filled before the list is told, so the screen shows
                            // the message even if the unread count update has nothing to change.
                            @Override
                            public void run() {

                                // set message data
                                setMessageData();

                                // update unread messages
                                if (messagesFragment instanceof MessagesFragment)
                                    ((MessagesFragment) messagesFragment).updateUnreadMessages(messageId);

                            }
                        });


                    }

                    @Override
                    public void onFailure(int code, String data) {

                        // Failures are only logged; the screen keeps its empty texts and the
                        // loading bar is hidden by onPostRequest.
                        Log.d("TAG", "getMessage onFailure: " + data + " responseCode: " + code);

                    }

                    @Override
                    public void onError(String message) {

                        Log.d("TAG", "getMessage onError: " + message);

                    }

                    @Override
                    public void onPostRequest() {

                        // hide loading
                        progressBar.setVisibility(View.GONE);

                    }
                });

    }

    // Set Message Data - by received message
    private void setMessageData() {

        // set message details in views
        titleText.setText(message.getSubject());
        contentText.setText(message.getContent());

        // get action bar - change action bar title - message from name
        ActionBar actionBar = ((BaseActivity)context).getSupportActionBar();
        // The title is the message_from string, a space, then the sender name, replacing the title
        // set in getInstance.
        actionBar.setTitle(getString(R.string.message_from) + " " + message.getSenderName());

        // phone - change visibility
        if (message.getSenderPhone()!= null && !message.getSenderPhone().trim().isEmpty() &&
                !message.getSenderPhone().equals("null")) {
            // The phone row is made visible only when the value is non-null, not blank after trim
            // and not the text "null"; for example, "  " trims to empty and the row is left as the
            // layout set it.
            phoneContainer.setVisibility(View.VISIBLE);
            phoneText.setText(message.getSenderPhone());
        }

        // email - change visibility
        if (message.getSenderEmail() != null && !message.getSenderEmail().trim().isEmpty() &&
                !message.getSenderEmail().equals("null")){
            // Same three checks as the phone row, applied to the sender email.
            emailContainer.setVisibility(View.VISIBLE);
            emailText.setText(message.getSenderEmail());
        }

    }

    /**
     * Called from getInstance; the stored fragment is what updateUnreadMessages is sent to after a
     * successful load.
     */
    public void setMessagesFragment(BaseFragment messagesFragment) {
        this.messagesFragment = messagesFragment;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
