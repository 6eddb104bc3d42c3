/*
 * Shows the notes of one owner, either a customer or a business relation, with each row holding
 * the content, an optional day/month/year date and a delete button. Deleting goes through a
 * confirmation dialog and then a GET request, with a token added, to a delete URL built for that
 * owner. Only when the request succeeds is the note removed from the list and the row removal
 * signalled, inside a runnable posted to the handler that the request supplies. Failures and
 * errors are only logged and leave the list unchanged.
 */
package com.ixrovio.main.customers.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder> {
    private Context context;
    private static SimpleDateFormat sdf = new SimpleDateFormat("");
    private ArrayList<Note> notes;
    private int noteOwnerId;///the id of the customer or relation receiving the notes of this adapter
    private boolean isCustomer;///true if the owner is Customer object, false if the owner is Relation object
    private BaseFragment containerFragment;

    public NotesAdapter(Context context, ArrayList<Note> notes, int noteOwnerId, boolean isCustomer, BaseFragment containerFragment) {
        this.context = context;
        this.notes = notes;
        this.noteOwnerId = noteOwnerId;
        this.isCustomer = isCustomer;
        this.containerFragment = containerFragment;
    }

    @Override
    public NotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.note_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Note note = notes.get(position);
        holder.noteText.setText(note.getContent());
        if (note.getCreatedAt()!=null && !note.getCreatedAt().isEmpty()) {///add the creation date if there is such a date received
            // createdAt is expected to hold three dash-separated parts in year-month-day order.
            // They are printed in reverse, so a value Y-M-D shows as D/M/Y.
            String[] dateTxtSplited = note.getCreatedAt().split("-");
            holder.dateText.setText(dateTxtSplited[2]+ "/"+dateTxtSplited[1]+"/"+ dateTxtSplited[0]);
        } else {
            holder.dateText.setText("");
        }
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog targets this row's note, wherever it sits in the list by then.
                showDeleteDialog(note);
            }
        });
        Log.d("TAG","note date: " + note.getCreatedAt());
    }

    private void showDeleteDialog(final Note note) {
        // The dialog is shown with the container fragment's manager. Cancel does nothing, and
        // confirm starts the delete for the captured note.
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_note), context.getString(R.string.are_you_sure_delete_note), context.getString(R.string.yes), context.getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
            @Override
            public void onConfirm() {
                deleteNote(note);
            }

            @Override
            public void onCancel() {

            }
        }).show(containerFragment.getFragmentManager(), null);
    }

    private void deleteNote(final Note note) {
        // The owner kind picks the path prefix. For example, customer owner 5 and note 12 give
        // customers/5/delete/12, and a relation owner gives bizRelations/5/delete/12.
        String url = ((isCustomer ? "customers/":"bizRelations/") + noteOwnerId + "/delete/" + note.getId());
        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(), url, true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "deleteNote onSuccess data: " + data);
                        // Removing from the list and calling notifyItemRemoved happen in one
                        // posted runnable. This keeps the list size and the signalled removal in
                        // step when the RecyclerView next calls getItemCount.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The note's place is found now, as earlier removals may have
                                // moved it.
                                int position = notes.indexOf(note);
                                if (position != -1) {
                                    notes.remove(position);
                                    notifyItemRemoved(position);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String error) {
                        Log.d("TAG","deleteNote onFailure error: " + error + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG","deleteNote onError error: " + error);
                    }

                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onPostRequest() {

                    }
                });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView noteText;
        TextView dateText;
        ImageView deleteBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            noteText = (TextView) itemView.findViewById(R.id.note_list_item_note_text);
            dateText = (TextView) itemView.findViewById(R.id.note_list_item_date_text);
            deleteBtn = (ImageView) itemView.findViewById(R.id.note_list_item_delete_btn);
        }
    }
}
