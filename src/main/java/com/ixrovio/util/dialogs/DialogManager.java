/*
 * Builds Android dialog fragments entirely in code, in five kinds: a single-pick list, a
 * multiple-pick checkbox list, an alert, a confirm/cancel prompt and a text input. Each static
 * factory creates an instance and records the kind, texts, items and one listener through setters.
 * All but the input factory return the fragment for the caller to show. When the framework calls
 * onCreateDialog, getDialogView switches on the kind to build a vertical layout of title,
 * dividers, body and a bottom button row. Option and button clicks report to that kind's listener
 * and then dismiss, so every setter must have run before onCreateDialog reads the fields.
 */
package com.ixrovio.util.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.custom_views.MyEditText;

import java.util.ArrayList;

public class DialogManager extends DialogFragment {

    /**
     * Used for every view and resource lookup. It is set by the factories rather than taken from
     * the fragment's host, so it must be non-null before onCreateDialog runs.
     */
    private Context context;
    private String[] listItems;
    private String title;
    private String confirmBtnText;
    private String message;
    private String cancelBtnText;
    private String hint;
    /**
     * Applied to the input field in createEditText; only the input kind reads it.
     */
    private int inputType;

    private boolean cancelable;
    private MyEditText inputEdit;
    /**
     * Running count of selected options, kept in step by the checkbox change listeners. The
     * multiple-pick confirm handler uses it as the length of the result array.
     */
    private int numberOfSelectedOptions;
    /**
     * Filled in item order while the multiple-pick list is built, so the confirm handler can read
     * each box's checked state and text.
     */
    private ArrayList<CheckBox> multiplePicksCheckBoxes;

    /**
     * Chooses which layout getDialogView builds and which listener the click handlers call. Every
     * factory sets it first.
     */
    private DialogKind dialogKind;
    /**
     * Each factory sets only the listener that matches dialogKind. The click handlers switch on
     * dialogKind, so the other listeners stay null and are not called for that kind.
     */
    private OnOnePickMadeListener onOnePickMadeListener;
    private OnMultiplePickMadeListener onMultiplePickMadeListener;
    private OnConfirmOrCancelListener onConfirmOrCancelListener;
    private OnAlertDismissListener onAlertDismissListener;
    private OnInputConfimrOrCancelListener onInputConfimrOrCancelListener;

    /**
     * Receives the tapped item's trimmed text, or onDismiss when the cancel button is pressed.
     */
    public interface OnOnePickMadeListener {

        void onSuccess(String chosenOption);

        void onDismiss();
    }

    /**
     * onSuccess gets the trimmed labels of all checked boxes in list order. It gets an empty array
     * when none are checked.
     */
    public interface OnMultiplePickMadeListener {

        void onSuccess(String[] chosenOptions);

        void onDismiss();
    }

    public interface OnConfirmOrCancelListener {

        void onConfirm();

        void onCancel();
    }

    public interface OnAlertDismissListener {

        void onDismiss();
    }

    /**
     * onConfirm only ever receives non-empty trimmed text, because an empty entry keeps the dialog
     * open.
     */
    public interface OnInputConfimrOrCancelListener {

        void onConfirm(String input);

        void onDismiss();
    }

    /**
     * Returns an unshown fragment that the caller must show. Only a cancel button sits at the
     * bottom, since tapping an item completes the pick.
     */
    public static DialogFragment getOnePickListDialogInstance(Context context, String title, String cancelBtnText, String[] items, boolean cancelable, OnOnePickMadeListener listener) {

        DialogManager dialogManager = new DialogManager();

        dialogManager.setDialogKind(DialogKind.ONE_PICK_LIST);

        dialogManager.setContext(context);
        dialogManager.setTitle(title);
        dialogManager.setCancelBtnText(cancelBtnText);
        dialogManager.setListItems(items);
        dialogManager.setCancelable(cancelable);
        dialogManager.setOnOnePickMadeListener(listener);

        return dialogManager;
    }

    /**
     * Returns an unshown fragment with one checkbox per item and both confirm and cancel buttons.
     */
    public static DialogFragment getMultiplePickListDialogInstance(Context context, String title, String confirmBtnText, String cancelBtnText, String[] items, boolean cancelable, OnMultiplePickMadeListener listener) {

        DialogManager dialogManager = new DialogManager();

        dialogManager.setDialogKind(DialogKind.MULTIPLE_PICK_LIST);

        dialogManager.setContext(context);
        dialogManager.setTitle(title);
        dialogManager.setConfirmBtnText(confirmBtnText);
        dialogManager.setCancelBtnText(cancelBtnText);
        dialogManager.setListItems(items);
        dialogManager.setCancelable(cancelable);
        dialogManager.setOnMultiplePickMadeListener(listener);

        return dialogManager;
    }

    /**
     * The alert gets a single button labelled with cancelBtnText. A null title leaves out the
     * heading row and its divider.
     */
    public static DialogFragment getAlertDialogInstance(Context context, String title, String message, String cancelBtnText, boolean cancelable, OnAlertDismissListener listener) {

        DialogManager dialogManager = new DialogManager();

        dialogManager.setDialogKind(DialogKind.ALERT);

        dialogManager.setContext(context);
        dialogManager.setTitle(title);
        dialogManager.setMessage(message);
        dialogManager.setCancelBtnText(cancelBtnText);
        dialogManager.setCancelable(cancelable);
        dialogManager.setOnAlertDismissListener(listener);

        return dialogManager;

    }

    /**
     * Like the alert but with a second, confirm button. A null title omits the heading here too.
     */
    public static DialogFragment getConfirmCancelDialogInstance(Context context, String title, String message, String confirmBtnText, String cancelBtnText, boolean cancelable, OnConfirmOrCancelListener listener) {

        DialogManager dialogManager = new DialogManager();

        dialogManager.setDialogKind(DialogKind.CONFIRM_CANCEL);

        dialogManager.setContext(context);
        dialogManager.setTitle(title);
        dialogManager.setMessage(message);
        dialogManager.setConfirmBtnText(confirmBtnText);
        dialogManager.setCancelBtnText(cancelBtnText);
        dialogManager.setCancelable(cancelable);
        dialogManager.setOnConfirmOrCancelListener(listener);

        return dialogManager;
    }

    /**
     * Unlike the other factories, this one shows the fragment itself through the given
     * FragmentManager with a null tag and returns nothing, so the caller keeps no reference to it.
     */
    public static void getInputDialogInstance(Context context, FragmentManager fragmentManager, String title, String hint, String confirmBtnText, String cancelBtnText, boolean cancelable, int inputType, OnInputConfimrOrCancelListener listener) {

        DialogManager dialogManager = new DialogManager();

        dialogManager.setDialogKind(DialogKind.INPUT);

        dialogManager.setContext(context);
        dialogManager.setTitle(title);
        dialogManager.setHint(hint);
        dialogManager.setInputType(inputType);
        dialogManager.setConfirmBtnText(confirmBtnText);
        dialogManager.setCancelBtnText(cancelBtnText);
        dialogManager.setCancelable(cancelable);
        dialogManager.setOnInputConfimrOrCancelListener(listener);

        dialogManager.show(fragmentManager, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated by the system (e.g. after a rotation) through the empty constructor, no factory
        // has set the kind, texts, context or listener, and a listener can't be kept in a Bundle:
        // the dialog is closed instead of built.
        if (dialogKind == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        setCancelable(cancelable);

        // The whole content is the hand-built view, so the AlertDialog adds no title or buttons of
        // its own. The stored cancelable flag decides whether the dialog can be cancelled.
        return new AlertDialog.Builder(context).setView(getDialogView()).setCancelable(cancelable).create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // inputEdit is assigned while onCreateDialog builds the view, which happens before
        // onResume. The focus call is posted to run 100 ms later rather than at once.
        if (dialogKind == DialogKind.INPUT) {
            if (inputEdit != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GlobalMethods.createEditTextFocus(context, inputEdit, true);
                    }
                }, 100);

                Log.d("TAG", "onResume inputEdit not null");
            } else {
                Log.d("TAG", "onResume inputEdit is null");
            }
        }
    }

    /**
     * Dispatches on dialogKind. INPUT reaches the default branch, so any kind not listed here gets
     * the input layout.
     */
    private View getDialogView() {

        View dialogView;

        switch (dialogKind) {
            case ONE_PICK_LIST:
                dialogView = createOnePickListView();
                break;
            case MULTIPLE_PICK_LIST:
                dialogView = createMultiplePickListView();
                break;
            case ALERT:
                dialogView = createAlertView();
                break;
            case CONFIRM_CANCEL:
                dialogView = createConfirmCancel();
                break;
            default:
                dialogView = createInputView();
                break;
        }

        return dialogView;
    }

    /**
     * Builds a bold title, a divider, a scrolling column of tappable rows each followed by a
     * divider, and then the bottom button row.
     */
    private View createOnePickListView() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        mainLayout.addView(createTextView(true));

        mainLayout.addView(createDivider(true));

        ScrollView viewsContainer = new ScrollView(context);
        // Height 0 with weight 1 gives the scroll area whatever height is left after the title and
        // buttons. A long list then scrolls while the cancel button stays on screen.
        viewsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A null listItems throws here. An empty array gives just the title and the cancel button.
        for (int buttonCounter = 0; buttonCounter < listItems.length; buttonCounter++) {
            optionsContainer.addView(createOptionButton(listItems[buttonCounter]));

            optionsContainer.addView(createDivider(true));
        }

        viewsContainer.addView(optionsContainer);

        mainLayout.addView(viewsContainer);

        mainLayout.addView(createBottomButtons());

        return mainLayout;
    }

    /**
     * Same structure as the single-pick list, but each item is a CheckBox that is registered in
     * multiplePicksCheckBoxes.
     */
    private View createMultiplePickListView() {

        LinearLayout mainLayout = new LinearLayout(context);

        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mainLayout.addView(createTextView(true));

        mainLayout.addView(createDivider(true));

        ScrollView viewsContainer = new ScrollView(context);
        viewsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Created anew on each build so the list holds exactly this view's checkboxes.
        // createCheckBoxButton adds to it, so it must exist before the loop runs.
        multiplePicksCheckBoxes = new ArrayList<>();

        for (int checkBoxCounter = 0; checkBoxCounter < listItems.length; checkBoxCounter++) {

            optionsContainer.addView(createCheckBoxButton(listItems[checkBoxCounter]));

            optionsContainer.addView(createDivider(true));
        }

        viewsContainer.addView(optionsContainer);

        mainLayout.addView(viewsContainer);

        mainLayout.addView(createBottomButtons());

        return mainLayout;
    }

    /**
     * The title row and its divider appear only when title is non-null. The message always
     * follows, with a single button below.
     */
    private View createAlertView() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        if (title != null) {
            mainLayout.addView(createTextView(true));

            mainLayout.addView(createDivider(true));
        }

        mainLayout.addView(createTextView(false));

        mainLayout.addView(createDivider(true));

        mainLayout.addView(createBottomButtons());

        return mainLayout;
    }

    /**
     * Same layout as the alert. The only difference is that createBottomButtons adds a confirm
     * button for this kind.
     */
    private View createConfirmCancel() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        if (title != null) {
            mainLayout.addView(createTextView(true));

            mainLayout.addView(createDivider(true));
        }

        mainLayout.addView(createTextView(false));

        mainLayout.addView(createDivider(true));

        mainLayout.addView(createBottomButtons());

        return mainLayout;
    }

    private View createInputView() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        mainLayout.addView(createTextView(true));

        mainLayout.addView(createDivider(true));

        // createEditText also stores the field in inputEdit, which onResume and the confirm
        // handler read.
        mainLayout.addView(createEditText());

        mainLayout.addView(createDivider(true));

        mainLayout.addView(createBottomButtons());

        return mainLayout;
    }

    /**
     * isTitle selects the title text at 18 sp in bold, or the message text at 16 sp in normal
     * weight. Both are centred, black and padded the same way.
     */
    private View createTextView(boolean isTitle) {

        TextView textView = new TextView(context);
        textView.setText(isTitle ? title : message);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(getDimen(R.dimen.badge_padding), getDimen(R.dimen.dialog_title_padding), getDimen(R.dimen.badge_padding), getDimen(R.dimen.dialog_title_padding));
        textView.setTextSize(isTitle ? 18 : 16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);

        if (isTitle) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return textView;
    }

    /**
     * A row that reports its own trimmed text. For ONE_PICK_LIST a tap calls onSuccess and
     * dismisses at once. For MULTIPLE_PICK_LIST a tap toggles the row's selection instead of
     * closing.
     */
    private View createOptionButton(String item) {

        final TextView textView = new TextView(context);
        textView.setText(item);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimen(R.dimen.dialog_button_height)));
        textView.setPaddingRelative(getDimen(R.dimen.dialog_title_padding), 0, 0, 0);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogKind == DialogKind.ONE_PICK_LIST) {
                    onOnePickMadeListener.onSuccess(textView.getText().toString().trim());
                    dismiss();
                } else if (dialogKind == DialogKind.MULTIPLE_PICK_LIST) {
                    // A non-null tag marks the option as selected
                    if (textView.getTag() == null) {
                        // The count rises by one for each newly selected row and falls by one when
                        // a row is cleared, so it matches the number of tagged rows.
                        numberOfSelectedOptions++;
                        textView.setTag("");
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        numberOfSelectedOptions--;
                        textView.setTag(null);
                        textView.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
        });

        return textView;
    }

    /**
     * Each checkbox row sits at dialog_button_height, with its text black, 16 sp and centred.
     */
    private View createCheckBoxButton(String option) {

        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(option);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimen(R.dimen.dialog_button_height)));
        checkBox.setPaddingRelative(getDimen(R.dimen.dialog_title_padding), 0, 0, 0);

        checkBox.setTextColor(Color.BLACK);
        checkBox.setTextSize(16);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking adds one and unchecking subtracts one. For example, checking A,
                // checking C, then checking and unchecking B leaves the count at 2.
                if (isChecked) {
                    numberOfSelectedOptions++;
                } else {
                    numberOfSelectedOptions--;
                }
            }
        });

        // Only multiple-pick checkboxes are tracked, and the list must already exist when this
        // runs.
        if (dialogKind == DialogKind.MULTIPLE_PICK_LIST) {
            multiplePicksCheckBoxes.add(checkBox);
        }

        return checkBox;
    }

    /**
     * Cancel is always added first, on the left. MULTIPLE_PICK_LIST, INPUT and CONFIRM_CANCEL add
     * a vertical divider and a confirm button to its right. ONE_PICK_LIST and ALERT keep the
     * single button.
     */
    private LinearLayout createBottomButtons() {

        LinearLayout buttonsHolder = new LinearLayout(context);

        buttonsHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);

        buttonsHolder.addView(createControlsBtn(false));

        if (dialogKind == DialogKind.MULTIPLE_PICK_LIST || dialogKind == DialogKind.INPUT || dialogKind == DialogKind.CONFIRM_CANCEL) {

            buttonsHolder.addView(createDivider(false));

            buttonsHolder.addView(createControlsBtn(true));
        }

        return buttonsHolder;
    }

    /**
     * A horizontal divider is full width and bottom_divider tall. A vertical one is bottom_divider
     * wide and full height, and it separates the bottom buttons.
     */
    private View createDivider(boolean horizontal) {

        View lineDivider = new View(context);
        lineDivider.setLayoutParams(new LinearLayout.LayoutParams(horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : getDimen(R.dimen.bottom_divider), horizontal ? getDimen(R.dimen.bottom_divider) : ViewGroup.LayoutParams.MATCH_PARENT));
        lineDivider.setBackgroundResource(R.drawable.line_seperator);
        return lineDivider;
    }

    /**
     * Width 0 with weight 1 makes two buttons split the row evenly, or lets one button fill it.
     * isConfButton chooses the label and which callback fires.
     */
    private View createControlsBtn(final boolean isConfButton) {

        Button controlBtn = new Button(context);
        controlBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controlBtn.setText(isConfButton ? confirmBtnText : cancelBtnText);
        controlBtn.setTextSize(16);

        controlBtn.setBackgroundColor(context.getResources().getColor(R.color.dialogBg));

        controlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each kind calls its own listener. The dialog is then dismissed on every path
                // except empty input, which returns early.
                switch (dialogKind) {
                    case ONE_PICK_LIST:
                        onOnePickMadeListener.onDismiss();
                        break;
                    case MULTIPLE_PICK_LIST:
                        if (isConfButton) {
                            // Sized from the running count, which equals the number of checked
                            // boxes. For example, with items A, B and C and with A and C checked,
                            // the array has length 2 and is filled as A then C.
                            String[] chosenOptions = new String[numberOfSelectedOptions];
                            int chosenOptionsCounter = 0;
                            for (int checkBoxCounter = 0; checkBoxCounter < multiplePicksCheckBoxes.size(); checkBoxCounter++) {
                                if (multiplePicksCheckBoxes.get(checkBoxCounter).isChecked()) {
                                    chosenOptions[chosenOptionsCounter] = multiplePicksCheckBoxes.get(checkBoxCounter).getText().toString().trim();
                                    chosenOptionsCounter++;
                                }
                            }
                            // When nothing is checked the array is empty, not null.
                            onMultiplePickMadeListener.onSuccess(chosenOptions);
                        } else {
                            onMultiplePickMadeListener.onDismiss();
                        }
                        break;
                    case ALERT:
                        onAlertDismissListener.onDismiss();
                        break;
                    case INPUT:
                        if (isConfButton) {
                            String input = inputEdit.getText().toString().trim();
                            // Covers input that is empty after trimming, such as a field holding
                            // only spaces. The error shows on the field, and the return skips
                            // hideKeyboard and dismiss so the user can retry.
                            if (input.isEmpty()) {
                                inputEdit.setError(context.getString(R.string.cant_leave_that_empty));
                                return;
                            } else {
                                onInputConfimrOrCancelListener.onConfirm(input);
                            }
                        } else {
                            onInputConfimrOrCancelListener.onDismiss();
                        }

                        // Reached after a valid confirm or a cancel, always before the dialog is
                        // dismissed.
                        GlobalMethods.hideKeyboard(context, inputEdit);
                        break;
                    case CONFIRM_CANCEL:
                        if (isConfButton) {
                            onConfirmOrCancelListener.onConfirm();
                        } else {
                            onConfirmOrCancelListener.onCancel();
                        }
                        break;
                }

                // The listener is always notified before the dialog closes.
                dismiss();
            }
        });

        return controlBtn;
    }

    /**
     * Builds a single-line, 18 sp field from the stored hint and inputType. Saving it in inputEdit
     * is what lets onResume focus it and the confirm button read it.
     */
    private View createEditText() {

        MyEditText editText = new MyEditText(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setTextSize(18);
        editText.setSingleLine(true);
        editText.setTextColor(Color.BLACK);

        inputEdit = editText;

        return editText;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListItems(String[] options) {
        this.listItems = options;
    }

    public void setConfirmBtnText(String confirmBtnText) {
        this.confirmBtnText = confirmBtnText;
    }

    public void setOnOnePickMadeListener(OnOnePickMadeListener listener) {
        this.onOnePickMadeListener = listener;
    }

    /**
     * Records the flag for onCreateDialog's AlertDialog builder and passes it to the fragment, which
     * applies it to the dialog it shows.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    public void setOnMultiplePickMadeListener(OnMultiplePickMadeListener listener) {
        this.onMultiplePickMadeListener = listener;
    }

    public void setDialogKind(DialogKind dialogKind) {
        this.dialogKind = dialogKind;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelBtnText(String cancelBtnText) {
        this.cancelBtnText = cancelBtnText;
    }

    public void setOnConfirmOrCancelListener(OnConfirmOrCancelListener listener) {
        this.onConfirmOrCancelListener = listener;
    }

    public void setOnAlertDismissListener(OnAlertDismissListener dismissListener) {
        this.onAlertDismissListener = dismissListener;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setOnInputConfimrOrCancelListener(OnInputConfimrOrCancelListener listener) {
        this.onInputConfimrOrCancelListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * getDimension returns pixels as a float, and the cast drops the fraction; for example, 12.75
     * becomes 12.
     */
    private int getDimen(int dimenId) {
        return (int) context.getResources().getDimension(dimenId);
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Private, so only the factory methods can choose a kind.
     */
    private enum DialogKind {
        ONE_PICK_LIST, MULTIPLE_PICK_LIST, ALERT, CONFIRM_CANCEL, INPUT
    }
}
