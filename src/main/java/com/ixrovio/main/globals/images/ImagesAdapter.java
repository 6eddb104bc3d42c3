/*
 * Shows images in a grid and turns taps into either a selection or a server request, depending on
 * galleryId. With a positive galleryId, a tap toggles the item's selected flag and a counter
 * decides whether the container fragment is in selecting mode; a long press outside that mode adds
 * that single item to the gallery. With galleryId zero or below, a tap or a long press posts the
 * item's id as the new main profile image. Every request reports to one listener, which drives the
 * container's progress bar, closes the container on success and broadcasts the result.
 */
package com.ixrovio.main.globals.images;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrovio.R;
import com.ixrovio.main.globals.PickVideoFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;
import com.ixrovio.util.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ViewHolder> {

    private Context context;
    /**
     * Must be a PickImageFragment or a PickVideoFragment: every cast below treats anything that is
     * not the first as the second.
     */
    private BaseFragment containerFragment;
    /**
     * Held by reference, not copied. PickImageFragment passes its own list, so items removed after
     * a load failure also vanish from the list its upload button scans.
     */
    private List<Image> images;
    private int galleryId;
    /**
     * Counts the items whose selected flag was switched on through this adapter. For example, taps
     * on two different items give 2 and a second tap on one of them gives 1, so selectingMode
     * stays true until the count is back at 0.
     */
    private int numberOfSelectedImages;
    private boolean selectingMode;

    /**
     * Shared by the tap and long-press requests, so both use the same progress and success
     * handling.
     */
    private OnHttpRequestListener listener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {
            if (containerFragment instanceof PickImageFragment) {
                ((PickImageFragment) containerFragment).changeProgressVisibility(View.VISIBLE);
            } else {
                ((PickVideoFragment) containerFragment).changeProgressVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSuccess(Handler handler, final String response) throws Exception {
            // Closing goes through the handler passed in by the request, while the broadcast below
            // is sent directly from this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    containerFragment.closeFragment();
                }
            });

            // In gallery mode the raw response is forwarded to receivers of UPDATE_GALLERY.
            // Otherwise the response must parse as a user object, which replaces the current user
            // before that user's image is broadcast; a parse failure throws out of onSuccess.
            if (galleryId > 0) {
                Intent intent = new Intent("UPDATE_GALLERY");
                intent.putExtra("action", "from_intent");
                intent.putExtra("gallery", response);
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("USER_IMAGE_UPDATE");
                User.updateCurrentUser(User.convertJsonToUser(new JSONObject(response)));
                intent.putExtra("userImage", User.getCurrentUser().getImage());
                context.sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(int statusCode, String response) {
            // Failures and errors are only logged and the container stays open.
            Log.d("TAG", "failure, code: " + statusCode);
            Log.d("TAG", response);
        }

        @Override
        public void onPostRequest() {
            if (containerFragment instanceof PickImageFragment) {
                ((PickImageFragment) containerFragment).changeProgressVisibility(View.GONE);
            } else {
                ((PickVideoFragment) containerFragment).changeProgressVisibility(View.GONE);
            }
        }

        @Override
        public void onError(String msg) {
            Log.d("TAG", "error");
            Log.d("TAG", msg);
        }
    };

    public ImagesAdapter(Context context, BaseFragment containerFragment, int galleryId,
                         List<Image> images) {
        this.context = context;
        this.containerFragment = containerFragment;
        this.galleryId = galleryId;
        this.images = images;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_list_item2, viewGroup,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        // The callbacks below close over this Image, not over the position.
        final Image image = images.get(position);

        // Images that fail to load are dropped from the list
        Picasso.get().load(image.getImageUrl(context)).resize(200, 200)
                .into(viewHolder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // The item's place is looked up when the failure arrives, because the
                        // holder may show another row by then and removals may have shifted it.
                        int index = images.indexOf(image);
                        if (index != -1) {
                            images.remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                });
        // Only items with a positive thumbnail id get the play overlay; the else branch hides it
        // again on recycled rows.
        viewHolder.playImage.setVisibility(image.getThumbnailId() > 0 ? View.VISIBLE :
                View.GONE);
        // A recycled row shows this item's own selection mark.
        viewHolder.selectedContainer.setVisibility(image.isSelected() ? View.VISIBLE : View.GONE);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In gallery mode a tap only toggles the selection, and the overlay is set here
                // directly because no notify call is made.
                if (galleryId > 0) {
                    image.setSelected(!image.isSelected());
                    numberOfSelectedImages += image.isSelected() ? 1 : -1;
                    viewHolder.selectedContainer.setVisibility(image.isSelected() ?
                            View.VISIBLE : View.GONE);
                    // The container shows or hides its upload button from this flag, so the flag
                    // is recomputed after every toggle.
                    selectingMode = numberOfSelectedImages > 0;

                    if (containerFragment instanceof PickImageFragment) {
                        ((PickImageFragment) containerFragment).setSelectingMode(selectingMode);
                    } else {
                        ((PickVideoFragment) containerFragment).setSelectingMode(selectingMode);
                    }
                } else {
                    // In profile mode a single tap already sets this item as the main image.
                    new HttpRequest.Builder(context, containerFragment.getAttachedToContext(),
                            "profile/uploadMainImage", true, HttpMethod.POST).addToken()
                            .addParams("mediaId", image.getId()).start(listener);
                }
            }
        });
        viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While any item is selected, a long press does nothing but is still consumed.
                if (!selectingMode) {
                    if (galleryId > 0) {
                        // The endpoint follows the container type; for example, galleryId 7 inside
                        // PickImageFragment gives galleries/7/addImage and inside
                        // PickVideoFragment gives galleries/7/addVideo.
                        String path = "galleries/" + galleryId;
                        path += containerFragment instanceof PickImageFragment ? "/addImage" :
                                "/addVideo";
                        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(),
                                path, true, HttpMethod.POST).addToken()
                                .addParams("mediaId", image.getId()).start(listener);
                    } else {
                        new HttpRequest.Builder(context, containerFragment.getAttachedToContext(),
                                "profile/uploadMainImage", true, HttpMethod.POST).addToken()
                                .addParams("mediaId", image.getId()).start(listener);
                    }
                }

                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * container takes the clicks; selectedContainer is the overlay shown for selected items.
         */
        RelativeLayout container, selectedContainer;
        ImageView imageView;
        ImageView playImage;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_list_item2_image_view);
            container = itemView.findViewById(R.id.image_list_item2_container);
            selectedContainer = itemView.findViewById(R.id.image_list_item_2_selected_container);
            playImage = itemView.findViewById(R.id.image_list_item2_play_image);
        }
    }
}
