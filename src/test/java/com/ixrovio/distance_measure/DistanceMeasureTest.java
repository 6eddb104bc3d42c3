package com.ixrovio.distance_measure;

import android.app.Dialog;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.events.CalendarTestBase;
import com.ixrovio.main.distance_measure.fragments.DistanceMeasureFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DistanceMeasureTest extends CalendarTestBase {

    /** Dashboard tab "distance" -> Tel Aviv to Haifa (in Hebrew) leaving tomorrow 9:00 -> each route's time, km and one-way cost. */
    @Test
    public void showsRoutesWithTimeDistanceAndCost() throws Exception {
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        View screen = openDistance(main);
        assertEquals("Tel Aviv", ((EditText) screen.findViewById(R.id.fragment_distance_measure_start_edit)).getText().toString());
        ((EditText) screen.findViewById(R.id.fragment_distance_measure_destination_edit)).setText("חיפה");
        screen.findViewById(R.id.fragment_distance_measure_date_edit).performClick();
        pickDateTime(at(1, 9, 0), true);
        Dialog results = calculate(screen);

        List<JSONObject> legs = legs("origin=Tel Aviv&destination=" + Uri.encode("חיפה") + "&departure_time=" + at(1, 9, 0) / 1000 + "&alternatives=true");
        assertEquals(3, legs.size());
        assertEquals("Tel Aviv - חיפה", ((TextView) results.findViewById(R.id.routes_results_dialog_route_text)).getText().toString());
        assertEquals(departureRows("חיפה"), rows(results.findViewById(R.id.routes_results_dialog_recycler)));

        // Two more searches sent before either answers: each results dialog keeps its own addresses and routes.
        ((EditText) screen.findViewById(R.id.fragment_distance_measure_destination_edit)).setText("Eilat");
        screen.findViewById(R.id.fragment_distance_measure_calculate_btn).performClick();
        ((EditText) screen.findViewById(R.id.fragment_distance_measure_destination_edit)).setText("Ashdod");
        screen.findViewById(R.id.fragment_distance_measure_calculate_btn).performClick();
        requestsDone();
        waitFor(() -> resultDialogs().size() == 3);
        Set<String> destinations = new HashSet<>();
        for (Dialog later : resultDialogs().subList(1, 3)) {
            String destination = ((TextView) later.findViewById(R.id.routes_results_dialog_route_text)).getText().toString().substring("Tel Aviv - ".length());
            assertEquals(departureRows(destination), rows(later.findViewById(R.id.routes_results_dialog_recycler)));
            destinations.add(destination);
        }
        assertEquals(new HashSet<>(Arrays.asList("Eilat", "Ashdod")), destinations);
    }

    private static List<Dialog> resultDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.routes_results_dialog_recycler) != null).collect(Collectors.toList());
    }

    /** The rows a search from Tel Aviv leaving tomorrow 9:00 shows: each route's name, time in traffic, km and one-way cost. */
    private static List<List<String>> departureRows(String destination) throws Exception {
        List<List<String>> expected = new ArrayList<>();
        for (JSONObject leg : legs("origin=Tel Aviv&destination=" + Uri.encode(destination) + "&departure_time=" + at(1, 9, 0) / 1000 + "&alternatives=true"))
            expected.add(Arrays.asList(leg.getString("summary"), leg.getJSONObject("duration_in_traffic").getString("text"),
                    (int) Float.parseFloat(leg.getJSONObject("distance").getString("text").split(" ")[0]) + " km", cost(leg, 1.5, false)));
        return expected;
    }

    /** Fields needed, no past times; arriving by a time shows when to leave; both ways doubles km and cost. */
    @Test
    public void arrivalAndBothWaysRoutes() throws Exception {
        FakeCalendarProvider.grantPermissions();
        calculateBothWays();
        MainActivity main = startSignedIn();
        View screen = openDistance(main);
        EditText destination = screen.findViewById(R.id.fragment_distance_measure_destination_edit);
        screen.findViewById(R.id.fragment_distance_measure_calculate_btn).performClick();
        assertEquals(main.getString(R.string.cant_leave_that_empty), destination.getError());
        screen.findViewById(R.id.fragment_distance_measure_date_edit).performClick();
        pickDateTime(at(-1, 18, 0), true);
        assertTrue(dialogText(main).contains(main.getString(R.string.cant_choose_past_date)));
        clickInDialog(main, main.getString(R.string.close));

        destination.setText("Eilat");
        RadioGroup times = screen.findViewById(R.id.fragment_distance_measure_times_radio_group);
        times.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_distance_measure_traffic_warning_text).getVisibility());
        screen.findViewById(R.id.fragment_distance_measure_date_edit).performClick();
        pickDateTime(at(1, 18, 0), true);
        RecyclerView list = calculate(screen).findViewById(R.id.routes_results_dialog_recycler);

        List<JSONObject> legs = legs("origin=Tel Aviv&destination=Eilat&arrival_time=" + at(1, 18, 0) / 1000 + "&alternatives=true");
        assertEquals(legs.size() + 1, list.getAdapter().getItemCount());
        List<List<String>> rows = rows(list);
        for (int i = 0; i < legs.size(); i++) {
            JSONObject leg = legs.get(i);
            assertNull(leg.optJSONObject("duration_in_traffic"));
            int minutes = Integer.parseInt(leg.getJSONObject("duration").getString("text").split(" ")[0]);
            String leave = new SimpleDateFormat("HH:mm").format(new Date(at(1, 18, 0) - minutes * 60000L));
            int km = (int) Float.parseFloat(leg.getJSONObject("distance").getString("text").split(" ")[0]);
            assertEquals(Arrays.asList(leg.getString("summary"), leave, km * 2 + " km", cost(leg, 1.5, true)), rows.get(i));
        }
    }

    static View openDistance(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.fragment_dashboard_v2_tab_layout);
        tabs.getTabAt(1).select();
        waitFor(() -> fragmentIn(main, R.id.activity_main_frame_layout) instanceof DistanceMeasureFragment);
        return fragmentIn(main, R.id.activity_main_frame_layout).getView();
    }

    static Dialog calculate(View screen) {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.fragment_distance_measure_calculate_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.routes_results_dialog_recycler) != null);
        return ShadowDialog.getLatestDialog();
    }
}
