/*
 * Form that creates a customer or edits an existing one, with an optional prefill from the phone's
 * contacts. Each factory sets up one use: pick mode with a listener, a prefilled phone, or an
 * existing customer to edit. loadData asks the server for customer types, merges them with three
 * built-in ones, and setSpinner builds the type list with "regular" first and an "add new type"
 * entry last. saveCustomer validates the fields, POSTs them, and on success onPostRequest closes
 * the form and reports the result through the listener or a broadcast. The contacts button either
 * opens the picker at once or waits for the permission-granted broadcast, which
 * readContactsReceiver handles while the fragment is started.
 */
package com.ixrovio.main.customers;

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
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.util.Consts;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Customer;
import com.ixrovio.util.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCustomerFragment extends BaseFragment {

    /**
     * Action of the broadcast that opens the contacts picker; it is only received between onStart
     * and onStop.
     */
    public static final String READ_CONTACTS_PERMISSION_GRANTED = "read_contacts_permission_granted";

    //view
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText cityEdit;
    private EditText addressEdit;
    private EditText typeEdit;
    private Spinner typeSpinner;
    private ProgressBar progressBar;
    private ImageView contactsImage;
    private RelativeLayout saveBtn;
    private View typeEditLayout;

    //data
    private Customer customer;
    /**
     * Set only when a new customer was created, parsed from the save response, and handed to the
     * pick listener.
     */
    private Customer createdCustomer;
    /**
     * A HashSet drops duplicate names, including built-ins the server also returns, but gives no
     * defined order, so the middle of the spinner follows set iteration.
     */
    private Set<String> customerTypes;
    /**
     * Index 0 is "regular" and the last index is the "add new type" entry; saveCustomer relies on
     * both ends. Example: the server returns one type, so the set has 4 names, types has 6
     * entries, and index 5 reveals the text field.
     */
    private ArrayList<String> types;
    private SpinnerAdapter typesAdapter;
    private CustomersFragment.OnCustomerPickEndListener listener;
    /**
     * True only through the pick-mode factory; it decides whether a new customer goes to listener
     * or to an UPDATE_LIST broadcast.
     */
    private boolean fromPickCustomer;
    /**
     * Prefilled into the phone field only when not empty and no customer is being edited.
     */
    private String phone;
    /**
     * Set in the save's onSuccess and read in its onPostRequest, which closes the form only when
     * it is true.
     */
    private boolean saved;

    /**
     * Pick-mode factory; the created customer is passed to listener.onSuccess with createdNew
     * true.
     */
    public static BaseFragment getInstance(String title, boolean isPickCustomer, CustomersFragment.OnCustomerPickEndListener listener) {
        NewCustomerFragment fragment = new NewCustomerFragment();
        fragment.setTitle(title);
        fragment.setFromPickCustomer(isPickCustomer);
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Create-mode factory with an optional phone prefill; the save sends an UPDATE_LIST broadcast
     * with CREATED_NEW.
     */
    public static BaseFragment getInstance(String title, String phone) {
        NewCustomerFragment fragment = new NewCustomerFragment();
        fragment.setTitle(title);
        fragment.setPhone(phone);
        return fragment;
    }

    /**
     * Edit-mode factory; the save goes to "customers/" plus the customer's id and sends an
     * "update_customer" broadcast.
     */
    public static BaseFragment getInstance(String title, Customer customer) {
        NewCustomerFragment fragment = new NewCustomerFragment();
        fragment.setTitle(title);
        fragment.setCustomer(customer);
        return fragment;
    }

    private BroadcastReceiver readContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openContactsIntent();
        }
    };

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_customer, container, false);
    }

    @Override
    public void findViews(View v) {
        nameEdit = (EditText) v.findViewById(R.id.fragment_new_customer_name_edit);
        emailEdit = (EditText) v.findViewById(R.id.fragment_new_customer_email_edit);
        phoneEdit = (EditText) v.findViewById(R.id.fragment_new_customer_phone_edit);
        cityEdit = (EditText) v.findViewById(R.id.fragment_new_customer_city_edit);
        addressEdit = (EditText) v.findViewById(R.id.fragment_new_customer_address_edit);
        typeSpinner = (Spinner) v.findViewById(R.id.fragment_new_customer_type_spinner);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_new_customer_progress_bar);
        contactsImage = (ImageView) v.findViewById(R.id.fragment_new_customer_contacts_image);
        saveBtn = (RelativeLayout) v.findViewById(R.id.fragment_new_customer_save_btn);
        typeEditLayout = v.findViewById(R.id.fragment_new_customer_type_edit_layout);
        typeEdit = (EditText) v.findViewById(R.id.fragment_new_customer_type_edit);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCustomer();
            }
        });

        contactsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker right away only when needToGetPermission returns false;
                // otherwise the READ_CONTACTS_PERMISSION_GRANTED broadcast, handled by
                // readContactsReceiver, opens it.
                if (!PermissionManager.
                        needToGetPermission((Activity) context, 9, Manifest.permission.READ_CONTACTS)) {
                    openContactsIntent();
                }
            }
        });
    }

    private void openContactsIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limiting the pick to phone entries makes the returned Uri a phone row, which is why
        // onActivityResult can look for a NUMBER column.
        intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, Consts.CUSTOMER_CONTACT_REQUEST_CODE);
    }

    /**
     * Runs on the handler's thread after the types arrive and appends to types, so it relies on
     * loadData having created an empty list.
     */
    private void setSpinner() {
        types.addAll(customerTypes);
        types.add(getString(R.string.add_new_customer_type));
        // Inserted at index 0 after the "add new" entry was appended, so that entry stays last.
        types.add(0, getString(R.string.regular));
        typesAdapter = new com.ixrovio.main.customers.adapters.SpinnerAdapter(context, types);
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the last position, "add new type", shows the free-text type field; any
                // other choice hides it.
                typeEditLayout.setVisibility(i == types.size() - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // An edited customer's type is selected once the types are here; matches by exact string,
        // and with duplicates the last matching index wins.
        for (int i = 0; customer != null && i < types.size(); i++) {
            if (customer.getType().equals(types.get(i))) typeSpinner.setSelection(i);
        }
    }

    @Override
    public void loadData() {
        // The collections are created before the request starts, so the success callback can fill
        // them.
        customerTypes = new HashSet<>();
        types = new ArrayList<>();
        getCustomerTypes();
        // The type is selected later, in setSpinner, once the types have arrived.
        if (customer != null) setCustomerData();
        else if (phone != null && !phone.isEmpty()) phoneEdit.setText(phone);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        context.registerReceiver(readContactsReceiver, new IntentFilter(READ_CONTACTS_PERMISSION_GRANTED));
    }

    @Override
    public void onStop() {
        super.onStop();
        context.unregisterReceiver(readContactsReceiver);
    }

    /**
     * Every view access is guarded by attachedToContext, so a response that arrives after the
     * fragment was detached only logs. On failure setSpinner never runs and the spinner stays
     * empty.
     */
    private void getCustomerTypes() {
        new HttpRequest.Builder(context, attachedToContext, "customers/types", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        if (attachedToContext) progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        if (attachedToContext) {
                            Log.d("TAG", "getCustomerTypes onSuccess data: " + data);
                            ArrayList<String> tempTypes = new ArrayList<>();
                            JSONObject type;
                            JSONArray array = new JSONArray(data);
                            for (int i = 0; i < array.length(); i++) {
                                type = array.getJSONObject(i);
                                // A type object without "name" adds an empty string, which the set
                                // keeps once.
                                tempTypes.add(type.optString("name", ""));
                            }

                            customerTypes.clear();
                            customerTypes.addAll(tempTypes);
                            // Added after the server names, so the set always holds these three
                            // even when the server returns none.
                            customerTypes.add(getString(R.string.friend));
                            customerTypes.add(getString(R.string.family));
                            customerTypes.add(getString(R.string.agent));

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSpinner();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "getCustomerTypes onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getCustomerTypes onError error: " + error);
                    }

                    @Override
                    public void onPostRequest() {
                        if (attachedToContext) progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Shown only when the save gets response code 507; dismissing it does nothing else.
     */
    private void showCustomersLimitReached() {
        DialogManager.getAlertDialogInstance(context,
                getString(R.string.customers_limit_reached),
                getString(R.string.contact_us_for_details),
                getString(R.string.close),
                false,
                new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Fills the text fields only; the spinner selection for the customer's type waits for
     * setSpinner.
     */
    private void setCustomerData() {
        nameEdit.setText(customer.getName());
        emailEdit.setText(customer.getEmail());
        phoneEdit.setText(customer.getPhone1());
        cityEdit.setText(customer.getCity());
        addressEdit.setText(customer.getAddress());
    }

    /**
     * Checks run in order: email, type, name, phone. The first failure sets an error on its field
     * and returns, so only one error shows per tap.
     */
    private void saveCustomer() {
        final String name = nameEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        final String phone = phoneEdit.getText().toString().trim();
        final String type;
        final String city;
        final String address;

        // An empty email is allowed; only non-empty text is checked against the email pattern.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEdit.setError(getString(R.string.email_is_invalid));
            return;
        }

        // If the types never arrived, the spinner has no selection (-1) and types is empty (size -
        // 1 is -1), so this branch runs and a typed type is required.
        if (typeSpinner.getSelectedItemPosition() == types.size() - 1) {
            type = typeEdit.getText().toString().trim();
            if (type.isEmpty()) {
                typeEdit.setError(getString(R.string.cant_leave_that_empty));
                return;
            }
        } else {
            type = types.get(typeSpinner.getSelectedItemPosition());
        }

        city = cityEdit.getText().toString().trim();
        address = addressEdit.getText().toString().trim();

        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        if (phone.isEmpty()) {
            phoneEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // No customer means create at "customers"; an edit posts to the customer's own path.
        String url = customer == null ? "customers" : "customers/" + customer.getId();

        // The phone goes to "phone1", and country is always the same fixed value.
        new HttpRequest.Builder(context, attachedToContext, url, true, HttpMethod.POST)
                .addParams("name", name)
                .addParams("email", email)
                .addParams("phone1", phone)
                .addParams("type", type)
                .addParams("country", "ישראל")
                .addParams("city", city)
                .addParams("address", address)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "data: " + data);
                        // Only a create response is parsed as a customer; for an edit the existing
                        // customer is kept.
                        if (customer == null) {
                            createdCustomer = Customer.convertJSONToCustomer(new JSONObject(data));
                        }
                        saved = true;
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "saveCustomer onFailure error: " + data + " responseCode: " + responseCode);
                        // 507 opens the limit dialog; any other failure is only logged and the
                        // form stays open with its input.
                        if (responseCode == 507) {
                            showCustomersLimitReached();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "saveCustomer onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {
                        // Runs after success or failure alike; only a save that succeeded closes
                        // the form and fires the broadcasts or the listener.
                        progressBar.setVisibility(View.GONE);
                        if (!saved) return;
                        // The form closes before the result is reported, so the list or picker
                        // underneath gets the update.
                        closeFragment();
                        if (customer == null) {
                            if (fromPickCustomer) {
                                listener.onSuccess(createdCustomer, true);
                            } else {
                                // CustomersFragment's receiver shows a snackbar and reloads the
                                // list.
                                Intent intent = new Intent(CustomersFragment.UPDATE_LIST);
                                intent.putExtra(CustomersFragment.CREATED_NEW, true);
                                context.sendBroadcast(intent);
                            }
                        } else {
                            // Edits send "update_customer" instead of UPDATE_LIST.
                            context.sendBroadcast(new Intent("update_customer"));
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled pick, skips the contact reading and only reaches
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == Consts.CUSTOMER_CONTACT_REQUEST_CODE) {
            Log.d("TAG", "data: " + data.toString());
            Uri intentData = data.getData();
            Log.d("TAG", "data: " + data.getData());
            if (data.getExtras() != null) Log.d("TAG", "data: " + data.getData());
            // Reads the first row of the picked contact: its DISPLAY_NAME as the name, and the
            // phone only when the row has a NUMBER column, keeping only its digits.
            Cursor cursor = ((MainActivity) context).managedQuery(intentData, null, null, null, null);
            ((MainActivity) context).startManagingCursor(cursor);
            if (cursor.moveToFirst()) {
                String columnsName[] = cursor.getColumnNames();
                String columns = "";
                for (int i = 0; i < columnsName.length; i++) {
                    columns += columnsName[i] + ", ";
                }
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // The name field is overwritten even if the user had typed something.
                nameEdit.setText(name);

                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (phoneIndex != -1) {
                    String phoneNumber = cursor.getString(phoneIndex);
                    phoneEdit.setText(GlobalMethods.getDigitsFromString(phoneNumber));
                }
            }
        }
        Log.d("TAG", "onActivityResult NewCustomerFragment");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the pick-mode factory sets this to true.
     */
    public void setFromPickCustomer(boolean fromPickCustomer) {
        this.fromPickCustomer = fromPickCustomer;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setListener(CustomersFragment.OnCustomerPickEndListener listener) {
        this.listener = listener;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
