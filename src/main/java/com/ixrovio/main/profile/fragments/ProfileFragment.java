/*
 * Shows the signed-in user's profile text fields and a list of their galleries, and lets the user
 * open editors or create a new gallery. Each call to loadData builds a new gallery list and
 * adapter, fills the text fields from User.getCurrentUser() and fetches the galleries from the
 * server. A broadcast with the UPDATE_PROFILE action reruns loadData for as long as the fragment
 * exists, between onCreate and onDestroy. A new gallery is posted to the server, appended to the
 * list on the handler's thread, and then opened in its own fragment.
 */
package com.ixrovio.main.profile.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.profile.adapters.GalleriesAdapter;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends MainFragment {
    private TextView facebookText,phoneText, emailText,stageNameText, websiteText, infoText, addGalleryBtn;
    private Button editBusinessCardBtn;
    private ImageView editPersonalData;

    private RecyclerView galleriesRecycler;
    private GalleriesAdapter galleriesAdapter;
    private ArrayList<Gallery> galleries;

    /**
     * Intent action that the receiver below listens for; broadcasting it makes the fragment refill
     * the profile fields and fetch the galleries again.
     */
    public static final String UPDATE_PROFILE = "profile_update";

    /*
        Get Instance method that receives all of the parameters as parameters,
        and set them to the fragment.
    */
    public static BaseFragment getInstance(boolean isMainFragment,String title){
        ProfileFragment fragment = new ProfileFragment();
        //Sets isMain,title
        fragment.setMain(isMainFragment);
        fragment.setTitle(title);
        //Returns the fragment
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.setNavMenuItemId(R.id.nav_profile);
        return inflater.inflate(R.layout.fragment_profile, container, false);

    }

    /**
     * Reacts to an UPDATE_PROFILE broadcast by running the full loadData sequence, so the adapter
     * is rebuilt rather than just refreshed.
     */
    private BroadcastReceiver updateProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TAG", "updateProfileReceiver");
            loadData();
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TAG", "ProfileFragment onCreate");

        // Registered in onCreate rather than with the view, so updates are received for the
        // fragment's whole life; it must stay paired with the unregister call in onDestroy.
        context.registerReceiver(this.updateProfileReceiver, new IntentFilter(UPDATE_PROFILE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TAG", "ProfileFragment onDestroy");
        // Without this call the context would keep the receiver registered after the fragment is
        // destroyed, and later broadcasts would run loadData on a dead fragment.
        context.unregisterReceiver(this.updateProfileReceiver);
    }

    @Override
    public void findViews(View view) {
        editBusinessCardBtn = (Button) view.findViewById(R.id.fragment_profile_edit_business_card_btn);
        phoneText = (TextView) view.findViewById(R.id.fragment_profile_phone_text);
        emailText = (TextView) view.findViewById(R.id.fragment_profile_email_text);
        stageNameText = (TextView) view.findViewById(R.id.fragment_profile_stage_name_text);
        facebookText = (TextView) view.findViewById(R.id.fragment_profile_facebook_text);
        websiteText = (TextView) view.findViewById(R.id.fragment_profile_website_text);
        infoText = (TextView) view.findViewById(R.id.fragment_profile_info_text);
        editPersonalData = (ImageView) view.findViewById(R.id.fragment_profile_edit_personal_data_btn);
        addGalleryBtn = (TextView) view.findViewById(R.id.fragment_profile_add_gallery_btn);
        galleriesRecycler = (RecyclerView) view.findViewById(R.id.fragment_profile_galleries_recycler);
        editBusinessCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(EditBusinessCardFragment.getInstance(),true);
            }
        });
        editPersonalData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title),
                        PersonalDetailsFragment.FragmentType.PROFILE), true);
            }
        });
        // The add button only opens the name dialog; the request is sent from the dialog's confirm
        // callback.
        addGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddGalleryDialog();
            }
        });
    }

    @Override
    public void loadData() {
        // Each call starts from a new empty list and a new adapter, so on a reload the old
        // galleries disappear until the server's response arrives.
        galleries = new ArrayList<>();
        galleriesRecycler.setLayoutManager(new LinearLayoutManager(context));
        galleriesAdapter = new GalleriesAdapter(context, galleries, this);
        galleriesRecycler.setAdapter(galleriesAdapter);
        setProfileData();
        getGalleries();
    }

    /**
     * Reads the current user each time rather than caching it, so a reload triggered by the
     * broadcast picks up any edited values.
     */
    private void setProfileData() {
        User user = User.getCurrentUser();
        // A value that is the literal text "null" is shown as the not-added-yet string, so an
        // unset phone appears as that placeholder rather than the word "null". The same rule
        // applies to each field below.
        phoneText.setText(!user.getPhone().equals("null") ? user.getPhone() : getString(R.string.data_not_added_yet));
        emailText.setText(!user.getEmail().equals("null") ? user.getEmail() : getString(R.string.data_not_added_yet));
        stageNameText.setText(!user.getStageName().equals("null") ? user.getStageName() : getString(R.string.data_not_added_yet));
        facebookText.setText(!user.getFacebook().equals("null") ? user.getFacebook() : getString(R.string.data_not_added_yet));
        websiteText.setText(!user.getWebsite().equals("null") ? user.getWebsite() : getString(R.string.data_not_added_yet));
        infoText.setText(!user.getInfo().equals("null") ? user.getInfo() : getString(R.string.data_not_added_yet));

        Log.d("TAG", "lineCount: " +infoText.getLineCount());
    }

    private void getGalleries() {
        // Authenticated GET on "galleries" with withMain=true; the response body is expected to be
        // a JSON array of galleries.
        new HttpRequest.Builder(context, attachedToContext, "galleries", true, HttpMethod.GET)
                .addToken()
                .addParams("withMain", true)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(final Handler handler, String response) throws Exception {
                        Log.d("TAG", "getGalleries onSuccess: " +  response);
                        // A body that is not a JSON array throws here, before anything is posted
                        // to the handler, so the list shown stays unchanged.
                        JSONArray galleriesArray = new JSONArray(response);
                        final ArrayList<Gallery> tempGalleries = Gallery.convertJSONToArray(galleriesArray);
                        // The list and the adapter are changed through the handler so the
                        // RecyclerView's data is touched only on the thread that handler posts to.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list passed to the adapter is cleared and refilled in place
                                // rather than replaced, so the adapter keeps working on the same
                                // instance.
                                galleries.clear();
                                galleries.addAll(tempGalleries);
                                galleriesAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String response) {
                        // Failures and errors are only logged; the user sees whatever the list
                        // held before, which is empty right after loadData.
                        Log.d("TAG", "getGalleries onFailure: " + response + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                    }

                    @Override
                    public void onError(String err) {
                        Log.d("TAG", "getGalleries onError: " +  err);
                    }
                });
    }

    private void showAddGalleryDialog() {
        // Asks for a single line of text; nothing happens on dismiss, and only a confirmed name
        // leads to a request.
        DialogManager.getInputDialogInstance(context, getFragmentManager(),
                getString(R.string.add_gallery), getString(R.string.name), getString(R.string.add),
                getString(R.string.cancel), false, InputType.TYPE_CLASS_TEXT, new DialogManager.OnInputConfimrOrCancelListener() {
                    @Override
                    public void onConfirm(String text) {
                        addNewGallery(text);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }

    /**
     * Posts a new gallery, then appends the server's copy to the local list and opens it, so the
     * id used for navigation is the one the server assigned.
     */
    private void addNewGallery(String text) {
      new HttpRequest.Builder(context, attachedToContext, "galleries", true, HttpMethod.POST)
              .addToken()
              .addParams("name", "גלריה " + text)
              .start(new OnHttpRequestListener<String>() {
                  @Override
                  public void onPreRequest() {

                  }

                  @Override
                  public void onSuccess(Handler handler, String response) throws Exception {
                      Log.d("TAG", "addNewGallery, onSuccess: " +  response);
                      // The gallery is built from the response object rather than from the typed
                      // text, so its name and id match what the server stored.
                      final Gallery gallery = Gallery.convertJSONToGallery(new JSONObject(response));
                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                              // The local list is updated before navigating, so the new gallery is
                              // already listed when the user comes back without waiting for a
                              // reload.
                              galleries.add(gallery);
                              galleriesAdapter.notifyDataSetChanged();
                              //Go to the new gallery
                              changeFragment(GalleryFragment.getInstance(gallery.getName(), gallery.getId()), true);
                          }
                      });
                  }

                  @Override
                  public void onFailure(int responseCode, String response) {
                      Log.d("TAG", "addNewGallery onFailure: " + response + " responseCode: " + responseCode);
                  }

                  @Override
                  public void onPostRequest() {

                  }

                  @Override
                  public void onError(String err) {
                    Log.d("TAG", "addNewGallery onError: " +  err);
                  }
              });
    }

}
