// Stand-in for the rilixtech CountryCodePicker view: a TextView showing the selected country that, on
// click, offers a short list of countries; getSelectedCountryCode() gives the dialling code without "+".
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    // {ISO code, name, dialling code}
    private static final String[][] COUNTRIES = {
            {"IL", "Israel", "972"}, {"US", "United States", "1"}, {"GB", "United Kingdom", "44"},
            {"DE", "Germany", "49"}, {"FR", "France", "33"}, {"IT", "Italy", "39"},
            {"ES", "Spain", "34"}, {"RU", "Russia", "7"}, {"IN", "India", "91"},
            {"CN", "China", "86"}, {"BR", "Brazil", "55"}, {"AU", "Australia", "61"},
    };
    private int selected;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String iso = Locale.getDefault().getCountry();
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equalsIgnoreCase(iso)) selected = i;
        }
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
        select(selected);
    }

    public String getSelectedCountryCode() {
        return COUNTRIES[selected][2];
    }

    private void select(int index) {
        selected = index;
        setText(COUNTRIES[index][0] + " +" + COUNTRIES[index][2]);
    }

    private void showPicker() {
        String[] items = new String[COUNTRIES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = COUNTRIES[i][1] + " (+" + COUNTRIES[i][2] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(which);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
