/*
 * Shows one business contact that it loads from the server by id, and lets the user call it, add a
 * note, share galleries or the business card with it, edit it or delete it. loadData decides
 * whether the send-info button shows and then starts getBusinessContact. That request stores the
 * parsed contact in the businessContact field, and its onPostRequest fills the views through
 * setBusinessContactData. addNote replaces the same field with the server's reply and redraws, and
 * a broadcast with the UPDATE_CONTACT action, received between onStart and onStop, starts a fresh
 * fetch. Sharing runs as a chain: fetch galleries, show a pick dialog, map the picks back to ids,
 * request a share link, then open a share chooser.
 */
package com.ixrovio.main.business_contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.NotesAdapter;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.BusinessContact;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessContactDetailFragment extends BaseFragment {

    /**
     * Any broadcast with this action that arrives while the fragment is started makes it reload
     * the contact from the server.
     */
    public static final String UPDATE_CONTACT = "update_contact";

    /**
     * Stays null until the first successful fetch. The call and edit buttons and both
     * onPostRequest callbacks check it before use, and a failed request leaves the previous value
     * in place.
     */
    private BusinessContact businessContact;

    private TextView emailText, phoneText, tagsText, additionalInfo;

    /**
     * Used to build every request path and parameter, so the note, delete and share actions work
     * even before the contact itself has loaded.
     */
    private int businessContactId;

    private Button callBtn, addNoteBtn, sendInfoBtn, deleteBtn;
    private ImageView editBtn;

    private RecyclerView notesRecycler;

    private NotesAdapter notesAdapter;

    /**
     * Re-fetches rather than reading the intent's extras, so the sender only needs to send the
     * action.
     */
    private BroadcastReceiver updateContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getBusinessContact();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the two calls paired; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        context.registerReceiver(updateContactReceiver, new IntentFilter(UPDATE_CONTACT));
    }

    @Override
    public void onStop() {
        super.onStop();
        context.unregisterReceiver(updateContactReceiver);
    }

    /**
     * The id is also kept in the arguments bundle, so a fragment the system recreates reads it
     * back in onCreate.
     */
    public static BaseFragment getInstance(int businessContactId) {
        BusinessContactDetailFragment businessContactDetailFragment = new BusinessContactDetailFragment();
        businessContactDetailFragment.setBusinessContactId(businessContactId);
        Bundle args = new Bundle();
        args.putInt("businessContactId", businessContactId);
        businessContactDetailFragment.setArguments(args);
        return businessContactDetailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 when the key is absent; the value read here overrides anything set
        // through setBusinessContactId before onCreate.
        businessContactId = getArguments().getInt("businessContactId");
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_business_contact_detail,container,false);
    }

    @Override
    public void findViews(View view) {
        callBtn = (Button) view.findViewById(R.id.fragment_business_contact_detail_call_btn);
        addNoteBtn = (Button) view.findViewById(R.id.fragment_business_contact_detail_add_note_btn);
        sendInfoBtn = (Button) view.findViewById(R.id.fragment_business_contact_detail_send_info_btn);
        notesRecycler = (RecyclerView) view.findViewById(R.id.fragment_business_contact_detail_notes_recycler);

        emailText = (TextView) view.findViewById(R.id.fragment_business_contact_detail_email_text);
        phoneText = (TextView) view.findViewById(R.id.fragment_business_contact_detail_phone_text);
        tagsText = (TextView) view.findViewById(R.id.fragment_business_contact_detail_tags_text);
        additionalInfo = (TextView) view.findViewById(R.id.fragment_business_contact_detail_additional_info_text);

        editBtn = (ImageView) view.findViewById(R.id.fragment_business_contact_detail_edit_btn);

        deleteBtn = (Button) view.findViewById(R.id.fragment_business_contact_detail_delete_btn);

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the contact has loaded or when it has no phone. ACTION_DIAL
                // only opens the dialer with the number filled in and places no call, so it needs
                // no call permission.
                if (businessContact != null&&businessContact.getPhone() != null) {
                    Intent businessContactIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+businessContact.getPhone()));
                    startActivity(businessContactIntent);
                }
            }
        });
        addNoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until loading has finished there is no contact to edit; the form would save a new one.
                if (businessContact == null)
                    return;
                changeFragment(NewBusinessContactFragment.getInstance(getString(R.string.business_contacts),businessContact),true);
            }
        });

        sendInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current user the button does nothing. A user whose settings are
                // unfinished gets a dialog that leads to EditBusinessCardFragment instead of the
                // gallery list.
                final User user = User.getCurrentUser();
                if (user != null) {
                    if (user.isFinishedSettings()) {
                        openSendInfoDialog();
                    } else {
                        showFinishSettingsDialog();
                    }
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeleteDialog();
            }
        });
    }

    /**
     * Only the confirm button deletes; cancel just closes the dialog.
     */
    private void openDeleteDialog() {
        DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.delete_business_contact), getString(R.string.are_you_sure_delete_business_contact),
                getString(R.string.yes), getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        deleteBusinessContact();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getFragmentManager(),null);
    }

    private void deleteBusinessContact() {
        // Posts to bizRelations/{id}/delete with the auth token. Only success closes the screen
        // and broadcasts "update_list"; failures and errors are only logged, so the screen stays
        // open with no message to the user.
        new HttpRequest.Builder(context, attachedToContext,"bizRelations/"+businessContactId+"/delete",true, HttpMethod.POST)
                .addToken().start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "deleteBusinessContact onSuccess: "+data);
                // Closing the fragment and sending the broadcast are view and context work, so
                // they go through the handler the listener supplies.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeFragment();
                        context.sendBroadcast(new Intent("update_list"));
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String responseData) {
                Log.d("TAG", "deleteBusinessContact onFailure: "+responseData+ " responseCode: "+responseCode);
            }

            @Override
            public void onPostRequest() {

            }

            @Override
            public void onError(String errorMsg) {
                Log.d("TAG", "deleteBusinessContact onError: "+errorMsg);
            }
        });
    }

    private void showFinishSettingsDialog() {
        DialogManager.getConfirmCancelDialogInstance(context,getString(R.string.business_card_is_not_completed),getString(R.string.to_be_able_to_send_data_please_fill_commercial_details),
                getString(R.string.edit_business_card), getString(R.string.close),false,new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        changeFragment(EditBusinessCardFragment.getInstance(),true);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getFragmentManager(),null);
    }

    private void openSendInfoDialog() {
        // Each tap fetches the gallery list anew. If the request fails or errors, no dialog
        // appears and the failure is only logged.
        new HttpRequest.Builder(context,attachedToContext,"galleries",true,HttpMethod.GET)
                .addToken().start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler,String data) throws Exception {
                Log.d("TAG", "showGalleriesDialog onSuccess: "+data);
                // The body must be a JSON array; JSONArray throws JSONException for anything else.
                final ArrayList<Gallery> temp = Gallery.convertJSONToArray(new JSONArray(data));
                // Entry with id 0 stands for the business card itself
                temp.add(0,new Gallery(0,getString(R.string.business_card),false,new ArrayList<>()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGalleriesDialogList(temp);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode,String responseData) {
                Log.d("TAG", "showGalleriesDialog onFailure: "+responseData+ " responseCode: "+responseCode);
            }

            @Override
            public void onPostRequest() {

            }

            @Override
            public void onError(String errorMsg) {
                Log.d("TAG", "showGalleriesDialog onError: "+errorMsg);
            }
        });
    }

    private void showGalleriesDialogList(final ArrayList<Gallery> galleries) {
        // The names array is built in the same order as galleries, so index i of the dialog
        // matches galleries.get(i).
        String[] galleriesArray = new String[galleries.size()];
        for (int i = 0;i < galleriesArray.length;i++) {
            galleriesArray[i] = galleries.get(i).getName();
        }
        DialogManager.getMultiplePickListDialogInstance(context,getString(R.string.which_info_to_send),getString(R.string.confirm),
                getString(R.string.cancel),galleriesArray,false,new DialogManager.OnMultiplePickMadeListener() {
                    @Override
                    public void onSuccess(String[] valueNameArray) {
                        int chosenId;
                        ArrayList<Integer> galleriesIds = new ArrayList<>();
                        boolean showBusinessCard = false;
                        // The dialog returns the chosen names, not their positions, so each name
                        // is matched back by text. The break takes the first gallery with an equal
                        // name, so two galleries sharing a name both resolve to the earlier one's
                        // id. Example: list [card(0), Summer(12), Autumn(15)] with picks Summer
                        // and card gives galleriesIds [12] and showBusinessCard true.
                        for (int i = 0;i < valueNameArray.length;i++) {
                            for (int j = 0;j < galleries.size();j++) {
                                if (galleries.get(j).getName().equals(valueNameArray[i])) {
                                    chosenId = galleries.get(j).getId();
                                    if (chosenId == 0) {
                                        showBusinessCard = true;
                                    } else {
                                        galleriesIds.add(chosenId);
                                    }
                                    Log.d("TAG", "chosenId: "+galleries.get(j).getId());
                                    break;
                                }
                            }
                        }
                        // Joins ids with commas and no trailing separator, so [12, 15] becomes
                        // "12,15" and no ids gives "".
                        StringBuilder galleriesIdsString = new StringBuilder();
                        for (int i = 0;i < galleriesIds.size();i++) {
                            galleriesIdsString.append(galleriesIds.get(i));
                            if (i < galleriesIds.size()-1) {
                                galleriesIdsString.append(",");
                            }
                        }
                        Log.d("TAG", "galleriesString: "+galleriesIdsString.toString()+" displayCard: "+showBusinessCard);
                        // A pick that contains nothing still sends the request, with displayCard
                        // false and an empty galleries value.
                        shareBusinessCardOrGallery(showBusinessCard,galleriesIdsString.toString());
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(),null);
    }

    private void shareBusinessCardOrGallery(boolean displayCard,String galleriesIds) {
        // A GET to profile/share carrying bizRelationId, displayCard and the comma-joined gallery
        // ids; the reply goes to the shared listener below.
        new HttpRequest.Builder(context,attachedToContext,"profile/share",true,HttpMethod.GET)
                .addToken().addParams("bizRelationId",businessContactId).addParams("displayCard",displayCard)
                .addParams("galleries",galleriesIds).start(shareBusinessCardOrGalleryListener);
    }

    /**
     * Kept as a field so each share request reuses one listener; it reads nothing from the request
     * it serves, only the reply body.
     */
    OnHttpRequestListener<String> shareBusinessCardOrGalleryListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {

        }

        @Override
        public void onSuccess(Handler handler, String data) throws Exception {
            Log.d("TAG", "shareBusinessCardOrGallery onSuccess: "+data);
            JSONObject json = new JSONObject(data);
            // optString returns "" when the reply has no "response" key, and the empty check below
            // then skips the chooser without a message. A body that is not a JSON object throws in
            // the constructor above.
            final String link = json.optString("response","");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!link.isEmpty()) {
                        // A plain-text ACTION_SEND with the link as its text, wrapped in a chooser
                        // titled "Share" so the user picks the app.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    }
                }
            });
        }

        @Override
        public void onFailure(int responseCode,String responseData) {
            Log.d("TAG", "shareBusinessCardOrGallery onFailure: "+responseData+ " responseCode: "+responseCode);
        }

        @Override
        public void onPostRequest() {

        }

        @Override
        public void onError(String errorMsg) {
            Log.d("TAG", "shareBusinessCardOrGallery onError: "+errorMsg);
        }
    };

    @Override
    public void loadData() {
        // The send-info button shows only if one of the user's modules maps to
        // ModuleType.SEND_INFO; with no current user it stays hidden.
        User user = User.getCurrentUser();
        boolean hasSendInfo = false;
        if (user != null) {
            for (int i = 0;i < user.getModules().size();i++) {
                if (com.ixrovio.util.models.Module.getModule(user.getModules().get(i).getId()) == com.ixrovio.util.models.Module.ModuleType.SEND_INFO) {
                    hasSendInfo = true;
                }
            }
        }
        sendInfoBtn.setVisibility(hasSendInfo ? View.VISIBLE : View.GONE);
        // The fetch starts after the button visibility is set, so the visibility does not wait on
        // the network.
        getBusinessContact();
    }

    private void showNoteDialog() {
        // Single-line text input; the confirmed text goes to addNote unchanged, including an empty
        // string.
        DialogManager.getInputDialogInstance(context,getFragmentManager(),getString(R.string.add_note),getString(R.string.note),
                getString(R.string.confirm),getString(R.string.cancel),false,InputType.TYPE_CLASS_TEXT,new DialogManager.OnInputConfimrOrCancelListener() {
                    @Override
                    public void onConfirm(String input) {
                        addNote(input);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }

    private void addNote(String note) {
        // Uses businessContactId, so a note can be added before the contact has loaded.
        new HttpRequest.Builder(context,attachedToContext,"bizRelations/"+businessContactId+"/note",true, HttpMethod.POST)
                .addToken().addParams("content",note).start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "addNote onSuccess:"+data);
                // The reply is parsed as a whole contact, notes included, and replaces the stored
                // one, so the redraw below shows the new note without a second fetch.
                businessContact = BusinessContact.convertJSONToBusinessContact(new JSONObject(data));
            }

            @Override
            public void onFailure(int responseCode,String responseData) {
                Log.d("TAG", "addNote onFailure:"+responseData+ " responseCode: "+responseCode);
            }

            @Override
            public void onPostRequest() {
                // The check reads the field, not this reply, so a contact loaded earlier also
                // passes it, and the redraw and "update_list" broadcast then use whatever the
                // field holds.
                if (businessContact != null) {
                    setBusinessContactData();
                    context.sendBroadcast(new Intent("update_list"));
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.d("TAG", "addNote onError:"+errorMsg);
            }
        });
    }

    private void getBusinessContact() {
        new HttpRequest.Builder(context,attachedToContext,"bizRelations/"+businessContactId,true,HttpMethod.GET)
                .addToken().start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler,String data) throws Exception {
                Log.d("TAG", "getBusinessContact data: "+data);
                // Only parses and stores here; all view work waits for onPostRequest.
                businessContact = BusinessContact.convertJSONToBusinessContact(new JSONObject(data));
            }

            @Override
            public void onFailure(int responseCode,String responseData) {
                Log.d("TAG", "getBusinessContact onFailure: "+responseData+ " responseCode: "+responseCode);
            }

            @Override
            public void onPostRequest() {
                // Skips drawing while no contact has ever loaded, since setBusinessContactData
                // dereferences the field throughout.
                if (businessContact != null) {
                    setBusinessContactData();
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.d("TAG", "getBusinessContact onError: "+errorMsg);
            }
        });
    }

    /**
     * Needs a non-null businessContact and an inflated view. Each call installs the toolbar as the
     * support action bar again and rebuilds the notes adapter, so calling it repeatedly after a
     * reload or a new note is fine.
     */
    private void setBusinessContactData() {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The dark overlay is applied to the toolbar's context before it becomes the action bar.
        toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        ((BaseActivity) context).setSupportActionBar(toolbar);
        ((BaseActivity) context).getSupportActionBar().setTitle(businessContact.getName());
        // Phone, email and description are written as the contact holds them; TextView.setText
        // shows a null as empty text.
        phoneText.setText(businessContact.getPhone());
        emailText.setText(businessContact.getEmail());
        // Joins tag names with ", ", so tags Lead and VIP give "Lead, VIP", and no tags give an
        // empty string.
        StringBuilder tagsBuilder = new StringBuilder();
        for (int i = 0;i < businessContact.getTags().size();i++) {
            tagsBuilder.append(businessContact.getTags().get(i).getName());
            if (i < businessContact.getTags().size() - 1) {
                tagsBuilder.append(", ");
            }
        }
        Log.d("TAG", "tags: "+tagsBuilder);
        tagsText.setText(tagsBuilder.toString());
        additionalInfo.setText(businessContact.getDesc());
        // reverseLayout is true, so the list is laid out from the bottom: the notes list's first
        // item sits at the bottom and later items stack above it.
        notesRecycler.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,true));
        // The adapter receives the notes of the contact just drawn, the contact id and this
        // fragment.
        notesAdapter = new NotesAdapter(context,businessContact.getNotes(),businessContactId,false,BusinessContactDetailFragment.this);
        notesRecycler.setAdapter(notesAdapter);
    }

    /**
     * Called by getInstance on the new instance; onCreate then overwrites the value with the one
     * from the arguments bundle.
     */
    public void setBusinessContactId(int businessContactId) {
        this.businessContactId = businessContactId;
    }

}
