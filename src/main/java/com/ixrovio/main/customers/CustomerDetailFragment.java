/*
 * Shows one customer, fetched from the server by id, and offers actions on it: dial the first
 * phone, add a note, edit, delete, and share the business card or chosen galleries as a link.
 * Every request goes through HttpRequest.Builder with the user's token, and its results come back
 * on listener callbacks. View work in onSuccess is posted through the handler the request passes
 * in, while getCustomerData fills the views from onPostRequest. The customer field is assigned
 * only in getCustomerData, so the actions that need it check it for null first. Deleting a
 * customer or saving a note broadcasts "update_list". While the fragment is started, any
 * UPDATE_CUSTOMER broadcast triggers a refetch.
 */
package com.ixrovio.main.customers;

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
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.NotesAdapter;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Customer;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailFragment extends BaseFragment {

    /**
     * This is the action the receiver below listens for. Sending a broadcast with it while this
     * fragment is started makes the screen reload its customer.
     */
    public static final String UPDATE_CUSTOMER = "update_customer";

    private TextView emailText, phoneText, addressText;
    private Button addNoteBtn, callBtn, sendInfoBtn, deleteBtn;
    private RecyclerView notesRecycler;
    private ImageView editBtn;

    /**
     * Stays null until the first fetch parses. Each later fetch overwrites it, with null if
     * parsing fails.
     */
    private Customer customer;
    private NotesAdapter notesAdapter;

    /**
     * Used in every request URL and as the share parameter. onCreate reads it back from the
     * arguments bundle.
     */
    private int customerId;

    /**
     * Refetches the customer and then forwards an "update_list" broadcast, so one UPDATE_CUSTOMER
     * refreshes both this screen and anything listening for the list action.
     */
    private BroadcastReceiver updateCustomerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getCustomerData();
            context.sendBroadcast(new Intent("update_list"));
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered in onStart and removed in onStop, which keeps the pair
        // balanced. Updates are only handled while the fragment is started.
        context.registerReceiver(updateCustomerReceiver, new IntentFilter(UPDATE_CUSTOMER));
    }

    @Override
    public void onStop() {
        super.onStop();

        context.unregisterReceiver(updateCustomerReceiver);
    }

    /**
     * The id is also kept in the arguments bundle, so a fragment the system recreates reads it
     * back in onCreate.
     */
    public static BaseFragment getInstance(int customerId) {
        CustomerDetailFragment fragment = new CustomerDetailFragment();
        fragment.setCustomerId(customerId);
        Bundle args = new Bundle();
        args.putInt("customerId", customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // getInstance.
        customerId = getArguments().getInt("customerId");
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_details, container, false);
    }

    @Override
    public void findViews(View view) {
        emailText = view.findViewById(R.id.fragment_customer_details_email_text);
        phoneText = view.findViewById(R.id.fragment_customer_details_phone_text);
        addressText = view.findViewById(R.id.fragment_customer_details_address_text);
        addNoteBtn = view.findViewById(R.id.fragment_customer_details_add_note_btn);
        notesRecycler = view.findViewById(R.id.fragment_customer_details_notes_recycler);
        callBtn = view.findViewById(R.id.fragment_customer_details_call_btn);
        sendInfoBtn = view.findViewById(R.id.fragment_customer_details_send_info_btn);
        editBtn = view.findViewById(R.id.fragment_customer_details_edit_btn);
        deleteBtn = view.findViewById(R.id.fragment_customer_detail_delete_btn);

        addNoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewNoteDialog();
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialing needs a loaded customer with a first phone; otherwise the tap does
                // nothing. The dialer opens with the number filled in and is not dialed
                // automatically.
                if (customer != null && customer.getPhone1() != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customer.getPhone1()));
                    startActivity(intent);
                }
            }
        });

        sendInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current user, the tap does nothing. A user whose settings are unfinished
                // gets a dialog pointing to the business card editor instead of the share flow.
                User user = User.getCurrentUser();
                if (user != null) {
                    if (user.isFinishedSettings()) {
                        openSendInfoDialog();
                    } else {
                        showFinishSettingsDialog();
                    }
                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first fetch completes there is no customer to edit; the form would
                // open empty and save a new one.
                if (customer == null)
                    return;
                // The loaded customer object is handed to the form together with the edit title,
                // so the form starts from the current values.
                changeFragment(NewCustomerFragment.getInstance(getString(R.string.edit_customer), customer), true);
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeleteDialog();
            }
        });

    }

    @Override
    public void loadData() {
        // The send-info button is shown only when at least one of the user's modules maps to
        // SEND_INFO. With no user, it stays hidden. The loop does not stop at the first match,
        // which changes nothing in the result.
        User user = User.getCurrentUser();
        boolean showSendInfoBtn = false;
        if (user != null) {
            for (int i = 0; i < user.getModules().size(); i++) {
                if (com.ixrovio.util.models.Module.getModule(user.getModules().get(i).getId())
                        == com.ixrovio.util.models.Module.ModuleType.SEND_INFO) {
                    showSendInfoBtn = true;
                }
            }
        }
        sendInfoBtn.setVisibility(showSendInfoBtn ? View.VISIBLE : View.GONE);
        // The rest of the screen is filled once this fetch returns.
        getCustomerData();
    }

    private void showFinishSettingsDialog() {
        DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.business_card_is_not_completed),
                getString(R.string.to_be_able_to_send_data_please_fill_commercial_details), getString(R.string.edit_business_card),
                getString(R.string.close), false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        // On confirm, the business card editor opens; the cancel branch only
                        // closes the dialog.
                        changeFragment(EditBusinessCardFragment.getInstance(), true);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void openSendInfoDialog() {
        // Fetches the user's galleries and then offers them in a multi-pick dialog, with the
        // business card entry placed first.
        new HttpRequest.Builder(context, attachedToContext, "galleries", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws JSONException {
                        Log.d("TAG", "showGalleriesDialog onSuccess: " + data);
                        final ArrayList<Gallery> temp = Gallery.convertJSONToArray(new JSONArray(data));
                        // id 0 stands for the business card itself
                        temp.add(0, new Gallery(0, getString(R.string.business_card), false, new ArrayList<>()));
                        // The dialog is shown through the handler passed to onSuccess, not
                        // directly inside this callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showGalleriesDialogList(temp);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        // A failed or erroring gallery fetch is only logged, and no dialog
                        // appears.
                        Log.d("TAG", "showGalleriesDialog onFailure: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "showGalleriesDialog onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {

                    }
                });
    }

    private void showGalleriesDialogList(final ArrayList<Gallery> galleries) {
        // The names array is index-parallel to galleries, but the dialog returns the picked texts,
        // not their indexes.
        String[] names = new String[galleries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = galleries.get(i).getName();
        }
        DialogManager.getMultiplePickListDialogInstance(context, getString(R.string.which_info_to_send),
                getString(R.string.confirm), getString(R.string.cancel), names, false, new DialogManager.OnMultiplePickMadeListener() {
                    @Override
                    public void onSuccess(String[] texts) {
                        ArrayList<Integer> chosenIds = new ArrayList<>();
                        boolean displayCard = false;
                        // Each picked text is matched back to the first gallery with an equal
                        // name, so two galleries sharing a name both resolve to the first one's
                        // id. Id 0 sets displayCard instead of being added to the id list.
                        for (int i = 0; i < texts.length; i++) {
                            String text = texts[i];
                            for (int j = 0; j < galleries.size(); j++) {
                                if (galleries.get(j).getName().equals(text)) {
                                    int id = galleries.get(j).getId();
                                    if (id == 0) {
                                        displayCard = true;
                                    } else {
                                        chosenIds.add(id);
                                    }
                                    Log.d("TAG", "chosenId: " + galleries.get(j).getId());
                                    break;
                                }
                            }
                        }
                        // Ids are joined with commas and no trailing comma. Picking the card plus
                        // galleries 7 and 12 gives displayCard true and "7,12"; picking only the
                        // card gives true and an empty string.
                        StringBuilder galleriesStringBuilder = new StringBuilder();
                        for (int i = 0; i < chosenIds.size(); i++) {
                            galleriesStringBuilder.append(chosenIds.get(i));
                            if (i < chosenIds.size() - 1) {
                                galleriesStringBuilder.append(",");
                            }
                        }

                        String galleriesString = galleriesStringBuilder.toString();
                        Log.d("TAG", "galleriesString: " + galleriesString + " displayCard: " + displayCard);
                        shareBusinessCardOrGallery(displayCard, galleriesString);
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * One listener handles every share request. The reply's "response" field holds the link, and
     * it defaults to an empty string when the field is missing.
     */
    OnHttpRequestListener<String> shareBusinessCardOrGalleryListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {

        }

        @Override
        public void onSuccess(Handler handler, String data) throws JSONException {
            Log.d("TAG", "shareBusinessCardOrGallery onSuccess: " + data);
            JSONObject object = new JSONObject(data);
            final String link = object.optString("response", "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty or missing link opens no share sheet. Otherwise the link is sent as
                    // plain text through the system chooser with an empty subject.
                    if (!link.isEmpty()) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        startActivity(Intent.createChooser(sendIntent, "Share"));
                    }
                }
            });
        }

        @Override
        public void onFailure(int responseCode, String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onFailure: " + data + " responseCode: " + responseCode);
        }

        @Override
        public void onError(String error) {
            Log.d("TAG", "shareBusinessCardOrGallery onError: " + error);
        }

        @Override
        public void onPostRequest() {

        }
    };

    /**
     * Sends the customer id, the card flag and the comma-joined gallery ids as parameters; the
     * shared listener above handles the reply.
     */
    private void shareBusinessCardOrGallery(boolean displayCard, String galleriesString) {
        new HttpRequest.Builder(context, attachedToContext, "profile/share", true, HttpMethod.GET)
                .addToken()
                .addParams("customerId", customerId)
                .addParams("displayCard", displayCard)
                .addParams("galleries", galleriesString)
                .start(shareBusinessCardOrGalleryListener);
    }

    /**
     * Nothing is deleted until the user confirms; cancel only closes the dialog.
     */
    private void openDeleteDialog() {
        DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.delete_customer),
                getString(R.string.are_you_sure_you_want_to_delete_customer), getString(R.string.yes), getString(R.string.no),
                false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        deleteCustomer();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void deleteCustomer() {
        new HttpRequest.Builder(context, attachedToContext, "customers/" + customerId + "/delete", true, HttpMethod.POST)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws JSONException {
                        Log.d("TAG", "deleteCustomer onSuccess: " + data);

                        // The screen is closed first and then "update_list" is broadcast. A failed
                        // delete is only logged and leaves the screen open.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeFragment();
                                context.sendBroadcast(new Intent("update_list"));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "deleteCustomer onFailure: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "deleteCustomer onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {

                    }
                });
    }

    private void getCustomerData() {
        // Also used for refetches after an update broadcast or a saved note, and each call
        // replaces the customer field with the latest response.
        new HttpRequest.Builder(context, attachedToContext, "customers/" + customerId, true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws JSONException {
                        // When convertJSONToCustomer returns null, the fixed message is passed to
                        // onError, which shows it as a short toast.
                        JSONObject object = new JSONObject(data);
                        customer = Customer.convertJSONToCustomer(object);
                        if (customer == null) {
                            onError("נתקלנו בבעיה, אנא נסה שנית במועד מאוחר יותר");
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getCustomerData onFailure error: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostRequest() {
                        // Views are filled only when a customer was parsed, so a response that
                        // fails to parse leaves whatever was shown before.
                        if (customer != null) {
                            setCustomerData();
                        }
                    }
                });
    }

    private void setCustomerData() {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title reads "name (type)".
        toolbar.setTitle(customer.getName() + " (" + customer.getType() + ")");
        phoneText.setText(customer.getPhone1());
        emailText.setText(customer.getEmail());
        String address1 = customer.getCity();
        String address2 = customer.getAddress();

        // City and street are joined with ", ", skipping any part that is null, empty or the
        // literal text "null". City "A" and address "B" give "A, B"; only address "B" gives "B";
        // neither gives an empty line.
        String tempAddress = "";
        if (address1 != null && !address1.isEmpty() && !address1.equals("null")) {
            tempAddress += address1;
        }

        if (address2 != null && !address2.isEmpty() && !address2.equals("null")) {
            if (!tempAddress.isEmpty()) {
                tempAddress += ", ";
            }
            tempAddress += address2;
        }

        addressText.setText(tempAddress);

        // Reverse layout places item 0 at the bottom. The adapter is rebuilt on every fetch, so it
        // always shows the notes from the latest response.
        notesRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
        notesAdapter = new NotesAdapter(context, customer.getNotes(), customerId, true, this);
        notesRecycler.setAdapter(notesAdapter);
    }

    private void openNewNoteDialog() {
        // Confirmed text goes straight to saveNote without any check here; dismissing the dialog
        // does nothing.
        DialogManager.getInputDialogInstance(context, getFragmentManager(), getString(R.string.add_customer_note),
                getString(R.string.note), getString(R.string.save), getString(R.string.cancel), false, InputType.TYPE_CLASS_TEXT, new DialogManager.OnInputConfimrOrCancelListener() {
                    @Override
                    public void onConfirm(String input) {
                        saveNote(input);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }

    private void saveNote(String input) {
        // Uses the screen's customer id, so a note can be saved before the first fetch has set
        // customer.
        new HttpRequest.Builder(context, attachedToContext, "customers/" + customerId + "/note", true, HttpMethod.POST)
                .addParams("content", input)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        // The reply body is only logged; the reload below is what brings the new
                        // note onto the screen.
                        Log.d("TAG", "saveNote onSuccess data: " + data);
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "saveNote onFailure error: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onPostRequest() {
                        // The notes are reloaded from the server rather than added locally, and
                        // then "update_list" is broadcast.
                        getCustomerData();
                        context.sendBroadcast(new Intent("update_list"));
                    }
                });
    }

    /**
     * getInstance calls this before it sets the arguments, and onCreate later overwrites the field
     * from the bundle with the same value.
     */
    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
