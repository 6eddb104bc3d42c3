/*
 * Shows a list of extra expenses as rows of text, each with a delete control that asks for
 * confirmation before it removes the entry. The adapter holds the very list object passed to it,
 * so a removal here changes that list directly and the caller sees it without any copy.
 * Confirmation dialogs are shown through the container fragment's fragment manager.
 */
package com.ixrovio.main.settings.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.ExtraExpense;

import java.util.ArrayList;

public class ExtraExpensesAdapter extends RecyclerView.Adapter<ExtraExpensesAdapter.ViewHolder> {

    private Context context;
    /**
     * Shared with whoever created the adapter; entries are removed from it in place here and never
     * added.
     */
    private ArrayList<ExtraExpense> extraExpenses;
    private BaseFragment containerFragment;

    public ExtraExpensesAdapter(Context context, ArrayList<ExtraExpense> extraExpenses, BaseFragment containerFragment) {
        this.context = context;
        this.extraExpenses = extraExpenses;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.extra_expense_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ExtraExpense expense = extraExpenses.get(position);

        // The row reads the name, a dash, the price and then the bracketed monthly or yearly
        // label, chosen by the expense's monthly flag.
        holder.expenseText.setText(expense.getName() + " - " + expense.getPrice() + " " +
                (expense.isMonthlyExpense() ? context.getString(R.string.monthly_brackets) :
                        context.getString(R.string.yearly_brackets)));

        // The row's expense is found again when the delete is confirmed, so a row that moved
        // after earlier deletes still removes its own entry, and one already removed is left.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(expense);
            }
        });
    }

    private void showDeleteDialog(final ExtraExpense expense) {
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_extra_expense),
                context.getString(R.string.are_you_sure_delete_expense), context.getString(R.string.yes),
                context.getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        int position = extraExpenses.indexOf(expense);
                        if (position == -1)
                            return;
                        extraExpenses.remove(position);
                        // Notifying only the removed position lets the list drop that one row and
                        // move the rows below it up, rather than rebinding the whole list.
                        notifyItemRemoved(position);
                    }

                    @Override
                    public void onCancel() {}
                }).show(containerFragment.getFragmentManager(), null);
    }

    @Override
    public int getItemCount() {
        return extraExpenses.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both views are looked up once per inflated row and reused each time the holder is
         * rebound to another position.
         */
        TextView expenseText, deleteBtn;

        public ViewHolder(View itemView) {
            super(itemView);

            deleteBtn = itemView.findViewById(R.id.extra_expense_list_item_delete_btn);
            expenseText = itemView.findViewById(R.id.extra_expense_list_item_text);
        }
    }
}
