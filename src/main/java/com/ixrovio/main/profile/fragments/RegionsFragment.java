/*
 * Lets the user pick sub-regions from a server-loaded list of main regions, starting with a given
 * set already marked, and returns the marked ones. getInstance stores a title, the starting
 * sub-regions and a listener; loadData attaches an empty list to the adapter and fetches the
 * regions. When the response arrives, the starting sub-regions are matched by id and flagged as
 * selected, and then the list is filled on the handler's thread. The save button collects every
 * selected sub-region, passes them to the listener's onSuccess, and closes the fragment.
 */
package com.ixrovio.main.profile.fragments;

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
import android.widget.RelativeLayout;

import com.ixrovio.R;
import com.ixrovio.main.profile.adapters.RegionAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.MainRegion;
import com.ixrovio.util.models.SubRegion;

import java.util.ArrayList;

import org.json.JSONArray;

public class RegionsFragment extends BaseFragment {

    private RecyclerView regionsRecycler;
    private RegionAdapter regionAdapter;
    /**
     * List shared with the adapter; it is filled only in the handler's runnable and read again
     * when saving.
     */
    private ArrayList<MainRegion> regions;
    /**
     * Starting selection supplied by the caller; it is used only to pre-mark matching entries and
     * is never modified.
     */
    private ArrayList<SubRegion> subRegions;
    private OnRegionsChosenListener listener;
    private RelativeLayout saveBtn;
    private ProgressBar progressBar;

    /**
     * Both subRegions and listener must be set before the regions response arrives or save is
     * pressed, since both are used without a null check.
     */
    public static BaseFragment getInstance(String title, ArrayList<SubRegion> subRegions, OnRegionsChosenListener listener) {
        RegionsFragment fragment = new RegionsFragment();
        fragment.setTitle(title);
        fragment.setSubRegions(subRegions);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regions, container, false);
    }

    @Override
    public void findViews(View view) {
        regionsRecycler = (RecyclerView) view.findViewById(R.id.fragment_regions_recycler);
        saveBtn = (RelativeLayout) view.findViewById(R.id.fragment_regions_save_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_regions_progress_bar);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnDataAndClose();
            }
        });
    }

    @Override
    public void loadData() {
        // The adapter also receives this fragment, alongside the initially empty list that the
        // request fills.
        regions = new ArrayList<>();
        regionsRecycler.setLayoutManager(new LinearLayoutManager(context));
        regionAdapter = new RegionAdapter(context, regions, this);
        regionsRecycler.setAdapter(regionAdapter);
        loadRegions();
    }

    private void loadRegions() {
        // Unauthenticated GET on "regions"; no token is added, unlike the profile requests.
        new HttpRequest.Builder(context, attachedToContext, "regions", false, HttpMethod.GET)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        // The progress bar is shown when the request starts and hidden again in
                        // onPostRequest.
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(final Handler handler, String response) throws Exception {
                        Log.d("TAG", "loadRegions onSuccess: " + response);
                        JSONArray regionsArray = new JSONArray(response);
                        Log.d("TAG", "after creating array");
                        final ArrayList<MainRegion> tempRegions = MainRegion.convertJSONToArray(regionsArray, context);
                        //Select the sub regions that are sent from before
                        for (int i = 0; i < subRegions.size(); i++) {
                            for (int j = 0; j < tempRegions.size(); j++) {
                                MainRegion region = tempRegions.get(j);
                                boolean found = false;
                                for (int k = 0; k < region.getSubRegions().size(); k++) {
                                    if (region.getSubRegions().get(k).getId() == subRegions.get(i).getId()) {
                                        region.getSubRegions().get(k).setSelected(true);
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) break;
                            }
                        }
                        // The adapter's list is refilled on the handler's thread, where the adapter
                        // reads it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                regions.clear();
                                regions.addAll(tempRegions);
                                regionAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String response) {
                        // On failure the list stays empty, so saving would return an empty result.
                        Log.d("TAG", "loadRegions onFailure: " + response + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String err) {
                        Log.d("TAG", "loadRegions onError: " + err);
                    }
                });
    }

    /**
     * Walks main regions in list order and their sub-regions in order, so the result is grouped by
     * main region. Sub-regions that were marked at load but later unmarked in the list are left
     * out.
     */
    private void returnDataAndClose() {
        ArrayList<SubRegion> resultArray = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            MainRegion mainRegion = regions.get(i);
            for (int j = 0; j < mainRegion.getSubRegions().size(); j++) {
                SubRegion subRegion = mainRegion.getSubRegions().get(j);
                if (subRegion.isSelected()) {
                    resultArray.add(subRegion);
                }
            }
        }
        // The listener receives the result before the fragment closes, so it can act on the
        // selection while this fragment is still open.
        listener.onSuccess(resultArray);
        closeFragment();
    }

    public void setListener(OnRegionsChosenListener listener) {
        this.listener = listener;
    }

    public void setSubRegions(ArrayList<SubRegion> subRegions) {
        this.subRegions = subRegions;
    }

    /**
     * Callback for the chosen sub-regions; in this class only onSuccess is called, from the save
     * button.
     */
    public interface OnRegionsChosenListener {
        void onSuccess(ArrayList<SubRegion> regions);
        void onCancel();
    }

}
