/*
 * Shows a vertical list of images loaded from the "media" endpoint. loadData creates an empty
 * list, gives it to a MediaAdapter and starts a GET request built with addToken. The success
 * callback parses the body as a JSON array of Image objects and drops every item whose type is
 * "thumbnail". It then refills the shared list through the UI handler. The progress bar is shown
 * in onPreRequest and hidden in onPostRequest, and failures and errors are only logged.
 */
package com.ixrovio.main.drawer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixrovio.R;
import com.ixrovio.main.drawer.adapters.MediaAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Image;

import java.util.ArrayList;

import org.json.JSONArray;

public class MediaFragment extends BaseFragment {

    /**
     * Shared by reference with mediaAdapter. It is replaced only in loadData, together with a new
     * adapter, so later updates must mutate it in place.
     */
    private ArrayList<Image> media;
    private MediaAdapter mediaAdapter;
    private RecyclerView mediaRecycler;
    private ProgressBar progressBar;

    public static BaseFragment getInstance(String title) {
        MediaFragment fragment = new MediaFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void findViews(View view) {
        mediaRecycler = (RecyclerView) view.findViewById(R.id.fragment_media_recycler);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_media_progress_bar);
    }

    /**
     * Relies on findViews having already set mediaRecycler. The list and adapter exist before the
     * request starts, so the callback always has a list to refill.
     */
    @Override
    public void loadData() {
        media = new ArrayList<>();
        mediaRecycler.setLayoutManager(new LinearLayoutManager(context));
        mediaAdapter = new MediaAdapter(context, media, this);
        mediaRecycler.setAdapter(mediaAdapter);

        getAllMedia();
    }

    /**
     * Builds and starts the request in one go. Its results reach the screen only through the
     * listener below.
     */
    private void getAllMedia() {
        // get all media
        HttpRequest.Builder allMedia = new HttpRequest.Builder(context, attachedToContext, "media", true, HttpMethod.GET)
                .addToken();
        allMedia.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler uiHandler, String data) throws Exception {
                Log.d("TAG", "getAllMedia onSuccess data: " + data);
                // If the body is not a JSON array, this throws out of onSuccess before anything is
                // posted, and the list keeps its previous contents.
                JSONArray jsonArray = new JSONArray(data);
                ArrayList<Image> temp = Image.convertJSONToArray(jsonArray);
                final ArrayList<Image> imagesList = new ArrayList<>();
                // For example, items typed "full", "thumbnail" and "full" leave two entries. The
                // match is exact and case-sensitive, so any other type, such as "Thumbnail", is
                // kept.
                for (int i = 0; i < temp.size(); i++) {
                    Image m = temp.get(i);
                    if (!m.getType().equals("thumbnail"))
                        imagesList.add(temp.get(i));
                }
                // update ui
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling keeps the list shared with the adapter, on the
                        // thread where it reads it. With an empty response the list ends up empty.
                        media.clear();
                        media.addAll(imagesList);
                        mediaAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                // The shown list and adapter are left untouched on failure.
                Log.d("TAG", "getAllMedia onFailure data: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "getAllMedia onError: " + error);
            }
        });
    }
}
