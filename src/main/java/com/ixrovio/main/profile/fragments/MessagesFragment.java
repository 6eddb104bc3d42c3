package com.ixrovio.main.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.profile.adapters.MessagesAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Message;
import com.ixrovio.util.models.Profile;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Inbox list. The list is loaded once in loadData. Rows open MessageDetailFragment, which calls
 * back updateUnreadMessages.
 */
public class MessagesFragment extends BaseFragment {

    private RecyclerView messagesRecycler; // user messages recycler
    private ArrayList<Message> messages; // data list
    private MessagesAdapter messagesAdapter; // messages recycler adapter
    private ProgressBar progressBar; // show loading
    private TextView noMessagesContainer; // no messages in inbox

    // Return New Instance Of MessagesFragment
    public static BaseFragment getInstance(String title) {

        // create new fragment object
        MessagesFragment messagesFragment = new MessagesFragment();

        // set fragment title
        messagesFragment.setTitle(title);

        // return new fragment
        return messagesFragment;

    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // return fragment inflater object
        return inflater.inflate(R.layout.fragment_messages, container, false);

    }

    @Override
    public void findViews(View rootView) {

        // get screens views
        messagesRecycler = (RecyclerView) rootView.findViewById(R.id.fragment_messages_recycler);
        noMessagesContainer = (TextView) rootView.findViewById(R.id.fragment_messages_no_messages_container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_messages_progress_bar);

    }

    @Override
    public void loadData() {

        // initial messages array
        messages = new ArrayList<>();

        // set recycler layout manager
        messagesRecycler.setLayoutManager(new LinearLayoutManager(context));

        // initial recycler adapter
        messagesAdapter = new MessagesAdapter(context, messages, this);

        // set recycler adapter
        messagesRecycler.setAdapter(messagesAdapter);

        // get messages from server
        getAllMessages();

    }


    // Get All Messages -> Messages Received
    private void getAllMessages() {

        // messages url
        String url = "messages";

        // send get all messages request
        new HttpRequest.Builder(context, attachedToContext, url, true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    @Override
                    public void onPreRequest() {

                        // show loading
                        progressBar.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {

                        Log.d("TAG", "getAllMessages onSuccess data: " + data);

                        // convert data to array
                        final ArrayList<Message> messagesReceived = Message.convertJSONToArray(new JSONArray(data));

                        // update recycler adapter
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // add new user data
                                messages.clear();
                                // The list is filled in place, because the adapter holds this same
                                // ArrayList. Replacing the reference would detach the adapter. The
                                // contents change on the UI thread, right before
                                // notifyDataSetChanged.
                                messages.addAll(messagesReceived);

                                // An empty response hides the recycler and shows the "no messages"
                                // text instead.
                                messagesAdapter.notifyDataSetChanged();

                                // show recycler only if there any messages
                                if (messages.size() > 0) {

                                    messagesRecycler.setVisibility(View.VISIBLE);
                                    noMessagesContainer.setVisibility(View.GONE);

                                } else { // no messages in inbox

                                    messagesRecycler.setVisibility(View.GONE);
                                    noMessagesContainer.setVisibility(View.VISIBLE);

                                }

                            }
                        });


                    }

                    @Override
                    public void onFailure(int responseStatus, String data) {

                        Log.d("TAG", "getAllMessages onFailure: " + data + " responseCode: " + responseStatus);

                    }

                    @Override
                    public void onError(String responseError) {

                        Log.d("TAG", "getAllMessages onError: " + responseError);

                    }

                    @Override
                    public void onPostRequest() {

                        // hide loading
                        progressBar.setVisibility(View.GONE);

                    }
                });

    }

    // Update Unread Messages
    public void updateUnreadMessages(int messageIdOpen) {

        // pass on messages
        int unreadMessages = 0;
        // Only unread messages are counted. A read time that is empty or the literal "null" counts
        // as unread. For example, with 3 messages of which 2 are unread, opening one of them gives
        // a count of 1. Setting the opened message to "read" first ensures it is not counted.
        // getReadAt must be non-null.
        for (int i = 0 ; i < messages.size(); i++) {

            // check if id is the opened message id
            if (messages.get(i).getId() == messageIdOpen)
                messages.get(i).setReadAt("read");

            // when message is not read at -> unread
            if (messages.get(i).getReadAt().isEmpty() || messages.get(i).getReadAt().equals("null")) unreadMessages++;

        }

        // update number of unread messages
        Profile.getCurrentProfile().setNumberOfUnreadMessages(unreadMessages);

        // send broadcast to change unread messages indicator
        Intent intent = new Intent("update_unread_messages");
        // Receivers of "update_unread_messages" read the new count from this extra. Profile has
        // already been updated with the same value.
        intent.putExtra("number_of_unread_messages", unreadMessages);
        context.sendBroadcast(intent);

        // update messages adapter
        messagesAdapter.notifyDataSetChanged();

    }

}
