/*
 * Uploads media to the server from a started Android service. Each start intent names a gallery id
 * and one of four upload types; onStartCommand hands it to handleIntent, which dispatches to the
 * matching upload method. A single file goes up as a multipart image request, while media ids
 * chosen in advance go up together as one POST parameter. Results leave the service only as
 * broadcasts: gallery updates, the new user image, out-of-space, toast text and storage warnings.
 * Fields type, galleryId and imageSize are overwritten by each start, so the upload paths copy
 * them into their listeners before the asynchronous requests run.
 */
package com.ixrovio.util.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.ImageUploadHttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onBind returns null, so the service is used only through startService, and its fields hold the
 * values of the latest start alone.
 */
public class UploadMediaService extends Service {


    /**
     * Intent extra key for the upload type. Any value other than the four codes below, including
     * the -1 default when the extra is absent, makes handleIntent do nothing.
     */
    public static final String SERVICE_TYPE = "service_type";

    /**
     * Type codes read by handleIntent. Among these, storage is counted only for UPLOAD_IMAGE, in
     * uploadImageListener, and for UPLOAD_VIDEO, in its thumbnail listener.
     */
    public static final int UPLOAD_VIDEO = 1;
    public static final int UPLOAD_MULTIPLE_VIDEOS = 2;
    public static final int UPLOAD_IMAGE = 3;
    public static final int UPLOAD_MULTIPLE_IMAGES = 4;

    /**
     * Extra keys: a local image path for UPLOAD_IMAGE, a video path that is passed both to
     * ThumbnailUtils and to File for UPLOAD_VIDEO, a string sent unchanged as the mediaId
     * parameter by both multiple uploads, and the target gallery, without which the start is
     * ignored.
     */
    public static final String FILE_PATH = "file_path";
    public static final String VIDEO_URI = "video_uri";
    public static final String CHOSEN_IDS = "chosen_ids";
    public static final String GALLERY_ID = "gallery_id";

    /**
     * A listener for one image request, with the gallery id, service type and image size of the
     * start that made it, so a later start's values don't reach an earlier upload's answer.
     */
    private OnHttpRequestListener<String> uploadImageListener(final int galleryId, final int type, final long imageSize) {
        return new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                Log.d("TAG", "pre");
            }

            @Override
            public void onSuccess(Handler handler, String response) throws Exception {
                // Used by the single and multiple image uploads. A positive gallery id means gallery
                // media; otherwise the response is parsed as the updated user.
                if(galleryId > 0){
                    Intent intent = new Intent("UPDATE_GALLERY");
                    intent.putExtra("action", "from_intent");
                    intent.putExtra("gallery", response);
                    sendBroadcast(intent);
                }else{
                    Intent intent = new Intent("USER_IMAGE_UPDATE");
                    User.updateCurrentUser(User.convertJsonToUser(new JSONObject(response)));
                    intent.putExtra("userImage", User.getCurrentUser().getImage());
                    sendBroadcast(intent);
                }
                // Only a single image upload counts storage here, since only that path measures a
                // file; for UPLOAD_MULTIPLE_IMAGES the size passed in does not come from this
                // request.
                if (type == UPLOAD_IMAGE)
                    addStorage(imageSize);
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showToast("failure, code: " + statusCode);
                Log.d("TAG", "failure, code: " + statusCode);
                Log.d("TAG", response);

                // 507 is the HTTP Insufficient Storage status, which is broadcast as out_of_space
                // in addition to the toast above.
                if (statusCode == 507) {
                    sendBroadcast(new Intent("out_of_space"));
                }
            }

            @Override
            public void onPostRequest() {
                stopSelf();
            }

            @Override
            public void onError(String errorMessage) {
                showToast("error: " + errorMessage);
                Log.d("TAG", "error");
                Log.d("TAG", errorMessage);
            }
        };
    }

    /**
     * State of the latest start only. Every start overwrites these fields, which is why the
     * listeners and upload paths work on copies.
     */
    private int type;
    private int galleryId;
    private long imageSize;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing gallery id leaves -1 and the intent is dropped without calling stopSelf. A
        // value of 0 or another negative still passes, and for a single image it selects the
        // profile-image upload.
        galleryId = intent.getIntExtra(GALLERY_ID, -1);
        if(galleryId != -1){
            handleIntent(intent);
        }
        // Not sticky: once killed, the service is not restarted with a null intent, which
        // getIntExtra above would dereference.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        type = intent.getIntExtra(SERVICE_TYPE, -1);
        String videoUri, filePath, ids;

        switch (type) {
            case UPLOAD_VIDEO:
                //upload 1 video
                videoUri = intent.getStringExtra(VIDEO_URI);
                // A missing or empty extra makes no request, and nothing calls stopSelf for this
                // start.
                if (videoUri != null && !videoUri.isEmpty()) {
                    uploadVideo(videoUri);
                }
                break;
            case UPLOAD_MULTIPLE_VIDEOS:
                //upload multiple videos
                ids = intent.getStringExtra(CHOSEN_IDS);
                if (ids != null && !ids.isEmpty()) {
                    uploadMultipleVideos(ids);
                }
                break;
            case UPLOAD_IMAGE:
                //upload image
                filePath = intent.getStringExtra(FILE_PATH);
                if (filePath != null && !filePath.isEmpty()) {
                    uploadImage(filePath);
                }
                break;
            case UPLOAD_MULTIPLE_IMAGES:
                //upload multiple images
                ids = intent.getStringExtra(CHOSEN_IDS);
                if (ids != null && !ids.isEmpty()) {
                    uploadMultipleImages(ids);
                }
                break;
            default:
                break;
        }
    }

    private void uploadVideo(String videoUri) {

        // This upload's own gallery: a later start changes the field while the requests run.
        final int galleryId = this.galleryId;
        // The thumbnail is built before the first request, so it must exist by the time the video
        // upload succeeds and the nested thumbnail request starts. A video the platform can't take
        // a frame of has none, and is not uploaded.
        final File thumbnail = getThumbnailFromUri(videoUri);
        if (thumbnail == null) {
            showToast(getString(R.string.there_problem_try_again_later));
            stopSelf();
            return;
        }

        // The video file is sent under the multipart field name "image", as the images are. Only
        // this request's success leads to the thumbnail request.
        new ImageUploadHttpRequest.Builder(this, "galleries/" + galleryId + "/add/video", true, "image", new File(videoUri))
                .addToken()
                .start(new OnHttpRequestListener<String>() {

                    @Override
                    public void onPreRequest() {
                        Log.d("TAG", "pre");
                    }

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {

                        // The answer holds the gallery's media array, and the newly added video is
                        // taken to be its last entry. An empty array makes getJSONObject(-1) throw
                        // a JSONException out of onSuccess, so no thumbnail is sent.
                        JSONArray array = new JSONObject(response).getJSONArray("media");
                        JSONObject jsonObject = array.getJSONObject(array.length() - 1);

                        // attach the generated thumbnail to the newly added media item
                        new ImageUploadHttpRequest.Builder(UploadMediaService.this, "media/" + jsonObject.getInt("id") + "/" + galleryId + "/addThumbnail", true, "image", thumbnail)
                                .addToken()
                                .start(new OnHttpRequestListener<String>() {

                                    @Override
                                    public void onPreRequest() {
                                        Log.d("TAG", "pre");
                                    }

                                    @Override
                                    public void onSuccess(Handler handler, String response) throws Exception {
                                        Log.d("TAG", "success");
                                        Log.d("TAG", response);
                                        Intent i = new Intent("UPDATE_GALLERY");
                                        i.putExtra("action", "from_intent");
                                        i.putExtra("gallery", response);
                                        sendBroadcast(i);

                                        // Both files are counted once the thumbnail is attached.
                                        // For example, a 10,000,000-byte video plus a 40,000-byte
                                        // thumbnail adds 10,040,000 to the used storage.
                                        addStorage(new File(videoUri).length() + thumbnail.length());
                                        showToast(getString(R.string.video_uploaded_successfully));
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String response) {
                                        showToast("fail: " + statusCode);
                                        Log.d("TAG", "fail: " + statusCode);
                                        Log.d("TAG", "message: " + response);
                                        if (statusCode == 507) {
                                            sendBroadcast(new Intent("out_of_space"));
                                        }
                                    }

                                    @Override
                                    public void onPostRequest() {
                                        // Only this inner listener stops the service on the video
                                        // path. The outer listener's onPostRequest just logs, so
                                        // the service keeps running while the thumbnail request is
                                        // still in flight.
                                        stopSelf();
                                        Log.d("TAG", "post");
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        showToast("error: " + errorMessage);
                                        Log.d("TAG", "error: " + errorMessage);
                                    }
                                });

                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // Here an out-of-space answer is broadcast instead of a toast, while the
                        // thumbnail listener sends both.
                        if (statusCode == 507) {
                            sendBroadcast(new Intent("out_of_space"));
                        } else {
                            showToast("failure: " + statusCode + ", " + response);
                        }
                        Log.d("TAG", "failure: " + statusCode + ", " + response);
                    }

                    @Override
                    public void onPostRequest() {
                        Log.d("TAG", "post");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showToast("error:" + errorMessage);
                        Log.d("TAG", "error:" + errorMessage);
                    }
                });

    }

    private File getThumbnailFromUri(String videoUri) {

        // Null when the platform cannot read the path as a video; the caller then stops.
        Bitmap thmbtiny = ThumbnailUtils.createVideoThumbnail(videoUri, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thmbtiny == null) {
            return null;
        }
        Bitmap thmb;
        // crop the centre square of the thumbnail
        int x, y, z;
        // For a 512x384 frame, x = 384, y = 0 and z = (512 - 384) / 2 = 64, so createBitmap takes
        // the 384x384 square starting at column 64. A portrait or square frame is cut vertically
        // instead, with z = 0.
        if (thmbtiny.getWidth() > thmbtiny.getHeight()) {
            x = thmbtiny.getHeight();
            y = 0;
            z = (thmbtiny.getWidth() - x) / 2;
        } else {
            x = thmbtiny.getWidth();
            y = (thmbtiny.getHeight() - x) / 2;
            z = 0;
        }
        thmb = Bitmap.createBitmap(thmbtiny, z, y, x, x);
        // A millisecond-stamped name in the app's cache directory keeps successive thumbnails
        // apart. The quality value of 100 has no effect on PNG, which is lossless.
        File f = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(f);
            thmb.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("TAG", "error converting bitmap to file");
        }
        return f;
    }

    private void uploadMultipleVideos(String chosenIds) {
        // This upload's own gallery: a later start changes the field while the request runs.
        final int galleryId = this.galleryId;
        // All chosen ids travel in one POST as a single mediaId parameter, so the server adds them
        // in one request and no storage is counted on this path.
        new HttpRequest.Builder(this, true, "galleries/" + galleryId + "/add/video", true, HttpMethod.POST)
                .addToken()
                .addParams("mediaId", chosenIds)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        Log.d("TAG", "pre");
                    }

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {
                        // A gallery id of 0 or below sends no broadcast, though the service is
                        // still stopped in onPostRequest.
                        if(galleryId > 0){
                            Intent intent = new Intent("UPDATE_GALLERY");
                            intent.putExtra("action", "from_intent");
                            intent.putExtra("gallery", response);
                            sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        showToast("failure, code: " + statusCode);
                        Log.d("TAG", "failure, code: " + statusCode);
                        Log.d("TAG", response);

                        if (statusCode == 507) {
                            sendBroadcast(new Intent("out_of_space"));
                        }
                    }

                    @Override
                    public void onPostRequest() {
                        stopSelf();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showToast("error: " + errorMessage);
                        Log.d("TAG", "error");
                        Log.d("TAG", errorMessage);
                    }
                });
    }

    private void uploadImage(String filePath) {

        // The path is turned into a content URI through the app's FileProvider authority and read
        // through the content resolver. If opening it throws FileNotFoundException, the catch
        // below stops the service.
        Uri uri = FileProvider.getUriForFile(this, "com.ixrovio.provider", new File(filePath));

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            // Storage is counted once the upload succeeds (uploadImageListener).
            imageSize = new File(filePath).length();

            // A positive gallery id adds the image to that gallery. Otherwise the image goes to
            // the profile's main image, and the listener then rebuilds the current user from the
            // answer.
            if (galleryId > 0) {
                new ImageUploadHttpRequest.Builder(this, "galleries/" + galleryId + "/add/image", true, "image", inputStream)
                        .addToken()
                        .start(uploadImageListener(galleryId, type, imageSize));
            } else {
                new ImageUploadHttpRequest.Builder(this, "profile/uploadMainImage", true, "image", inputStream)
                        .addToken()
                        .start(uploadImageListener(galleryId, type, imageSize));
            }

        } catch (FileNotFoundException e) {
            Log.d("TAG", "uploadImage fileNotFoundException: " + e);
            stopSelf();
        }
    }

    private void uploadMultipleImages(String chosenIds) {
        //upload all at once
        new HttpRequest.Builder(this, true, "galleries/" + galleryId + "/add/image", true, HttpMethod.POST)
                .addToken()
                .addParams("mediaId", chosenIds)
                .start(uploadImageListener(galleryId, type, imageSize));
    }

    /**
     * Both callers pass byte counts from File.length(), and the amount is added unchanged to the
     * profile's used storage.
     */
    private void addStorage(double newStorage) {
        Profile currentProfile = Profile.getCurrentProfile();
        Log.d("TAG", "newStorage: " + newStorage + " usedStorage: " + currentProfile.getUsedStorage());

        currentProfile.setUsedStorage(currentProfile.getUsedStorage() + newStorage);
        // This toast broadcast carries no message extra.
        showToast(null);

        // The warning is sent on every addition while usage stays at or above 75 percent, not only
        // when usage first crosses that line.
        if (GlobalMethods.calculateStorageUsePercentage() >= 75) {
            sendBroadcast(new Intent("storage_use_75_percent"));
        }
    }

    /**
     * The service shows nothing itself; it only broadcasts toast_message. A null message sends the
     * intent without a message extra.
     */
    private void showToast(String message) {
        Intent intent = new Intent("toast_message");
        if (message != null) {
            intent.putExtra("message", message);
        }
        sendBroadcast(intent);
    }


    /**
     * Binding is not supported, so clients reach the service only through startService with the
     * extras above.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
