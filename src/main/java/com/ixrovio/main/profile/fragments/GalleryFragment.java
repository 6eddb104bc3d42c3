/*
 * Shows one gallery's media, fetched by its id, as two two-column grids (photos and videos), and
 * lets the user add photos or videos, rename the gallery or delete it from a floating action menu.
 * getInstance stores the id, then loadData builds the lists, adapters and handler and calls
 * getGallery. getGallery splits the server's media into images and videos by thumbnail id, and
 * uploadImage and the update broadcast repeat that same split. Picker results return through
 * onActivityResult, which routes them to uploadImage or uploadVideo. Three broadcast receivers
 * link other screens: two registered between onStart and onStop open the pickers once permission
 * is granted, and one registered between onCreate and onDestroy replaces the gallery from a JSON
 * extra.
 */
package com.ixrovio.main.profile.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.globals.PickVideoFragment;
import com.ixrovio.main.globals.images.PickImageFragment;
import com.ixrovio.main.profile.adapters.ImagesAdapter;
import com.ixrovio.util.Consts;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.ImageUploadHttpRequest;
import com.ixrovio.util.http.MultiPartNew;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.Image;
import com.ixrovio.util.permissions.PermissionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends BaseFragment {

    /**
     * Server id of the shown gallery. It is set only through getInstance and setId, and it goes
     * into every request path, both picker fragments and both adapters.
     */
    private int id;
    private LinearLayout photosContainer, videosContainer;
    private TextView noPhotosContainer, questionMark;
    private FloatingActionButton addPhotoBtn, addVideoBtn, changeNameBtn, deleteGalleryBtn;
    private ProgressBar progressBar;
    private FloatingActionMenu fab;
    private RecyclerView photosRecycler, videosRecycler;
    /**
     * media holds every item of the last parsed gallery, and images and videos hold its two
     * halves. images and videos are the list objects handed to the adapters in loadData, so every
     * refresh clears and refills them in place rather than assigning new lists.
     */
    private ArrayList<Image> images, media, videos;
    private ImagesAdapter imagesAdapter, videosAdapter;
    /**
     * Camera target written by takeNewPhoto and read back in onActivityResult for
     * REQUEST_IMAGE_CAPTURE, so a capture has to be started before its result can be uploaded.
     */
    private File file;
    /**
     * Last gallery parsed from a server response or a broadcast. changeGalleryName writes the new
     * name into it, and getGallery reads isMain from it to decide which menu buttons stay.
     */
    private Gallery gallery;
    /**
     * Created in loadData on the calling thread's looper. uploadImages posts its toasts and
     * progress-bar changes through it, so loadData has to run before that upload starts.
     */
    private Handler handler;
    /**
     * Broadcast actions that open the image or video picker for this gallery when received; the
     * receivers read no extras from them.
     */
    public static final String PERMISSION_GRANTED_IMAGE = "permission_granted_image";
    public static final String PERMISSION_GRANTED_VIDEO = "permission_granted_video";
    /**
     * Opens the image picker when a PERMISSION_GRANTED_IMAGE broadcast arrives. This is the route
     * taken when the add-photo button found that permission still had to be requested.
     */
    private BroadcastReceiver permissionGrantedImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(PickImageFragment.getInstance("הוספת תמונה לגלריה", id), true);
        }
    };
    /**
     * Counterpart of the image receiver: opens the video picker for this gallery on
     * PERMISSION_GRANTED_VIDEO.
     */
    private BroadcastReceiver permissionGrantedVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(PickVideoFragment.getInstance(getString(R.string.add_video_to_gallery), id), true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are added here and removed in onStop, so a granted-permission broadcast
        // opens a picker only while the fragment is started.
        registerAppReceiver(permissionGrantedImageReceiver, new IntentFilter(PERMISSION_GRANTED_IMAGE));
        registerAppReceiver(permissionGrantedVideoReceiver, new IntentFilter(PERMISSION_GRANTED_VIDEO));
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * sent by other apps are not delivered to it. Older versions use the two-argument overload,
     * which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the registrations in onStart, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(permissionGrantedImageReceiver);
        context.unregisterReceiver(permissionGrantedVideoReceiver);
    }

    /**
     * Factory used in place of a constructor. It sets the title and the gallery id, and both must
     * be in place before loadData sends any request.
     */
    public static BaseFragment getInstance(String title, int id) {
        GalleryFragment fragment = new GalleryFragment();
        fragment.setTitle(title);
        fragment.setId(id);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. Views are looked up in findViews, and data is loaded in
        // loadData.
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void findViews(View view) {
        addPhotoBtn = view.findViewById(R.id.fragment_gallery_add_photo_btn);
        addVideoBtn = view.findViewById(R.id.fragment_gallery_add_video_btn);
        changeNameBtn = view.findViewById(R.id.fragment_gallery_change_name_btn);
        deleteGalleryBtn = view.findViewById(R.id.fragment_gallery_delete_gallery_btn);
        progressBar = view.findViewById(R.id.fragment_gallery_progress_bar);
        fab = view.findViewById(R.id.fab);
        photosRecycler = view.findViewById(R.id.fragment_gallery_photos_recycler);
        videosRecycler = view.findViewById(R.id.fragment_gallery_videos_recycler);
        questionMark = view.findViewById(R.id.fragment_gallery_question_mark);
        photosContainer = view.findViewById(R.id.fragment_gallery_photos_container);
        noPhotosContainer = view.findViewById(R.id.fragment_gallery_no_photos_container);
        videosContainer = view.findViewById(R.id.fragment_gallery_videos_container);

        // When needToGetPermission returns false, the image picker opens at once. When it returns
        // true, nothing opens here, and the picker waits for the PERMISSION_GRANTED_IMAGE
        // broadcast.
        addPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PermissionManager.needToGetPermission((Activity) context, 6, "android.permission.WRITE_EXTERNAL_STORAGE"))
                    changeFragment(PickImageFragment.getInstance("הוספת תמונה לגלריה", id), true);

                // The menu closes without animation on every click, whether or not the picker
                // opened.
                fab.close(false);
            }
        });

        // Same two-way flow as the photo button, with the video picker and
        // PERMISSION_GRANTED_VIDEO as the deferred route.
        addVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PermissionManager.needToGetPermission((Activity) context, 7, "android.permission.WRITE_EXTERNAL_STORAGE"))
                    changeFragment(PickVideoFragment.getInstance(getString(R.string.add_video_to_gallery),id),true);

                fab.close(false);
            }
        });


        // Shows a single-button alert built from the long_click_to_delete string; dismissing it
        // runs an empty listener, so nothing else happens.
        questionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.getAlertDialogInstance(context, null, getString(R.string.long_click_to_delete),
                        getString(R.string.understood), false, new DialogManager.OnAlertDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        }).show(getFragmentManager(), null);
                fab.close(false);
            }
        });

        // Opens a text input dialog. Confirming passes the typed text to changeGalleryName, and
        // cancelling does nothing.
        changeNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.getInputDialogInstance(context, getFragmentManager(), getString(R.string.change_name),
                        getString(R.string.name), getString(R.string.confirm), getString(R.string.cancel), false,
                        InputType.TYPE_CLASS_TEXT, new DialogManager.OnInputConfimrOrCancelListener() {

                            @Override
                            public void onConfirm(String input) {
                                changeGalleryName(input);
                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                fab.close(false);
            }
        });

        deleteGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the delete request straight away. The result is handled in deleteGallery's
                // callbacks, and the menu closes without waiting for it.
                deleteGallery();
                fab.close(false);
            }
        });
    }

    @Override
    public void loadData() {
        // Order matters: the lists and adapters must exist before getGallery, because its callback
        // clears and refills the lists and notifies both adapters.
        handler = new Handler();
        images = new ArrayList<>();
        media = new ArrayList<>();
        videos = new ArrayList<>();
        // Photos and videos each use a two-column grid, and each has its own adapter over its own
        // list.
        photosRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        imagesAdapter = new ImagesAdapter(context, images, id, this);
        photosRecycler.setAdapter(imagesAdapter);
        videosRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        videosAdapter = new ImagesAdapter(context, videos, id, this);
        videosRecycler.setAdapter(videosAdapter);
        getGallery();
    }

    /**
     * Starts the system image picker under REQUEST_PICK_FROM_GALLERY; the chosen content URI comes
     * back through onActivityResult, which resolves it with getPath.
     */
    private void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, Consts.REQUEST_PICK_FROM_GALLERY);
    }

    private void takeNewPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The cache file has a fixed name, so every capture reuses and overwrites the same file.
        // If createNewFile throws, the stack trace is printed and the capture intent is still
        // sent.
        file = new File(context.getCacheDir(), "tempImage.jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, Consts.REQUEST_IMAGE_CAPTURE);
    }

    private void deleteGallery() {
        // POST with the auth token to galleries/<id>/delete; for id 42 the path is
        // galleries/42/delete.
        new HttpRequest.Builder(context, attachedToContext, "galleries/" + id + "/delete", true, HttpMethod.POST).addToken().start(
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "deleteGallery onSuccess: " + data);
                        JSONObject json = new JSONObject(data);
                        // Only a true "response" field closes the screen; false leaves it open
                        // with no message. A missing field makes getBoolean throw a JSONException,
                        // which leaves onSuccess through its throws clause.
                        if (json.getBoolean("response")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // closeFragment runs before the broadcast is sent, and both
                                    // run inside the posted runnable.
                                    closeFragment();
                                    // Tells other screens listening for "profile_update" that the
                                    // gallery set has changed.
                                    context.sendBroadcast(new Intent("profile_update"));
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        Toast.makeText(context, "deleteGallery onFailure:" + message + " responseCode:"+ responseCode, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "deleteGallery onFailure: " + message + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, "deleteGallery onError:" + error, Toast.LENGTH_SHORT).show();
                        Log.d("TAG","deleteGallery onError: " + error);
                    }
                }
        );
    }

    private void changeGalleryName(String name) {
        // The typed text is sent with a fixed word and a space placed in front of it. The name the
        // server returns, not the typed input, becomes the stored name and the title.
        new HttpRequest.Builder(context, attachedToContext, "galleries/" + id + "/rename", true, HttpMethod.POST)
                .addToken().addParams("name", "גלריה " + name)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws JSONException {
                        Log.d("TAG", "changeGalleryName onSuccess: " + data);
                        JSONObject json = new JSONObject(data);
                        // The server's "name" field is stored in gallery straight away. The action
                        // bar title is set inside the posted runnable, because that touches views.
                        final String name = json.getString("name");
                        gallery.setName(name);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) context).getSupportActionBar().setTitle(name);
                            }
                        });
                        // The broadcast touches no view, so it is sent directly from the callback
                        // rather than through the handler.
                        context.sendBroadcast(new Intent("profile_update"));
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        Toast.makeText(context, "changeGalleryName onFailure: " + message + " responseCode: " + responseCode, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "changeGalleryName onFailure: " + message + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, "changeGalleryName onError: " + error, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "changeGalleryName onError: " + error);
                    }
                });
    }

    private void getGallery() {
        // GET galleries/<id> with the auth token. This is the screen's initial load, and it is
        // reached only from loadData.
        new HttpRequest.Builder(context, attachedToContext, "galleries/" + id, true, HttpMethod.GET).addToken().start(
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getGallery onSuccess: " + data);
                        JSONObject json = new JSONObject(data);
                        // The whole response is parsed into a fresh Gallery object, and media is
                        // replaced by that gallery's items.
                        gallery = Gallery.convertJSONToGallery(json);
                        media.clear();
                        media.addAll(gallery.getMedia());
                        final ArrayList<Image> newImages = new ArrayList<>();
                        final ArrayList<Image> newVideos = new ArrayList<>();
                        // Media items that have a thumbnail are videos
                        for (int i = 0; i < media.size(); i++) {
                            // Items keep the server's order. For example, thumbnail ids 0, 12, 0
                            // give two images and one video.
                            if (media.get(i).getThumbnailId() > 0) {
                                newVideos.add(media.get(i));
                            } else {
                                newImages.add(media.get(i));
                            }
                        }

                        // The split above runs on the request callback's thread; the adapters'
                        // lists, their refresh and visibility changes are posted through the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                images.clear();
                                videos.clear();
                                images.addAll(newImages);
                                videos.addAll(newVideos);
                                imagesAdapter.notifyDataSetChanged();
                                videosAdapter.notifyDataSetChanged();
                                // Here the sections are only ever switched to visible, never
                                // hidden. The no-media text appears only when the gallery has no
                                // items at all, and otherwise each section appears if its list is
                                // non-empty.
                                if (media.size() > 0) {
                                    noPhotosContainer.setVisibility(View.GONE);
                                    if (images.size() > 0) {
                                        photosContainer.setVisibility(View.VISIBLE);
                                    }
                                    if (videos.size() > 0) {
                                        videosContainer.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    noPhotosContainer.setVisibility(View.VISIBLE);
                                }
                                // For the main gallery the rename and delete buttons are hidden;
                                // for any other gallery they keep their layout visibility.
                                if (gallery.isMain()) {
                                    changeNameBtn.setVisibility(View.GONE);
                                    deleteGalleryBtn.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        // A failure shows the server message and response code in a toast and a
                        // log line, and leaves the grids as they were.
                        Toast.makeText(context, "getGallery onFailure: " + message + " responseCode: " + responseCode, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "getGallery onFailure: " + message + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, "getGallery onError: " + error, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "getGallery onError: " + error);
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 18 and 19 both upload a video; they differ only in which path lookup resolves the
        // returned content URI. REQUEST_PICK_FROM_GALLERY and REQUEST_IMAGE_CAPTURE upload an image
        // from the picker or the camera.
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                // getPath returns null when the resolver returns no cursor. uploadVideo treats a
                // null path as a failed thumbnail and shows the upload error.
                uploadVideo(getPath(data.getData()));
            }
        } else if (requestCode == 19) {
            if (resultCode == Activity.RESULT_OK) {
                uploadVideo(getPath2(data.getData()));
            }
        }else{
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == Consts.REQUEST_PICK_FROM_GALLERY) {
                    // A picker result that carries no data URI is ignored, so nothing is uploaded.
                    if (data.getData() != null) {
                        // The picked content URI is resolved to its file path through the
                        // content resolver.
                        uploadImage(new File(getPath(data.getData())));
                    }
                } else if (requestCode == Consts.REQUEST_IMAGE_CAPTURE) {
                    // Uploads the file field set in takeNewPhoto, which was passed to the camera
                    // as EXTRA_OUTPUT, rather than anything read from the result intent.
                    uploadImage(file);
                }
            }
        }

        // The superclass gets every result last, after the codes above have been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadVideo(final String uri) {
        // createVideoThumbnail decodes a MINI_KIND-sized frame from the file at this path; it
        // returns null when no frame can be read.
        Bitmap thumbnail = uri == null ? null : ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Video.Thumbnails.MINI_KIND);
        // With no path, or no frame decoded from the video, there is no thumbnail and nothing is
        // uploaded.
        if (thumbnail == null) {
            Toast.makeText(context, R.string.upload_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // side becomes the smaller of width and height, and the crop starts at the top-left
        // corner. For example, a 512x384 frame gives side 384 and keeps the left 384x384 square.
        int side = thumbnail.getWidth();
        if(thumbnail.getWidth() > thumbnail.getHeight()){
            side = thumbnail.getHeight();
        }
        final Bitmap squareThumb = Bitmap.createBitmap(thumbnail,0,0,side,side);
        // The file name comes from the current time in milliseconds, so successive uploads write
        // separate cache files.
        final File thumbnailFile = new File(context.getCacheDir(),System.currentTimeMillis()+".jpg");
        try {
            FileOutputStream out = new FileOutputStream(thumbnailFile);
            squareThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("TAG","error converting bitmap to file");
        }
        // Posts the video file at the resolved path to galleries/<id>/add/video under the part
        // name "image". This upload changes no view; its callbacks only log and show toasts.
        new ImageUploadHttpRequest.Builder(context, "galleries/" + id +"/add/video", true, "image", new File(uri))
                .addToken().start(
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        Log.d("TAG","pre");
                    }
                    @Override
                    public void onSuccess(Handler handler, String data) throws JSONException {
                        JSONObject response = new JSONObject(data);
                        JSONArray media = response.getJSONArray("media");
                        // Takes the last element of the returned "media" array as the new video.
                        // With five items that is index 4, and its id forms
                        // media/<id>/addThumbnail. An empty array makes getJSONObject(-1) throw a
                        // JSONException.
                        JSONObject lastOne = media.getJSONObject(media.length() - 1);
                        // The thumbnail upload is chained inside the video upload's onSuccess, so
                        // it starts only after the server has returned an id for the video.
                        // Neither callback here refreshes the grids.
                        new ImageUploadHttpRequest.Builder(context, "media/" + lastOne.getInt("id") + "/addThumbnail" , true, "image", thumbnailFile)
                                .addToken().start(
                                new OnHttpRequestListener<String>() {
                                    @Override
                                    public void onPreRequest() {
                                        Log.d("TAG", "pre");
                                    }

                                    @Override
                                    public void onSuccess(Handler handler, String data) throws Exception {
                                        Log.d("TAG", "success");
                                        Log.d("TAG", data);
                                    }

                                    @Override
                                    public void onFailure(int responseCode, String message) {
                                        Toast.makeText(context, "message: " + message, Toast.LENGTH_SHORT).show();
                                        Log.d("TAG", "fail: " + responseCode);
                                        Log.d("TAG", "message: " + message);
                                    }

                                    @Override
                                    public void onPostRequest() {
                                        Log.d("TAG", "post");
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Toast.makeText(context, "error: " + error, Toast.LENGTH_SHORT).show();
                                        Log.d("TAG", "error: " + error);
                                    }
                                });
                    }
                    @Override
                    public void onFailure(int responseCode, String message) {
                        // Response code 507 shows the storage_ran_out text; any other failure
                        // shows the raw code and message.
                        if(responseCode == 507){
                            Toast.makeText(context, getString(R.string.storage_ran_out), Toast.LENGTH_SHORT).show();

                        }else{
                            Toast.makeText(context, "failure: "+ responseCode + ", "+ message, Toast.LENGTH_SHORT).show();

                        }
                        Log.d("TAG","failure: "+responseCode + ", "+ message);
                    }
                    @Override
                    public void onPostRequest() {
                        Log.d("TAG","post");
                    }
                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, "error:" + error, Toast.LENGTH_SHORT).show();
                        Log.d("TAG","error:"+error);
                    }
                }
        );
    }

    /**
     * Reads the MediaStore DATA column from the first row of the query. This is the lookup used
     * for request code 19; it differs from getPath by using getColumnIndex.
     */
    public String getPath2(Uri uri) {
        String[] projection = {  MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        String videoPath = cursor.getString(cursor.getColumnIndex(projection[0]));
        cursor.close();
        return videoPath;
    }

    /**
     * Returns the DATA column of the first row, or null when the resolver returns no cursor.
     * getColumnIndexOrThrow throws IllegalArgumentException if that column is absent. It is used
     * for picked images and for request code 18.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }

    /**
     * Uploads each path in order on a new background thread, one MultiPartNew request per file.
     * Every toast and progress-bar change is posted through handler, since this thread does not
     * touch views directly.
     */
    private void uploadImages(final ArrayList<String> paths) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("TAG", "uploadImages start");
                for (int i = 0; i < paths.size(); i++) {
                    try {
                        MultiPartNew mpn = new MultiPartNew(context, "images");
                        mpn.addFile(new File(paths.get(i)));
                        String response = mpn.finish();
                        Log.d("TAG", "response: " + response);
                        // A response containing "403" stops the loop after a storage toast, and
                        // later files are not sent. For example, with paths a, b and c where b
                        // gets 403, a and b are sent and c is skipped.
                        if (response.contains("403")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.storage_ran_out, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        }
                    } catch (IOException e) {
                        Log.d("TAG", "uploadImages catch error: " + e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(context, R.string.upload_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                        break;
                    }
                }
                // Runs once after the loop in every case, whether it finished, hit a 403 or
                // failed, so the progress bar always ends hidden.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private void uploadImage(File file) {
        // Posts the file under the part name "image" to galleries/<id>/addImage. The server
        // answers with the whole gallery, which replaces the local one and is split the same way
        // as in getGallery.
        new ImageUploadHttpRequest.Builder(context, "galleries/" + id + "/addImage", true, "image", file)
                .addToken().start(
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "uploadImage onSuccess: " + data);
                        JSONObject json = new JSONObject(data);
                        gallery = Gallery.convertJSONToGallery(json);
                        media.clear();
                        media.addAll(gallery.getMedia());
                        final ArrayList<Image> newImages = new ArrayList<>();
                        final ArrayList<Image> newVideos = new ArrayList<>();
                        for (int i = 0; i < media.size(); i++) {
                            if (media.get(i).getThumbnailId() > 0) {
                                newVideos.add(media.get(i));
                            } else {
                                newImages.add(media.get(i));
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                images.clear();
                                videos.clear();
                                images.addAll(newImages);
                                videos.addAll(newVideos);
                                imagesAdapter.notifyDataSetChanged();
                                videosAdapter.notifyDataSetChanged();
                                // Unlike getGallery, this always shows the photos section and
                                // hides the no-media text, and leaves the videos section as it
                                // was.
                                photosContainer.setVisibility(View.VISIBLE);
                                noPhotosContainer.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        Toast.makeText(context, "uploadImage onFailure: " + message + " responseCode: " + responseCode, Toast.LENGTH_SHORT).show();
                        Log.d("TAG", "uploadImage onFailure: " + message + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, "uploadImage onError: " + error, Toast.LENGTH_SHORT).show();
                        Log.d("TAG","uploadImage onError: " + error);
                    }
                }
        );
    }

    /**
     * Replaces the gallery from a JSON string in the "gallery" extra when the "action" extra is
     * "from_intent"; any other action only logs. onReceive runs on the main thread, so the lists
     * and views are updated directly, without the handler.
     */
    private BroadcastReceiver updateGalleryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if(action.equals("from_intent")) {
                String data = intent.getStringExtra("gallery");
                Log.d("TAG", "updateGalleryReceiver data: " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    gallery = Gallery.convertJSONToGallery(json);
                    media.clear();
                    media.addAll(gallery.getMedia());
                    images.clear();
                    videos.clear();
                    ArrayList<Image> newImages = new ArrayList<>();
                    ArrayList<Image> newVideos = new ArrayList<>();
                    for (int i = 0; i < media.size(); i++) {
                        if (media.get(i).getThumbnailId() > 0) {
                            newVideos.add(media.get(i));
                        } else {
                            newImages.add(media.get(i));
                        }
                    }
                    images.addAll(newImages);
                    videos.addAll(newVideos);
                    imagesAdapter.notifyDataSetChanged();
                    videosAdapter.notifyDataSetChanged();
                    // As in getGallery, sections are only switched to visible here, and the
                    // no-media text is hidden whenever either list has items.
                    if (images.size() > 0) {
                        photosContainer.setVisibility(View.VISIBLE);
                        noPhotosContainer.setVisibility(View.GONE);
                    }
                    if (videos.size() > 0) {
                        videosContainer.setVisibility(View.VISIBLE);
                        noPhotosContainer.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.d("TAG","update gallery data by http");
            }

        }
    };

    /**
     * Public entry point taking a grid position; isPhoto picks the photos list, otherwise the
     * videos list. It changes only local state and sends no request. The position must be a valid
     * index, or remove throws IndexOutOfBoundsException.
     */
    public void deletePhoto(boolean isPhoto, int position) {
        if (isPhoto) {
            images.remove(position);
            // The list item is removed before notifyItemRemoved, so the adapter sees the shorter
            // list when it animates the removed cell out.
            imagesAdapter.notifyItemRemoved(position);
            if (!images.isEmpty()) {
                photosContainer.setVisibility(View.VISIBLE);
                noPhotosContainer.setVisibility(View.GONE);
            } else {
                // When the last photo goes, the photos section hides, but the no-media text
                // appears only if videos is also empty. For example, with one video left the text
                // stays hidden.
                photosContainer.setVisibility(View.GONE);
                if (videos.isEmpty())
                    noPhotosContainer.setVisibility(View.VISIBLE);
            }
        } else {
            videos.remove(position);
            videosAdapter.notifyItemRemoved(position);
            if (!videos.isEmpty()) {
                videosContainer.setVisibility(View.VISIBLE);
                noPhotosContainer.setVisibility(View.GONE);
            } else {
                // Mirror of the photo case: removing the last video hides its section, and the
                // no-media text appears only once photos are gone too.
                videosContainer.setVisibility(View.GONE);
                if (images.isEmpty())
                    noPhotosContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TAG", "Gallery fragment onCreate()");
        // Registered for the whole life of the fragment, from onCreate to onDestroy, unlike the
        // picker receivers, so UPDATE_GALLERY broadcasts are received even while the fragment is
        // stopped.
        registerAppReceiver(updateGalleryReceiver, new IntentFilter("UPDATE_GALLERY"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TAG", "Gallery fragment onDestroy()");
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // would throw IllegalArgumentException.
        context.unregisterReceiver(updateGalleryReceiver);
    }
}
