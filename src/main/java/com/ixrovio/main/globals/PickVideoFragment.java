/*
 * Lets the user add videos to a gallery or to their own media, by recording one with the camera,
 * picking one from the device gallery, or choosing videos already on the server. loadData creates
 * the list shared with the grid adapter and fetches videos from the "media" endpoint, refilling
 * that list on the UI thread. Camera and gallery results come back through onActivityResult, which
 * turns the returned URI into a file path and hands it to UploadMediaService. The upload-selected
 * button sends the ids of the selected list items to the same service. Each of these paths then
 * closes the screen, and galleryId from the arguments goes with every upload.
 */
package com.ixrovio.main.globals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.globals.images.ImagesAdapter;
import com.ixrovio.util.Consts;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;
import com.ixrovio.util.models.User;
import com.ixrovio.util.services.UploadMediaService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickVideoFragment extends BaseFragment {

    private boolean selectingMode;
    /**
     * Positive values name a gallery; 0, which getInt returns when the key is missing, falls into
     * the user-media branch of uploadVideoListener.
     */
    private int galleryId;

    /**
     * Created in loadData and handed to the adapter, which keeps reading this same instance, so it
     * is refilled in place rather than replaced.
     */
    private ArrayList<Image> videos;

    private Button recordVideoBtn;
    private Button chooseFromGalleryBtn;
    private Button uploadSelectedBtn;
    private RecyclerView videosRecycler;
    private TextView noVideosText;
    private ProgressBar progressBar;

    private ImagesAdapter videosAdapter;

    /**
     * Brackets an upload request: the progress bar shows in onPreRequest and hides in
     * onPostRequest, and onSuccess receives the server's response as a string.
     */
    private OnHttpRequestListener uploadVideoListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {
            changeProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(Handler handler, String s) throws Exception {
            // Closing is posted through the given handler, the same way the list update in
            // getGalleryVideos is, so it runs on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeFragment();
                }
            });

            // a gallery id means the video belongs to a gallery, otherwise it is the user's own media
            if (galleryId > 0) {
                // The receiver of "UPDATE_GALLERY" gets the raw response under "gallery" and
                // "from_intent" under "action".
                Intent updateGalleryData = new Intent("UPDATE_GALLERY");
                updateGalleryData.putExtra("action", "from_intent");
                updateGalleryData.putExtra("gallery", s);
                context.sendBroadcast(updateGalleryData);
            } else {
                Intent updateUserImage = new Intent("USER_IMAGE_UPDATE");
                // The response is parsed as a user and stored as the current user, and that user's
                // image is broadcast; a response that is not a JSON object throws here, out of
                // onSuccess.
                User.updateCurrentUser(User.convertJsonToUser(new JSONObject(s)));
                updateUserImage.putExtra("userImage", User.getCurrentUser().getImage());
                context.sendBroadcast(updateUserImage);
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            Toast.makeText(context, "failure, code: " + errorCode, Toast.LENGTH_SHORT).show();
            Log.d("TAG", "failure, code: " + errorCode);
            Log.d("TAG", errorMsg);
        }

        @Override
        public void onPostRequest() {
            changeProgressVisibility(View.GONE);
        }

        @Override
        public void onError(String errorMsg) {
            Toast.makeText(context, "error: " + errorMsg, Toast.LENGTH_SHORT).show();
            Log.d("TAG", "error");
            Log.d("TAG", errorMsg);
        }
    };

    public static BaseFragment getInstance(String title, int galleryId) {
        PickVideoFragment pickVideoFragment = new PickVideoFragment();
        pickVideoFragment.setTitle(title);
        pickVideoFragment.setGalleryId(galleryId);
        // Also kept in the arguments, so a fragment that the system recreates adds to the same
        // gallery.
        Bundle args = new Bundle();
        args.putInt("galleryId", galleryId);
        pickVideoFragment.setArguments(args);
        return pickVideoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGalleryId(getArguments().getInt("galleryId"));
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_video, container, false);
    }

    @Override
    public void findViews(View v) {
        recordVideoBtn = v.findViewById(R.id.fragment_pick_video_camera_button);
        chooseFromGalleryBtn = v.findViewById(R.id.fragment_pick_video_gallery_button);
        videosRecycler = v.findViewById(R.id.fragment_pick_video_videos_recycler);
        noVideosText = v.findViewById(R.id.fragment_pick_video_empty_videos_text_view);
        progressBar = v.findViewById(R.id.fragment_pick_video_progress_bar);
        uploadSelectedBtn = v.findViewById(R.id.fragment_pick_video_upload_selected_btn);

        // The camera is started only when some app can handle ACTION_VIDEO_CAPTURE; otherwise the
        // tap does nothing.
        recordVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {
                    // This request code marks a camera recording, and onActivityResult resolves it
                    // with getPath.
                    startActivityForResult(takeVideoIntent, Consts.REQUEST_VIDEO_CAPTURE);
                }
            }
        });

        chooseFromGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The chooser lists apps that can pick any video type.
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                // This request code marks a gallery pick, and onActivityResult resolves it with
                // getPath2.
                startActivityForResult(Intent.createChooser(intent, "Select Video"), Consts.REQUEST_VIDEO_FROM_GALLERY);
            }
        });

        uploadSelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps list order, and with nothing selected an empty list is still passed on.
                ArrayList<Image> videos = new ArrayList<>();
                for (int i = 0; i < PickVideoFragment.this.videos.size(); i++) {
                    if (PickVideoFragment.this.videos.get(i).isSelected()) {
                        videos.add(PickVideoFragment.this.videos.get(i));
                    }
                }
                uploadMultipleVideos(videos);
            }
        });
    }

    @Override
    public void loadData() {
        videos = new ArrayList<>();
        // Two columns.
        videosRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter gets the same list object that getGalleryVideos later refills, plus the
        // gallery id.
        videosAdapter = new ImagesAdapter(context, this, galleryId, videos);
        videosRecycler.setAdapter(videosAdapter);

        // Runs each time loadData runs, and the empty grid stays as it is until the response
        // arrives.
        getGalleryVideos();
    }

    private void getGalleryVideos() {
        // A GET to "media" with mediaType=video and the user's token; the boolean argument and
        // attachedToContext are passed through to HttpRequest.
        new HttpRequest.Builder(context, this.attachedToContext, "media", true, HttpMethod.GET)
                .addParams("mediaType", "video")
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        changeProgressVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String s) throws Exception {
                        Log.d("TAG", "data: " + s);
                        // Parsing happens before anything is posted, so a malformed response
                        // throws before the shared list is touched.
                        final ArrayList<Image> newVideos = Image.convertJSONToArray(new JSONArray(s));

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list shared with the adapter is refilled on the UI thread,
                                // where the adapter reads it, and the adapter is told.
                                videos.clear();
                                videos.addAll(newVideos);
                                videosAdapter.notifyDataSetChanged();
                                // Only one of the two views is made visible, and this code never
                                // hides either of them.
                                if (videos.isEmpty()) {
                                    noVideosText.setVisibility(View.VISIBLE);
                                } else {
                                    videosRecycler.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Toast.makeText(context, "failure, code: " + errorCode, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "failure, code: " + errorCode);
                        Log.d("TAG", errorMsg);
                    }

                    @Override
                    public void onPostRequest() {
                        changeProgressVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Toast.makeText(context, "error: " + errorMsg, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "error");
                        Log.d("TAG", errorMsg);
                    }
                });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result is handled 200 ms later through a new Handler on the calling thread, and a
        // result other than RESULT_OK uploads nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestCode == Consts.REQUEST_VIDEO_CAPTURE) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri videoUri = data.getData();
                        uploadVideo(getPath(videoUri));
                    }
                } else if (requestCode == Consts.REQUEST_VIDEO_FROM_GALLERY) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri videoUri = data.getData();
                        uploadVideo(getPath2(videoUri));
                    }
                    // The superclass is called only for a gallery pick. Camera results never reach
                    // it.
                    PickVideoFragment.super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }, 200);
    }


    private void uploadVideo(String videoPath) {
        // A pick that gave no file path has nothing to upload, so it is not reported as uploading.
        if (videoPath == null) return;
        // Sends service_type 1 with a local file path under video_uri, whereas
        // uploadMultipleVideos sends service_type 2 with server ids under chosen_ids.
        Intent uploadVideoIntent = new Intent(context, UploadMediaService.class);
        uploadVideoIntent.putExtra("service_type", 1);
        uploadVideoIntent.putExtra("gallery_id", galleryId);
        uploadVideoIntent.putExtra("video_uri", videoPath);
        context.startService(uploadVideoIntent);

        // The dialog has no title, an OK button and an empty dismiss callback, and it is shown
        // before the fragment closes.
        DialogManager.getAlertDialogInstance(context, null, "ניתן להמשיך להשתמש באפליקציה, הסרטון יעלה ברקע", getString(R.string.ok), false, new DialogManager.OnAlertDismissListener() {
            @Override
            public void onDismiss() {

            }
        }).show(getFragmentManager(), null);

        // The screen closes right after the service starts, and the upload itself carries on in
        // the service.
        closeFragment();
    }

    /**
     * Reads the file path from the DATA column. Like getPath, it returns null when the resolver
     * gives no cursor or no row.
     */
    public String getPath2(Uri uri) {
        // Images.Media.DATA is the same "_data" column that video rows have, so the query works
        // for video URIs too.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        // Only the first row is read.
        String absoluteUrl = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(projection[0])) : null;
        cursor.close();
        return absoluteUrl;
    }

    /**
     * Returns null when the resolver gives no cursor or no row. The column is looked up with
     * getColumnIndexOrThrow, so a missing DATA column throws instead of returning -1.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String s = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return s;
    }

    private void uploadMultipleVideos(ArrayList<Image> videos) {
        // Joins ids with commas and no trailing comma, so ids 4, 7 and 9 give "4,7,9"; an empty
        // list gives "" and the service is still started.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            stringBuilder.append(videos.get(i).getId());
            if (i < videos.size() - 1) {
                stringBuilder.append(",");
            }
        }

        Intent uploadImageIntent = new Intent(context, UploadMediaService.class);
        uploadImageIntent.putExtra("service_type", 2);
        uploadImageIntent.putExtra("gallery_id", galleryId);
        uploadImageIntent.putExtra("chosen_ids", stringBuilder.toString());
        context.startService(uploadImageIntent);

        closeFragment();
    }

    /**
     * Called from the HTTP callbacks, and it needs findViews to have bound progressBar first.
     */
    public void changeProgressVisibility(int progressBarVisibility) {
        this.progressBar.setVisibility(progressBarVisibility);
    }

    public void setGalleryId(int galleryId) {
        this.galleryId = galleryId;
    }

    /**
     * Touches uploadSelectedBtn, so it can only be called after findViews; the button is visible
     * only while selecting mode is on.
     */
    public void setSelectingMode(boolean selectingMode) {
        this.uploadSelectedBtn.setVisibility(selectingMode ? View.VISIBLE : View.GONE);
        this.selectingMode = selectingMode;
    }
}
