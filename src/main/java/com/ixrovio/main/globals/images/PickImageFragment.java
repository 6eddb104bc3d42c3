/*
 * Lets the user add an image either to a gallery (positive galleryId) or as the profile image
 * (galleryId left at 0), taken from the camera, the device gallery or media already on the server.
 * Camera and gallery results pass through a square crop into outputFile, which UploadMediaService
 * then uploads. The request codes in onActivityResult chain capture or pick to the crop, and the
 * crop to the upload. Server media is fetched in loadData and shown through ImagesAdapter, which
 * calls back into changeProgressVisibility and setSelectingMode; in gallery mode the selected
 * items are sent as one id list. The fragment closes as soon as an upload is handed to the
 * service.
 */
package com.ixrovio.main.globals.images;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.util.Consts;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;
import com.ixrovio.util.models.User;
import com.ixrovio.util.services.UploadMediaService;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickImageFragment extends BaseFragment {

    private int galleryId;
    private View emptyImagesTV;
    private View progressBar;
    private RecyclerView imagesRecyclerView;
    /**
     * Filled in loadData and shared with ImagesAdapter, which removes items whose image fails to
     * load.
     */
    private ArrayList<Image> images;
    /**
     * Crop destination and upload source; created in loadData and restored in onCreate.
     */
    private File outputFile;
    private File imageFile;
    /**
     * Camera output file, set when the camera opens and read back in onActivityResult.
     */
    File file;
    private Button uploadSelectedBtn;
    private boolean selectingMode;

    /**
     * Stores the gallery both in the field and in the arguments. The overload without a gallery
     * sets neither, so galleryId stays 0 and the fragment works in profile mode.
     */
    public static BaseFragment getInstance(String title, int galleryId) {
        PickImageFragment fragment = new PickImageFragment();
        fragment.setTitle(title);
        fragment.setGalleryId(galleryId);
        // Also kept in the arguments, so a fragment that the system recreates adds to the same
        // gallery.
        Bundle args = new Bundle();
        args.putInt("galleryId", galleryId);
        fragment.setArguments(args);
        return fragment;
    }

    public static BaseFragment getInstance(String title) {
        PickImageFragment fragment = new PickImageFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, which again means profile mode.
            setGalleryId(getArguments().getInt("galleryId"));
        }
        // A camera or crop result that reaches a recreated fragment, e.g. after the process was
        // killed while the camera was open, still finds its files.
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
            outputFile = (File) savedInstanceState.getSerializable("outputFile");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both files are saved even when still null, for example when the camera was never opened.
        outState.putSerializable("file", file);
        outState.putSerializable("outputFile", outputFile);
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_image, container, false);
    }

    @Override
    public void findViews(View root) {
        root.findViewById(R.id.fragment_pick_image_camera_button).setOnClickListener(
                openCameraClickListener);
        root.findViewById(R.id.fragment_pick_image_gallery_button).setOnClickListener(
                openGalleryClickListener);
        imagesRecyclerView = root.findViewById(R.id.fragment_pick_image_images_recycler);
        progressBar = root.findViewById(R.id.fragment_pick_image_progress_bar);
        emptyImagesTV = root.findViewById(R.id.fragment_pick_image_empty_images_text_view);
        uploadSelectedBtn = root.findViewById(R.id.fragment_pick_image_upload_selected_btn);
        // Collects every item whose selected flag is set, in list order, and sends their ids to
        // the upload service in one request.
        uploadSelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> imagesToUpload = new ArrayList<>();

                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).isSelected()) {
                        imagesToUpload.add(images.get(i));
                    }
                }

                uploadMultipleImages(imagesToUpload);
            }
        });
    }

    @Override
    public void loadData() {
        // A fresh list on each call; the adapter built on success shares it.
        images = new ArrayList<>();

        // The same fixed file name is used for every crop. createNewFile returns false without
        // error when the file already exists, and a thrown failure is only printed while the crop
        // still targets this path.
        outputFile = new File(Environment.getExternalStorageDirectory(), "tempImage2.jpg");

        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Requests the media filtered to the image type, with the token attached.
        new HttpRequest.Builder(context, attachedToContext, "media", true, HttpMethod.GET)
                .addParams("mediaType", "image")
                .addToken()
                .start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                changeProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String response) throws Exception {
                Log.d("TAG", "data: " + response);
                // A response that is not a JSON array throws out of onSuccess before the list is
                // touched.
                ArrayList<Image> arr = Image.convertJSONToArray(new JSONArray(response));
                // Filled in place rather than reassigned, so the upload button and the new adapter
                // see the same list object.
                images.clear();
                images.addAll(arr);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result only shows the empty text; the recycler keeps the
                        // visibility the layout gives it.
                        if (images.isEmpty()) {
                            emptyImagesTV.setVisibility(View.VISIBLE);
                        } else {
                            imagesRecyclerView.setVisibility(View.VISIBLE);
                            // Two-column grid; a new adapter is built on each successful load.
                            imagesRecyclerView.setLayoutManager(
                                    new GridLayoutManager(context, 2));
                            ImagesAdapter adapter = new ImagesAdapter(context,
                                    PickImageFragment.this, galleryId, images);
                            imagesRecyclerView.setAdapter(adapter);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Failures and errors are shown as a short toast and logged, and the list stays as
                // it was.
                Toast.makeText(context, "failure, code: " + statusCode, Toast.LENGTH_SHORT).show();
                Log.d("TAG", "failure, code: " + statusCode);
                Log.d("TAG",response);
            }

            @Override
            public void onPostRequest() {
                changeProgressVisibility(View.GONE);
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(context, "error: " + msg, Toast.LENGTH_SHORT).show();
                Log.d("TAG", "error");
                Log.d("TAG", msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Consts.REQUEST_IMAGE_CAPTURE) {
            // A cancelled or failed capture does nothing.
            if (resultCode == Activity.RESULT_OK) {
                // Reads the camera output from the file created in openCameraClickListener, or
                // restored in onCreate when the fragment was recreated meanwhile.
                sendImageForCropping(FileProvider.getUriForFile(context,
                        "com.ixrovio.provider", file));
            }
        } else if (requestCode == Consts.REQUEST_PICK_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked image's content Uri comes from the result intent's data.
                sendImageForCropping(data.getData());
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // The crop was told to write into outputFile, which uploadImage sends by path.
                uploadImage();
            }
        }
    }

    private void sendImageForCropping(Uri sourceUri) {
        // The crop destination is exposed through the same FileProvider authority as the camera
        // file. The crop is forced square with a maximum size of 1080 by 1080 pixels, and starting
        // it with this fragment routes its result back to onActivityResult here with
        // Crop.REQUEST_CROP.
        Crop.of(sourceUri, FileProvider.getUriForFile(context, "com.ixrovio.provider",
                outputFile)).asSquare().withMaxSize(1080, 1080)
                .start(context, this);
    }

    private void uploadImage() {
        // Gallery mode passes the positive id and profile mode passes 0. The fragment closes at
        // once, and the service carries out the upload.
        Intent intent = new Intent(context, UploadMediaService.class);
        intent.putExtra("service_type", 3);
        intent.putExtra("gallery_id", galleryId);
        intent.putExtra("file_path", outputFile.getAbsolutePath());

        context.startService(intent);
        closeFragment();
    }

    private void uploadMultipleImages(ArrayList<Image> images) {
        // Joins the ids with commas and puts no separator after the last one; for example, ids 5,
        // 9 and 12 give 5,9,12.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            ids.append(images.get(i).getId());
            if (i < images.size() - 1) {
                ids.append(",");
            }
        }

        Intent intent = new Intent(context, UploadMediaService.class);
        // Sent as type 4 together with the gallery id; as in uploadImage, the fragment closes
        // right away.
        intent.putExtra("service_type", 4);
        intent.putExtra("gallery_id", galleryId);
        intent.putExtra("chosen_ids", ids.toString());

        context.startService(intent);
        closeFragment();
    }

    private View.OnClickListener openCameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The fixed file name is reused on every capture, and createNewFile leaves an existing
            // file in place. A failure is only logged, and the camera is still started with this
            // path.
            file = new File(Environment.getExternalStorageDirectory(), "imageCapture.jpg");
            try {
                file.createNewFile();
                Log.d("TAG", "file created: " + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("TAG", "file can't created");
            }
            // The camera app writes the photo into this content Uri instead of returning it in the
            // result data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,
                    "com.ixrovio.provider", file));

            startActivityForResult(intent, Consts.REQUEST_IMAGE_CAPTURE);
        }
    };

    private View.OnClickListener openGalleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any image type may be picked; the chosen Uri arrives in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, Consts.REQUEST_PICK_FROM_GALLERY);
        }
    };

    /**
     * Also called by ImagesAdapter's request listener, so findViews must have set progressBar
     * first.
     */
    public void changeProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setGalleryId(int galleryId) {
        this.galleryId = galleryId;
    }

    /**
     * Called by ImagesAdapter after each selection toggle; it shows the upload button while
     * selecting and hides it otherwise.
     */
    public void setSelectingMode(boolean selectingMode) {
        uploadSelectedBtn.setVisibility(selectingMode ? View.VISIBLE : View.GONE);
        this.selectingMode = selectingMode;
    }

    private OnHttpRequestListener uploadImageListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {
            changeProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(Handler handler, final String response) throws Exception {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeFragment();
                }
            });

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
            Toast.makeText(context, "failure, code: " + statusCode, Toast.LENGTH_SHORT).show();
            Log.d("TAG", "failure, code: " + statusCode);
            Log.d("TAG", response);
        }

        @Override
        public void onPostRequest() {
            changeProgressVisibility(View.GONE);
        }

        @Override
        public void onError(String msg) {
            Toast.makeText(context, "error: " + msg, Toast.LENGTH_SHORT).show();
            Log.d("TAG", "error");
            Log.d("TAG", msg);
        }
    };
}
