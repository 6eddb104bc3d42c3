/*
 * Shows a single-choice dialog that cannot be cancelled: a grey title, one full-width button per
 * option and a cancel button at the bottom. getInstance stores the context, listener, options and
 * texts, then returns the fragment for the caller to show. onCreateDialog builds the layout from
 * those fields when the framework asks for the dialog. Tapping an option passes its trimmed label
 * to onSuccess, and tapping cancel calls onDismiss. Both paths then dismiss the dialog.
 */
package com.ixrovio.util.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;

public class OneChoiceDialog extends DialogFragment {

    private Context context;
    private String[] options;
    private String applyBtnText;
    private String title;

    /**
     * Must be non-null by the time a button is tapped, since both click handlers call it.
     */
    private OnOptionChosenListener listener;

    public interface OnOptionChosenListener {

        void onSuccess(String option);

        void onDismiss();
    }

    /**
     * Returns the fragment unshown, so the caller must show it.
     */
    public static DialogFragment getInstance(Context context, OnOptionChosenListener listener, String[] options, String applyBtnText, String title) {

        OneChoiceDialog oneChoiceDialog = new OneChoiceDialog();
        oneChoiceDialog.setContext(context);
        oneChoiceDialog.setListener(listener);
        oneChoiceDialog.setOptions(options);
        oneChoiceDialog.setApplyBtnText(applyBtnText);
        oneChoiceDialog.setTitle(title);

        return oneChoiceDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated by the system (e.g. after a rotation) through the empty constructor, it has no
        // context, options or listener, and a listener can't be kept in a Bundle: it is closed
        // instead of built.
        if (context == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // The root layout is built with the host activity, while its children use the stored
        // context.
        LinearLayout mainLayout = new LinearLayout(getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mainLayout.addView(createTitleText());

        // A null options array throws here. An empty one leaves only the title and cancel.
        for (int buttonCounter = 0; buttonCounter < options.length; buttonCounter++) {
            mainLayout.addView(createOptionButton(options[buttonCounter]));
        }

        mainLayout.addView(createBottomButtons());

        // Back presses cannot close this dialog, so the only ways out are choosing an option or
        // pressing cancel.
        setCancelable(false);

        return new AlertDialog.Builder(context).setView(mainLayout).setCancelable(false).create();
    }

    private View createTitleText() {

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleText.setPadding(getDimen(R.dimen.dialog_title_padding), getDimen(R.dimen.dialog_title_padding), getDimen(R.dimen.dialog_title_padding), getDimen(R.dimen.dialog_title_padding));
        titleText.setTextSize(18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        titleText.setBackgroundColor(Color.parseColor("#dddddd"));

        return titleText;
    }

    /**
     * Sized by the same rule as in DialogManager, but drawn as a solid black line.
     */
    private View createDivider(boolean horizontal) {

        View lineDivider = new View(context);
        lineDivider.setLayoutParams(new LinearLayout.LayoutParams(horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : getDimen(R.dimen.bottom_divider), horizontal ? getDimen(R.dimen.bottom_divider) : ViewGroup.LayoutParams.MATCH_PARENT));
        lineDivider.setBackgroundColor(Color.BLACK);
        return lineDivider;
    }

    /**
     * Each option is a bordered button at dialog_button_height. Its current text, trimmed, is what
     * onSuccess receives.
     */
    private View createOptionButton(String buttonText) {

        final Button optionButton = new Button(context);
        optionButton.setText(buttonText);

        optionButton.setBackgroundResource(R.drawable.black_border_bg);

        optionButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDimen(R.dimen.dialog_button_height)));

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSuccess(optionButton.getText().toString().trim());
                dismiss();
            }
        });

        return optionButton;
    }

    /**
     * Only the cancel variant is added, and it stretches across the full row.
     */
    private LinearLayout createBottomButtons() {

        LinearLayout buttonsHolder = new LinearLayout(context);

        buttonsHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);

        buttonsHolder.addView(createControlsBtn(false));

        return buttonsHolder;
    }

    private View createControlsBtn(final boolean isConfButton) {

        Button controlBtn = new Button(context);
        controlBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called here only with false, so the label comes from R.string.cancel.
        controlBtn.setText(isConfButton ? applyBtnText : context.getString(R.string.cancel));
        controlBtn.setTextSize(18);

        controlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports onDismiss whatever isConfButton is, then closes.
                listener.onDismiss();
                dismiss();
            }
        });

        return controlBtn;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setApplyBtnText(String applyBtnText) {
        this.applyBtnText = applyBtnText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Truncates the float pixel size to an int.
     */
    private int getDimen(int dimenId) {
        return (int) context.getResources().getDimension(dimenId);
    }

    public void setListener(OnOptionChosenListener listener) {
        this.listener = listener;
    }
}
