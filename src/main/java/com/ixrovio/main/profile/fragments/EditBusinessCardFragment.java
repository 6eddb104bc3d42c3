package com.ixrovio.main.profile.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovio.R;
import com.ixrovio.main.globals.images.PickImageFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.User;
import com.ixrovio.util.permissions.PermissionManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * Screen for editing the current user's business card. The fields are filled from
 * User.getCurrentUser() and sent to "profile/settings". After a successful save the fragment
 * rebuilds the current user from the response and closes.
 */
public class EditBusinessCardFragment extends BaseFragment {

    private EditText stageNameEdit, facebookEdit, websiteEdit, infoEdit; // user business card details
    private ProgressBar progressBar;
    private CheckBox showEmailCheckBox, showPhoneCheckBox, workOnSaturdayCheckBox;
    private CircleImageView circleImageView; // user image
    public static final String PERMISSION_GRANTED = "permission_granted"; // permission granted broadcast key
    public RelativeLayout editGalleryBtn, saveBtn; // btns

    // WHEN FRAGMENT IS STARTED
    @Override
    public void onStart() {
        // The permission receiver is registered in onStart and unregistered in onStop. So a
        // PERMISSION_GRANTED broadcast opens the picker only while this fragment is started. Each
        // register must be paired with the unregister in onStop.
        super.onStart();

        // register to receive broadcast
        context.registerReceiver(permissionGrantedReceiver, new IntentFilter(PERMISSION_GRANTED));

    }

    // WHEN FRAGMENT IS STOPPED
    @Override
    public void onStop() {
        super.onStop();

        // unregister receive broadcast
        context.unregisterReceiver(permissionGrantedReceiver);

    }


    // broadcast to open galley when permission granted
    private BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        // Reached after the runtime permission prompt has been answered with a grant. It opens the
        // same picker the image click opens when permission is already held.
        @Override
        public void onReceive(Context context, Intent intent) {

            // permission granted
            // change fragment to gallery
            changeFragment(PickImageFragment.getInstance("\u05d1\u05d7\u05d9\u05e8\u05ea \u05ea\u05de\u05d5\u05e0\u05d4 \u05e8\u05d0\u05e9\u05d9\u05ea"), true);

        }
    };

    // broadcast to get user image
    private BroadcastReceiver updateUserImageReceiver = new BroadcastReceiver() {

        // Registered from onCreate to onDestroy, unlike the permission receiver. The image
        // therefore updates even while the fragment is stopped, as long as circleImageView has
        // been found. The "userImage" extra is loaded at 100x100, the same size used in findViews.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("TAG", "image extra: " + intent.getStringExtra("userImage"));
            Picasso.get()
                    .load(intent.getStringExtra("userImage"))
                    .resize(100, 100)
                    .into(circleImageView);

        }
    };


    // Return New Instance Of EditBusinessCardFragment
    public static BaseFragment getInstance() {
        return new EditBusinessCardFragment();
    }


    // WHEN FRAGMENT CREATED
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The image receiver is registered here instead of in onStart. This keeps it alive across
        // stop/start while the fragment stays on the back stack. It must stay paired with the
        // unregister in onDestroy, or the receiver leaks or unregistering throws.
        super.onCreate(savedInstanceState);

        Log.d("TAG", "Edit business card fragment onCreate()");

        // register receiver to receive image url
        context.registerReceiver(updateUserImageReceiver, new IntentFilter("USER_IMAGE_UPDATE"));

    }

    // WHEN FRAGMENT DESTROYED
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("TAG", "Edit business card fragment onDestroy()");

        // unregister receiver
        context.unregisterReceiver(updateUserImageReceiver);

    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // set edit business card title
        setTitle(getString(R.string.edit_business_card));

        // return edit business card Layout
        return inflater.inflate(R.layout.fragment_edit_business_card, container, false);

    }

    // find fragment views
    @Override
    public void findViews(View rootView) {

        // edit texts
        stageNameEdit = rootView.findViewById(R.id.fragment_edit_business_card_stage_name_edit);
        facebookEdit = rootView.findViewById(R.id.fragment_edit_business_card_facebook_edit);
        websiteEdit = rootView.findViewById(R.id.fragment_edit_business_card_website_edit);
        infoEdit = rootView.findViewById(R.id.fragment_edit_business_card_info_edit);

        // btns
        editGalleryBtn = (RelativeLayout) rootView.findViewById(R.id.fragment_edit_business_card_edit_gallery_btn);
        saveBtn = (RelativeLayout) rootView.findViewById(R.id.fragment_edit_business_card_save_btn);

        // show email and show phone
        showPhoneCheckBox = (CheckBox) rootView.findViewById(R.id.fragment_edit_business_show_phone_check);
        showEmailCheckBox = (CheckBox) rootView.findViewById(R.id.fragment_edit_business_show_email_check);

        // works on saturday
        workOnSaturdayCheckBox = (CheckBox) rootView.findViewById(R.id.fragment_edit_business_work_on_shabat_check_box);

        // progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_edit_business_card_progress_bar);

        // user image
        circleImageView = rootView.findViewById(R.id.fragment_edit_business_card_circle_image_view);

        // when user image clicked -> choose profile image
        circleImageView.setOnClickListener(new View.OnClickListener() {
            // needToGetPermission returning true means permission is missing. The picker is then
            // not opened here; it is opened by permissionGrantedReceiver once the
            // PERMISSION_GRANTED broadcast arrives. Request code 5 is passed through to that
            // permission flow.
            @Override
            public void onClick(View view) {

                // open image picker only if storage permission is already granted
                if (!PermissionManager.needToGetPermission(((Activity)context),
                        5, Manifest.permission.WRITE_EXTERNAL_STORAGE))

                    // change fragment to gallery - local
                    changeFragment(PickImageFragment.getInstance("\u05d1\u05d7\u05d9\u05e8\u05ea \u05ea\u05de\u05d5\u05e0\u05d4 \u05e8\u05d0\u05e9\u05d9\u05ea"), true);

            }
        });

        // edit gallery btn clicked
        editGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // move to user gallery
                moveToMainGallery();

            }
        });

        // save business card btn clicked
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // save new business data
                saveBusinessCard();

            }
        });

        // load image
        Picasso.get()
                .load(User.getCurrentUser().getImage())
                .resize(100, 100)
                .into(circleImageView);

    }

    @Override
    public void loadData() {

        // set business card details
        setBusinessCardData();

    }

    // Move To User Gallery
    private void moveToMainGallery() {

        // get user gallery id
        String url = "galleries/mainGallery";

        // The response body is expected to be only the gallery id as plain text. Integer.parseInt
        // throws on anything else, and that exception leaves onSuccess.
        new HttpRequest.Builder(context, attachedToContext, url, true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    @Override
                    public void onPreRequest() {}

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {

                        Log.d("TAG", "mainGallery onSuccess data: " + data);

                        // move to gallery fragment -> with id
                        int id = Integer.parseInt(data);
                        // changeFragment is called straight from onSuccess, with no handler.post.
                        // saveBusinessCard, by contrast, posts its closeFragment through the
                        // handler.
                        changeFragment(GalleryFragment.getInstance("\u05d2\u05dc\u05e8\u05d9\u05d9\u05ea \u05db\u05e8\u05d8\u05d9\u05e1 \u05d1\u05d9\u05e7\u05d5\u05e8", id), true);


                    }

                    @Override
                    public void onFailure(int code, String data) {

                        Log.d("TAG", "failure: " + code);
                        Log.d("TAG", data);

                    }

                    @Override
                    public void onError(String message) {

                        Log.d("TAG", "error");
                        Log.d("TAG", message);

                    }

                    @Override
                    public void onPostRequest() {}
                });

    }

    // Set Business Card Data
    private void setBusinessCardData() {

        // get user
        User user = User.getCurrentUser();

        // set business card details
        stageNameEdit.setText(user.getStageName().equals("null") ? "" : user.getStageName());
        // Fields the server left empty arrive as the literal string "null". They are shown as
        // blank so the user doesn't save the word "null" back. Each getter must return non-null
        // here, or equals throws.
        facebookEdit.setText(user.getFacebook().equals("null") ? "" : user.getFacebook());
        websiteEdit.setText(user.getWebsite().equals("null") ? "" : user.getWebsite());
        infoEdit.setText(user.getInfo().equals("null") ? "" : user.getInfo());

        // set show phone
        showPhoneCheckBox.setChecked(user.isDisplayPhone());

        // set show email
        showEmailCheckBox.setChecked(user.isDisplayEmail());

        // set work on shabat
        workOnSaturdayCheckBox.setChecked(user.isWorkOnSaturday());

    }


    // Save Business Card
    private void saveBusinessCard() {

        // get data from inputs
        final String stageName = stageNameEdit.getText().toString().trim();
        // Values are trimmed before sending, so whitespace-only input is saved as an empty string.
        final String facebook = facebookEdit.getText().toString().trim();
        final String website = websiteEdit.getText().toString().trim();
        final String info = infoEdit.getText().toString().trim();

        // url to save business data
        String url = "profile/settings";

        // save business card data
        new HttpRequest.Builder(context, attachedToContext, url, true, HttpMethod.POST)
                .addToken()
                .addParams("stageName", stageName)
                .addParams("facebook", facebook)
                .addParams("website", website)
                .addParams("info", info)
                .addParams("displayPhone", showPhoneCheckBox.isChecked())
                .addParams("displayEmail", showEmailCheckBox.isChecked())
                .addParams("workOnShabat", workOnSaturdayCheckBox.isChecked())
                .start(new OnHttpRequestListener<String>() {

                    // The progress bar is shown on request start and hidden in onPostRequest,
                    // whatever the outcome.
                    @Override
                    public void onPreRequest() {

                        // show progress bar
                        progressBar.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {

                        // The response is parsed as the full updated user. A non-object body
                        // throws before the current user, the "profile_update" broadcast or the
                        // close happen.
                        Log.d("TAG", "saveBusinessCard onSuccess: " + data);

                        // update current user when new information saved
                        User.updateCurrentUser(User.convertJsonToUser(new JSONObject(data)));

                        // send broadcast to update user profile
                        context.sendBroadcast(new Intent("profile_update"));

                        // close fragment after updating profile - run on ui
                        handler.post(new Runnable() {
                            // closeFragment touches the fragment stack, so it is posted to the
                            // handler instead of being run on the callback's thread.
                            @Override
                            public void run() {
                                closeFragment();
                            }
                        });

                    }

                    @Override
                    public void onFailure(int code, String data) {

                        Log.d("TAG", "saveBusinessCard onFailure: " + data + " responseCode: " + code);

                    }

                    @Override
                    public void onError(String message) {

                        Log.d("TAG", "saveBusinessCard onError: " + message);

                    }

                    @Override
                    public void onPostRequest() {

                        // hide progress bar
                        progressBar.setVisibility(View.GONE);

                    }
                });

    }
}
