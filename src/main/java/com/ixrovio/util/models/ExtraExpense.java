package com.ixrovio.util.models;

/**
 * Extra vehicle expense of the fuel price calculator, kept only in local preferences.
 */
public class ExtraExpense {

    private String name;
    private float price;
    private boolean monthlyExpense;

    public ExtraExpense(String name, float price, boolean monthlyExpense) {
        this.name = name;
        this.price = price;
        this.monthlyExpense = monthlyExpense;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public boolean isMonthlyExpense() {
        return monthlyExpense;
    }
}
