/*
 * Lists messages with subject, content and date, opens a message on tap, and deletes one through a
 * confirm dialog and a server call. Unread messages are drawn in bold. The constructor fixes
 * whether the container is the dashboard, and the delete button is hidden there, so deletes can
 * only start from other containers. A delete goes from the button to the dialog, then a POST, and
 * on success the message is removed from the list and the adapter is notified.
 */
package com.ixrovio.main.profile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.profile.fragments.MessageDetailFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Message;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Message> messages;
    private BaseFragment containerFragment;
    /**
     * True only when the container is a DashboardFragmentV2; read on every bind.
     */
    private boolean isDashboard;

    public MessagesAdapter(Context context, ArrayList<Message> messages, BaseFragment containerFragment) {
        this.context = context;
        this.messages = messages;
        this.containerFragment = containerFragment;
        isDashboard = containerFragment instanceof DashboardFragmentV2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Message message = messages.get(position);

        // Both typefaces are set on every bind, read or not, so a recycled row that showed an
        // unread message doesn't stay bold.
        holder.subjectText.setTypeface(message.isMessageRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        holder.contentText.setTypeface(message.isMessageRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        holder.subjectText.setText(message.getSubject());
        holder.contentText.setText(message.getContent());
        holder.dateText.setText(message.getPresentedDateOrHour(context));
        // Visibility is also set on every bind, because a recycled row keeps whatever an earlier
        // bind left.
        holder.deleteBtn.setVisibility(isDashboard ? View.GONE : View.VISIBLE);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen gets only the message id and the container, not the bound
                // Message object.
                containerFragment.changeFragment(MessageDetailFragment.getInstance("", message.getId(), containerFragment), true);
            }
        });

        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is captured when the delete button is pressed; its index is found
                // once the server has deleted it.
                showDeleteDialog(message);
            }
        });
    }

    /**
     * Shown through the container fragment's fragment manager; cancel does nothing, and only
     * confirm starts the server delete.
     */
    private void showDeleteDialog(final Message message) {
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_message), context.getString(R.string.are_you_sure_delete_message), context.getString(R.string.yes), context.getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
            @Override
            public void onConfirm() {
                deleteMessage(message);
            }

            @Override
            public void onCancel() {
            }
        }).show(containerFragment.getFragmentManager(), null);
    }

    /**
     * Sends a token-authenticated POST to messages/{id}/delete. On success the message is removed
     * at its index at that time, on the handler's thread; one no longer listed is skipped.
     */
    private void deleteMessage(final Message message) {
        Log.d("TAG", "message id: " + message.getId());

        // Example: message id 58 sends POST messages/58/delete. Failures and errors are only
        // logged, and the message stays listed.
        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(), "messages/" + message.getId() + "/delete", true, HttpMethod.POST).addToken().start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "deleteMessage onSuccess data: " + data);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a message at index 3 when the button was pressed is found at
                        // index 2 if an earlier row was removed in the meantime.
                        int index = messages.indexOf(message);
                        if (index != -1) {
                            messages.remove(index);

                            // Notifying after the removal keeps the RecyclerView's row count in
                            // step with getItemCount.
                            notifyItemRemoved(index);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "deleteMessage onFailure data: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "deleteMessage onError error: " + error);
            }

            @Override
            public void onPostRequest() {

            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Holds the row's views, found once when the row is created, so binding doesn't search the
     * layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView dateText;
        TextView subjectText;
        TextView contentText;
        ImageView deleteBtn;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.message_list_item_container);
            dateText = itemView.findViewById(R.id.message_list_item_date_text);
            subjectText = itemView.findViewById(R.id.message_list_item_subject_text);
            contentText = itemView.findViewById(R.id.message_list_item_content_text);
            deleteBtn = itemView.findViewById(R.id.message_list_item_delete_btn);
        }
    }
}
