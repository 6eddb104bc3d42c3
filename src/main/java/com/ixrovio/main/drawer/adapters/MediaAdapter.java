/*
 * Shows a list of media items as rows, each with a picture, a kind label and a play mark, and lets
 * each row either open a viewer or delete its item. A tap on a row's body makes the host fragment
 * switch to a video or image display screen. A tap on delete asks for confirmation and sends a
 * delete request. On success, the item is taken out of the list and a Snackbar is shown. The list
 * is the caller's own object, held by reference, so removals made here are seen by the caller too.
 */
package com.ixrovio.main.drawer.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.globals.DisplayImageFragment;
import com.ixrovio.main.globals.DisplayVideoFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;
import com.ixrovio.util.models.Profile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    /**
     * Used to inflate rows, read string resources, resolve image URLs, build the request and send
     * the broadcast.
     */
    private Context context;
    /**
     * Backing list, kept by reference and not copied; row positions index into it and deleteMedia
     * removes from it.
     */
    private ArrayList<Image> media;
    /**
     * Fragment hosting the list; it switches screens, supplies the fragment manager for the dialog
     * and passes its attached-context value to the request builder.
     */
    private BaseFragment containerFragment;

    public MediaAdapter(Context context, ArrayList<Image> media, BaseFragment containerFragment) {
        this.context = context;
        this.media = media;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public MediaAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.media_list_item, parent, false);
        return new MediaAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MediaAdapter.ViewHolder holder, int position) {
        final Image currentMedia = media.get(position);
        // Picasso loads asynchronously; when a recycled holder gets a new load into the same image
        // view, the newer request takes over that target.
        Picasso.get().load(currentMedia.getImageUrl(context)).into(holder.imageView);
        // A thumbnail id above zero marks the item as a video here. GONE rather than INVISIBLE
        // means image rows keep no empty space for the play mark.
        holder.playImage.setVisibility(currentMedia.getThumbnailId() > 0 ? View.VISIBLE : View.GONE);
        // The label is chosen from the type string instead: exactly "video" gives the video label,
        // and any other value gives the image label.
        holder.typeText.setText(currentMedia.getType().equals("video") ? context.getString(R.string.video) : context.getString(R.string.image));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video or image is decided by thumbnail id, as for the play mark, not by the type
                // string used for the label.
                if (currentMedia.getThumbnailId() > 0) {
                    containerFragment.changeFragment(DisplayVideoFragment.getInstance("",
                            currentMedia), true);
                } else {
                    // The image screen takes a list and a start index, so a one-item list with
                    // index 0 shows just this item.
                    ArrayList<Image> images = new ArrayList<>();
                    images.add(currentMedia);
                    containerFragment.changeFragment(DisplayImageFragment.getInstance("",
                            0, images), true);
                }
            }
        });

        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder may be rebound or recycled before the server replies, so the item and
                // the list it is shown in are kept instead.
                showDeleteDialog(currentMedia, (View) holder.itemView.getParent());
            }
        });
    }

    /**
     * Confirm runs deleteMedia with the same item and anchor view; cancel does nothing.
     */
    private void showDeleteDialog(final Image item, final View list) {
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_media),
                context.getString(R.string.are_you_sure_delete_media),
                context.getString(R.string.yes), containerFragment.getString(R.string.no),
                false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        deleteMedia(item, list);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(containerFragment.getFragmentManager(), null);
    }

    /**
     * Sends a token-authenticated POST to media/delete/ followed by the item id.
     */
    private void deleteMedia(final Image item, final View list) {
        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(),
                "media/delete/" + item.getId(), true,
                HttpMethod.POST)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(final Handler handler, String data) throws Exception {
                        Log.d("TAG", "deleteMedia, onSuccess data: " + data);
                        // The reply must be JSON with a numeric size field. If it is missing,
                        // getLong throws and onSuccess stops before the profile, the broadcast or
                        // the list is touched.
                        JSONObject jsonObject = new JSONObject(data);
                        long size = jsonObject.getLong("size");
                        Profile profile = Profile.getCurrentProfile();
                        profile.setUsedStorage(profile.getUsedStorage() + size);
                        // The broadcast carries only the toast_message action, with no extras.
                        Intent intent = new Intent("toast_message");
                        context.sendBroadcast(intent);
                        // List and adapter changes are posted through the given handler rather
                        // than done inside this callback, so the removal and its notify run
                        // together on that handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The item's place is looked up now, as rows may have moved.
                                int index = media.indexOf(item);
                                // An index of -1 means the item is already gone, for example after
                                // an earlier reply for the same item, so nothing is removed twice;
                                // the Snackbar still shows.
                                if (index != -1) {
                                    media.remove(index);
                                    // The index is the fresh one; for example, removing index 2 of
                                    // 5 rows shifts the last two rows up by one.
                                    MediaAdapter.this.notifyItemRemoved(index);
                                }
                                Snackbar.make(list, R.string.media_deleted_successfully,
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        // Failures and errors are only logged; the item stays in the list and no
                        // message is shown.
                        Log.d("TAG", "deleteMedia onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "deleteMedia onError error: " + error);
                    }

                    @Override
                    public void onPostRequest() {

                    }
                });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count drops as soon as deleteMedia removes an item.
        return media.size();
    }

    /**
     * Holds a row's child views, looked up once per inflated row so that binding does not search
     * the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView imageView;
        ImageView playImage;
        ImageView deleteBtn;
        TextView typeText;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.media_list_item_container);
            imageView = view.findViewById(R.id.media_list_item_image);
            playImage = view.findViewById(R.id.media_list_item__play_image);
            deleteBtn = view.findViewById(R.id.media_list_item_delete_btn);
            typeText = view.findViewById(R.id.media_list_item_type_text);
        }
    }
}
