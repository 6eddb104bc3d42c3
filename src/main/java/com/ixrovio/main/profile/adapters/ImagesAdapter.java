/*
 * Shows a gallery's images and videos as 200 by 200 thumbnails, opens a viewer on tap and deletes
 * an item on long press. An item counts as a video when its thumbnail id is above zero. That one
 * test chooses the play icon, the viewer that opens and the flag passed on delete. A delete goes
 * from the long press to a confirm dialog, then a POST to the server, and on success back to the
 * container, which must be a GalleryFragment. The adapter passes its image list to the image
 * viewer and also changes that list itself when a thumbnail fails to load.
 */
package com.ixrovio.main.profile.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.globals.DisplayImageFragment;
import com.ixrovio.main.globals.DisplayVideoFragment;
import com.ixrovio.main.profile.fragments.GalleryFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Image> images;
    /**
     * Id of the gallery these images belong to; here it is used only to build the delete path.
     */
    private int galleryId;
    private BaseFragment containerFragment;

    public ImagesAdapter(Context context, ArrayList<Image> images, int galleryId, BaseFragment containerFragment) {
        this.context = context;
        this.images = images;
        this.galleryId = galleryId;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Image image = images.get(position);

        // Example: thumbnail id 7 shows the play icon, while 0 or a negative id hides it; GONE
        // means the hidden icon takes no space.
        holder.playImage.setVisibility(image.getThumbnailId() > 0 ? View.VISIBLE : View.GONE);

        // The shared Picasso loads the row; a new bind of the view cancels its earlier load. A
        // failed load removes the item this row was bound to, found by its index at that time.
        Picasso.get().load(image.getImageUrl(context)).resize(200, 200).into(holder.image, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                int index = images.indexOf(image);
                if (index != -1) {
                    images.remove(index);

                    notifyItemRemoved(index);
                }
            }
        });

        Log.d("TAG", "imageUrl: " + image.getImageUrl(context));

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A video opens alone in the video viewer. An image opens the image viewer with
                // the whole list and the row's current adapter position, because the bind-time
                // position may be stale after rows are removed.
                if (image.getThumbnailId() > 0)
                    containerFragment.changeFragment(DisplayVideoFragment.getInstance("",
                            image), true);
                else
                    containerFragment.changeFragment(DisplayImageFragment.getInstance("",
                            holder.getAdapterPosition(), images), true);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                showDeleteDialog(image);

                return true;
            }
        });
    }

    /**
     * The item is fixed when the dialog opens; its index is found once the server has deleted it,
     * so changes to the list meanwhile don't matter.
     */
    private void showDeleteDialog(final Image image) {
        // The dialog is shown through the activity's support fragment manager, so the adapter's
        // context must be a MainActivity; cancelling does nothing.
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_photo), context.getString(R.string.are_you_sure_you_want_to_delete), context.getString(R.string.yes), context.getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
            @Override
            public void onConfirm() {
                deleteImage(image);
            }

            @Override
            public void onCancel() {

            }
        }).show(((MainActivity) context).getSupportFragmentManager(), null);
    }

    private void deleteImage(final Image image) {
        // Example: gallery 12 and image 345 give the path galleries/12/delete/345, sent as a
        // token-authenticated POST. Failures and errors are only logged, and the item stays
        // listed.
        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(), "galleries/" + galleryId + "/delete/" + image.getId(), true, HttpMethod.POST).addToken().start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "deleteImage onSuccess: " + data);

                // The list lookup runs in the posted runnable on the handler's thread, not
                // directly in the network callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = images.indexOf(image);
                        if (index != -1)
                            ((GalleryFragment) containerFragment).deletePhoto(image.getThumbnailId() <= 0, index);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "deleteImage onFailure: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "deleteImage onError: " + error);
            }

            @Override
            public void onPostRequest() {

            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView image;
        View selectedBg;
        ImageView playImage;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.image_list_item_container);
            image = itemView.findViewById(R.id.image_list_item_image);
            selectedBg = itemView.findViewById(R.id.image_list_item_selected_bg);
            playImage = itemView.findViewById(R.id.image_list_item_play_image);
        }
    }
}
