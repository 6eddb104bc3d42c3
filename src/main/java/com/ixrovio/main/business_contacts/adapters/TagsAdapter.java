/*
 * Shows tag names in a list and lets a long press remove a tag after the user confirms. The
 * long-press handler reads the row's current adapter position and opens a confirm dialog. On
 * confirm, that entry is removed from the shared list in place and the change is animated with
 * notifyItemRemoved. A cancel leaves the list unchanged.
 */
package com.ixrovio.main.business_contacts.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Tag;

import java.util.ArrayList;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.ViewHolder> {

    private BaseFragment containerFragment;
    private Context context;
    /**
     * This is the caller's own list, not a copy, so a confirmed delete also removes the tag from
     * whatever list the caller holds.
     */
    private ArrayList<Tag> tags;

    public TagsAdapter(Context context, ArrayList<Tag> tags, BaseFragment containerFragment) {
        this.context = context;
        this.tags = tags;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tag_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Only the name is bound; the row's delete image view is looked up in the holder but gets
        // no listener here.
        Tag tag = tags.get(position);
        holder.tagText.setText(tag.getName());

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // getAdapterPosition is read when the press happens rather than using the
                // bind-time position, because earlier removals shift rows without rebinding them.
                showDeleteDialog(holder.getAdapterPosition());
                // Returning true consumes the long press, so no normal click is fired after it.
                return true;
            }
        });
    }

    /**
     * The position is fixed when the dialog opens. On confirm it indexes the list directly, so it
     * must still point at the same tag when the user answers.
     */
    private void showDeleteDialog(final int position) {
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_tag),
                context.getString(R.string.are_you_sure_delete_tag), context.getString(R.string.yes), context.getString(R.string.no),
                false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        // The list must be changed before notifyItemRemoved, because the
                        // RecyclerView asks for the new item count during the removal animation.
                        tags.remove(position);
                        notifyItemRemoved(position);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(containerFragment.getFragmentManager(), null);
    }

    @Override
    public int getItemCount() {
        // The size is read from the live list, so after a removal it is already one less.
        return tags.size();
    }

    /**
     * Holds the views of one tag row, looked up once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;
        ImageView deleteBtn;
        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);

            tagText = itemView.findViewById(R.id.tag_list_item_tag_name_text);
            deleteBtn = itemView.findViewById(R.id.tag_list_item_delete_btn);
            container = itemView.findViewById(R.id.tag_list_item_container);
        }
    }
}
