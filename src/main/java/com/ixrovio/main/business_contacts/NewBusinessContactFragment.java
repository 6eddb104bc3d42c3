/*
 * Form that creates a business contact, or edits one when a BusinessContact was set through
 * getInstance, and posts it to bizRelations. loadData fills the fields and the tag list from an
 * edited contact, then binds the tags adapter to that same list, which the add-tag dialog appends
 * to. Saving checks the fields, joins the tag names into one string and sends a POST. The success
 * and post-request callbacks share the created flag to decide whether to close and which refresh
 * broadcasts or pick callback to issue. The phone picker fills the name and phone from a chosen
 * device contact, either at once or after a READ_CONTACTS_PERMISSION_GRANTED broadcast.
 */
package com.ixrovio.main.business_contacts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.business_contacts.adapters.TagsAdapter;
import com.ixrovio.util.Consts;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.BusinessContact;
import com.ixrovio.util.models.Tag;
import com.ixrovio.util.permissions.PermissionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewBusinessContactFragment extends BaseFragment {

    /**
     * Broadcast action that opens the phone picker; it is received only between onStart and
     * onStop.
     */
    public static final String READ_CONTACTS_PERMISSION_GRANTED = "read_contacts_permission_granted";

    /**
     * Non-null means edit mode: the fields are prefilled and the POST goes to the contact's id
     * path.
     */
    private BusinessContact businessContact;

    private EditText nameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText infoEdit;
    private ImageView contactsBtn;
    private RelativeLayout saveBtn;
    private Button addTagBtn;

    private RecyclerView tagsRecycler;
    private ProgressBar progressBar;

    private ArrayList<Tag> tags;

    private TagsAdapter tagsAdapter;

    /**
     * Set in onSuccess and read in onPostRequest to tell a completed save from one that failed;
     * nothing resets it.
     */
    private boolean created = false;
    /**
     * Filled only when creating; in edit mode the response is not parsed.
     */
    private BusinessContact createdBusinessContact;
    /**
     * Consulted only for a new contact; when true, the created contact goes to listener instead of
     * an UPDATE_LIST broadcast.
     */
    private boolean fromPickBusinessContact;

    private BusinessContactsFragment.OnBusinessContactPickEndListener listener;


    private BroadcastReceiver readContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openContactsIntent();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so a grant broadcast opens the picker only while this fragment is
        // started.
        context.registerReceiver(readContactsReceiver,
                new IntentFilter(READ_CONTACTS_PERMISSION_GRANTED));
    }

    @Override
    public void onStop() {
        super.onStop();
        context.unregisterReceiver(readContactsReceiver);
    }

    public static BaseFragment getInstance(String title,
                                           boolean fromPickBusinessContact,
                                           BusinessContactsFragment.OnBusinessContactPickEndListener listener) {
        // Create factory: businessContact stays null. These values live only in fields, not in the
        // arguments, so they are not restored if the system recreates the fragment.
        NewBusinessContactFragment fragment = new NewBusinessContactFragment();
        fragment.setTitle(title);
        fragment.setFromPickBusinessContact(fromPickBusinessContact);
        fragment.setListener(listener);

        return fragment;
    }

    /**
     * Edit factory when businessContact is non-null; passing null gives a plain create form with
     * pick mode off, as BusinessContactsFragment does in DISPLAY mode.
     */
    public static BaseFragment getInstance(String title, BusinessContact businessContact) {
        NewBusinessContactFragment fragment = new NewBusinessContactFragment();
        fragment.setBusinessContact(businessContact);
        fragment.setTitle(title);

        return fragment;
    }

    public void setBusinessContact(BusinessContact businessContact) {
        this.businessContact = businessContact;
    }

    public void setFromPickBusinessContact(boolean fromPickBusinessContact) {
        this.fromPickBusinessContact = fromPickBusinessContact;
    }

    public void setListener(BusinessContactsFragment.OnBusinessContactPickEndListener listener) {
        this.listener = listener;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_new_business_contact, container, false);
    }

    @Override
    public void findViews(View v) {
        nameEdit = (EditText) v.findViewById(R.id.fragment_new_business_contact_name_edit);
        emailEdit = (EditText) v.findViewById(R.id.fragment_new_business_contact_email_edit);
        phoneEdit = (EditText) v.findViewById(R.id.fragment_new_business_contact_phone_edit);
        infoEdit = (EditText) v.findViewById(R.id.fragment_new_business_contact_info_edit);

        contactsBtn = (ImageView) v.findViewById(R.id.fragment_new_business_contact_contacts_image);

        saveBtn = (RelativeLayout) v.findViewById(R.id.fragment_new_business_contact_save_btn);

        addTagBtn = (Button) v.findViewById(R.id.fragment_new_business_contact_add_tag_btn);

        tagsRecycler = (RecyclerView) v.findViewById(R.id.fragment_new_business_contact_tags_recycler);

        progressBar = (ProgressBar) v.findViewById(R.id.fragment_new_business_contact_progress_bar);


        contactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if permission is not needed to ask for, then open contacts intent
                if(!PermissionManager.needToGetPermission((Activity)context,
                        9,
                        Manifest.permission.READ_CONTACTS)) {
                    // When a request is needed, nothing opens here; the picker opens later only if
                    // a READ_CONTACTS_PERMISSION_GRANTED broadcast arrives while the fragment is
                    // started.
                    openContactsIntent();

                }
            }
        });

        addTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openNewTagDialog();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBusinessContact();
            }
        });
    }

    /**
     * Filtering by the phone content type lets the user pick a single phone entry. The request code
     * must match the case in onActivityResult.
     */
    private void openContactsIntent() {
        // Intent to get the contacts
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, Consts.BUSINESS_CONTACT_REQUEST_CODE);
    }

    @Override
    public void loadData() {
        // A fresh list on each load; an edited contact's tags are copied in before the adapter is
        // created, and the adapter then shares this list with addTag.
        tags = new ArrayList<>();
        if(businessContact != null) {
            setBusinessContactData();
        }


        tagsRecycler.setLayoutManager(new LinearLayoutManager(context));
        tagsAdapter = new TagsAdapter(context, tags, this);
        tagsRecycler.setAdapter(tagsAdapter);
    }

    private void setBusinessContactData() {

        nameEdit.setText(businessContact.getName());
        emailEdit.setText(businessContact.getEmail());
        phoneEdit.setText(businessContact.getPhone());
        infoEdit.setText(businessContact.getDesc());

        tags.clear();
        // Copies the tags into the form's own list, so tags added in the form change only this
        // list.
        tags.addAll(businessContact.getTags());
    }

    private void openNewTagDialog() {
        DialogManager.getInputDialogInstance(context, getFragmentManager(),
                getString(R.string.add_tag), getString(R.string.tag),
                getString(R.string.save), getString(R.string.cancel),
                false, InputType.TYPE_CLASS_TEXT,
                new DialogManager.OnInputConfimrOrCancelListener() {
            @Override
            public void onConfirm(String input) {


                addTag(input);
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    private void addTag(String tagName) {
        // The id 0 is never sent, because saving posts only the tag names.
        tags.add(new Tag(0, tagName));
        tagsAdapter.notifyDataSetChanged();
    }

    private void saveBusinessContact() {

        // Checks stop at the first failing field, in this order: email format (only when an email
        // is given), then name present, phone present and phone length. An empty email passes.
        String name = nameEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        final String phone = phoneEdit.getText().toString().trim();
        final String desc = infoEdit.getText().toString().trim();

        if(!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEdit.setError(getString(R.string.email_is_invalid));
            return;

        } else if(name.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;

        } else if(phone.isEmpty()) {
            phoneEdit.setError(getString(R.string.cant_leave_that_empty));
            return;

        } else if(phone.length() < 10) {
            // Reached when the phone has fewer than 10 characters of any kind; "555-1234" (8)
            // fails, while "555-123-456" (11) passes because separators count.
            phoneEdit.setError(getString(R.string.invalid_phone));
            return;

        }

        // Joins the tag names with ", ": tags A, B and C give "A, B, C", and no tags give an empty
        // string.
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<tags.size();i++) {

            builder.append(tags.get(i).getName());

            if(i < tags.size() - 1) {
                builder.append(", ");
            }
        }

        // Create posts to bizRelations, and edit appends the id, so id 42 gives bizRelations/42.
        String path = "bizRelations" + ((businessContact == null) ? "" : "/" + businessContact.getId());
        new HttpRequest.Builder(context, attachedToContext, path,
                true, HttpMethod.POST)
                .addToken()
                .addParams("name", name)
                .addParams("email", email)
                .addParams("phone", phone)
                .addParams("desc", desc)
                .addParams("tags", builder)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        // Shown for the request and hidden again in onPostRequest, whatever the
                        // outcome.
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {
                        Log.d("TAG", "saveBusinessContact onSuccess: " + response);

                        // Marks the save as done so that onPostRequest closes the form.
                        created = true;

                        if(businessContact == null) {
                            // Create mode only: the body is parsed as one JSON object into the
                            // contact later passed to the pick listener.
                            JSONObject object = new JSONObject(response);

                            createdBusinessContact =
                                    BusinessContact.convertJSONToBusinessContact(object);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String backendError) {
                        // Failures and errors only log and leave created false, so the form stays
                        // open with the user's input.
                        Log.d("TAG", "saveBusinessContact onFailure: " + backendError
                        + " responseCode:" + responseCode);
                    }

                    @Override
                    public void onPostRequest() {

                        progressBar.setVisibility(View.GONE);

                        // Closes only on success. After an edit, both the contact view
                        // ("update_contact") and the list are told to refresh. A new contact
                        // picked during a pick flow goes to the listener instead of a list
                        // refresh, and the picker list is closed too, as the customer picker is.
                        if(created) {
                            closeFragment();

                            if(businessContact != null) {
                                context.sendBroadcast(new Intent("update_contact"));
                                context.sendBroadcast(new Intent(BusinessContactsFragment.UPDATE_LIST));

                            } else if(fromPickBusinessContact) {

                                closeFragment();
                                // Requires a non-null listener whenever fromPickBusinessContact is
                                // true.
                                listener.onSuccess(createdBusinessContact);
                            } else {
                                context.sendBroadcast(new Intent(BusinessContactsFragment.UPDATE_LIST));

                            }
                        }

                    }

                    @Override
                    public void onError(String message) {
                        Log.d("TAG", "saveBusinessContact onError: " + message);
                    }
                });

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result with this fragment's request code is handled; any other result
        // falls through to the super call.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case Consts.BUSINESS_CONTACT_REQUEST_CODE:

                    Log.d("TAG", "data: " + data.toString());

                    Uri contactData = data.getData();
                    // Requires the host to be MainActivity; the query uses the URI the picker
                    // returned, and only its first row is read.
                    Cursor c =  ((MainActivity)context).managedQuery(contactData, null, null, null, null);
                    ((MainActivity)context).startManagingCursor(c);

                    if (c.moveToFirst())
                    {
                        // The picker was opened on phone rows, so the row is read with the phone
                        // display-name and number columns.
                        String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        nameEdit.setText(name);


                        int phoneColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        // The number is copied only when its column exists; the name is set either
                        // way.
                        if(phoneColumn != -1) {
                            String phoneNumber = c.getString(phoneColumn);
                            // The phone field gets the value returned by
                            // GlobalMethods.getDigitsFromString, and the 10-character check still
                            // applies when saving.
                            phoneEdit.setText(GlobalMethods.getDigitsFromString(phoneNumber));

                        }
                    }
                    break;
            }

        }

        Log.d("TAG", "onActivityResult NewBusinessontactFragment");
        // Called for every result, whether it was handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
