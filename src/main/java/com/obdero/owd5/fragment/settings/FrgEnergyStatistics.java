/*
 * Shows one thermostat's energy use as bar graphs in a week, month or year view. setMode marks the
 * chosen button, relabels the axis and clears the loaded data. It then loads usage either from
 * bundled demo assets or through an energy-usage request, and a response is applied only if the
 * same view is still selected. updateView flattens all usage entries into usageList and finds the
 * peak. updateGraphs rounds that peak up to a scale step and picks watt or kWh labels. Each of the
 * three graphs then draws every third entry as a vertical bar.
 */
package com.obdero.owd5.fragment.settings;

import android.graphics.Path;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;

import java.util.ArrayList;

import json.DataFetcherOWD;
import json.energyUsage.OWDEnergy;
import json.energyUsage.OWDEnergyUse;
import json.energyUsage.OWDUsage;
import json.fetch.PostOWDEnergyUsage;
import json.groups.OWDThermostat;

import valdalia.ui.Layout;
import valdalia.views.graph.IDGraphView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.Month;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoUnit;

@Layout.InitAllViews
public class FrgEnergyStatistics extends BaseFragment {
    TextView graph_desc;
    TextView thermostat_title;
    TextView watt;
    TextView btn_week;
    TextView btn_month;
    TextView btn_year;
    View week_layout;
    View month_layout;
    View year_layout;
    TextView no_data;

    /**
     * Both arrays are indexed by VIEW_WEEK, VIEW_MONTH and VIEW_YEAR, and supply the request's
     * type and history arguments for that view.
     */
    final int[] fetchtype = {2, 2, 4};
    final int[] fetchhistory = {0, 4, 0};

    final int VIEW_WEEK = 0;
    final int VIEW_MONTH = 1;
    final int VIEW_YEAR = 2;

    /**
     * All three graphs share one usageList, and each draws the entries starting at its own index
     * in steps of three (see setupGraph).
     */
    IDGraphView[] graphs = new IDGraphView[3];
    TextView[] year_texts = new TextView[6];
    TextView[] week_texts = new TextView[7];
    TextView[] left_texts = new TextView[6];
    int id;
    String serial;
    OWDThermostat thermostat;

    /**
     * Indexed by view type, like fetchtype.
     */
    int[] graph_desc_res = new int[]{R.string.graph_week_desc, R.string.graph_month_desc, R.string.graph_year_desc};

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        id = getArguments().getInt("ID");
        thermostat = ThermostatHelper.getThermostat(id);
        serial = thermostat.getSerialNumber();
        thermostat_title.setText(thermostat.getThermostatName());
        // Label and graph views are found by generated ids "l0".."l5", "y0".."y5", "w0".."w6" and
        // "graph0".."graph2", so the layout has to define each of these ids.
        for (int i = 0; i < left_texts.length; i++)
            left_texts[i] = getView().findViewById(getResources().getIdentifier("l" + i, "id", getContext().getPackageName()));
        for (int i = 0; i < year_texts.length; i++)
            year_texts[i] = getView().findViewById(getResources().getIdentifier("y" + i, "id", getContext().getPackageName()));
        for (int i = 0; i < week_texts.length; i++)
            week_texts[i] = getView().findViewById(getResources().getIdentifier("w" + i, "id", getContext().getPackageName()));
        for (int i = 0; i < graphs.length; i++) {
            graphs[i] = getView().findViewById(getResources().getIdentifier("graph" + i, "id", getContext().getPackageName()));
            // The opposite x bound is set per view in updateGraph as days - .5.
            graphs[i].setMaxX(-.5f);
        }

        // Posting delays the first setMode until the graph has been laid out, so getWidth and
        // getHeight in updateGraph return real sizes rather than zero.
        graphs[0].post(new Runnable() {
            @Override
            public void run() {
                setMode(VIEW_WEEK);
            }
        });
    }

    @Layout.OnClick(R.id.btn_week)
    private void weekClick() {
        setMode(VIEW_WEEK);
    }

    @Layout.OnClick(R.id.btn_month)
    private void monthClick() {
        setMode(VIEW_MONTH);
    }

    @Layout.OnClick(R.id.btn_year)
    private void yearClick() {
        setMode(VIEW_YEAR);
    }

    /**
     * Holds the last response loaded for the current view; null means nothing has been loaded yet.
     */
    OWDEnergy energy = null;
    ArrayList<OWDUsage> usageList = new ArrayList<>();

    /**
     * Holds the view whose data is expected, or -1 before the first setMode; callbacks from an
     * earlier setMode compare against it and drop their result if the user has switched views.
     */
    int currentType = -1;

    void setMode(final int viewtype) {
        setSelected(viewtype);
        // Clearing energy and then updating shows empty graphs and the no-data label at once,
        // while the new data is still loading.
        energy = null;
        updateView(viewtype);
        currentType = viewtype;
        if (Prefs.isDemoMode()) {
            switch (viewtype) {
                case VIEW_WEEK:
                    energy = ThermostatHelper.Assets.week();
                    break;
                case VIEW_MONTH:
                    energy = ThermostatHelper.Assets.month();
                    break;
                case VIEW_YEAR:
                    energy = ThermostatHelper.Assets.year();
                    break;
            }
            updateView(viewtype);
        } else {
            // Hides the label that the empty update just showed, so it reappears only on an error
            // or an all-zero response.
            no_data.setVisibility(View.GONE);
            ZonedDateTime cal = ThermostatHelper.getCalendar(thermostat);
            if (viewtype == VIEW_YEAR) {
                // The year request starts one month ahead and one year back; for example, a
                // current date in March becomes April of the previous year.
                cal = cal.plus(1, ChronoUnit.MONTHS).minus(1, ChronoUnit.YEARS);
            }
            DataFetcherOWD.postEnergyUsage(Config.SESSION_ID, new PostOWDEnergyUsage(DataFetcherOWD.APIKEY, serial, fetchtype[viewtype], ThermostatHelper.getDate(cal), fetchhistory[viewtype]), new OWDResponseListener<OWDEnergy>() {
                @Override
                public void onError() {
                    // A stale failure from a view that is no longer selected is ignored.
                    if (currentType == viewtype)
                        no_data.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(OWDEnergy energy) {
                    if (currentType == viewtype) {
                        FrgEnergyStatistics.this.energy = energy;
                        updateView(viewtype);
                    }
                }
            });
        }
    }

    /**
     * The one place that decides which usage figure is plotted and used for scaling.
     */
    float getValue(OWDUsage usage) {
        return usage.getEnergyKWattHour();
    }

    void updateView(int viewtype) {
        // The list is built locally and assigned to the field only when complete, so setupGraph
        // never reads a partly filled list.
        ArrayList<OWDUsage> usageList = new ArrayList<>();
        float max = 0;
        if (energy != null) {
            for (OWDEnergyUse outer : energy.getEnergyUsage()) {
                for (OWDUsage usage : outer.getUsage()) {
                    usageList.add(usage);
                    if (getValue(usage) > max)
                        max = getValue(usage);
                }
            }
        }
        // max stays 0 when energy is null, when the list is empty, or when every value is zero or
        // negative, and all of these cases show the no-data label.
        no_data.setVisibility(max == 0 ? View.VISIBLE : View.GONE);
        this.usageList = usageList;

        // Bar counts per view are 7, 30 and 12; the month view always uses 30, whatever the
        // month's length.
        switch (viewtype) {
            case VIEW_WEEK:
                updateGraphs(7, max);
                break;
            case VIEW_MONTH:
                updateGraphs(30, max);
                break;
            case VIEW_YEAR:
                updateGraphs(12, max);
                break;
        }
    }

    void setSelected(int viewtype) {
        btn_week.setActivated(viewtype == VIEW_WEEK);
        btn_month.setActivated(viewtype == VIEW_MONTH);
        btn_year.setActivated(viewtype == VIEW_YEAR);
        btn_week.setEnabled(viewtype != VIEW_WEEK);
        btn_month.setEnabled(viewtype != VIEW_MONTH);
        btn_year.setEnabled(viewtype != VIEW_YEAR);

        week_layout.setVisibility(viewtype == VIEW_WEEK ? View.VISIBLE : View.GONE);
        month_layout.setVisibility(viewtype == VIEW_MONTH ? View.VISIBLE : View.GONE);
        year_layout.setVisibility(viewtype == VIEW_YEAR ? View.VISIBLE : View.GONE);

        graph_desc.setText(graph_desc_res[viewtype]);

        // Labels count backward from the thermostat's current date; the month view sets no labels
        // here.
        ZonedDateTime cal = ThermostatHelper.getCalendar(thermostat);

        switch (viewtype) {
            case VIEW_WEEK:
                // Slots are filled from last to first, stepping one day back before each, so w6 is
                // yesterday and w0 is seven days ago; the - 1 maps Monday=1..Sunday=7 onto 0..6.
                for (int i = week_texts.length - 1; i >= 0; i--) {
                    cal = cal.minus(1, ChronoUnit.DAYS);
                    week_texts[i].setText(ThermostatHelper.getShortDayOfWeek(DayOfWeek.from(cal).getValue() - 1));
                }
                break;
            case VIEW_YEAR:
                // Six labels cover twelve bars, and each pass steps back two months and names the
                // first of them. With May as the current month, y5 gets April, y4 February and y3
                // December; the - 1 maps months 1..12 onto 0..11.
                for (int i = year_texts.length - 1; i >= 0; i--) {
                    ZonedDateTime temp = cal.minus(1, ChronoUnit.MONTHS);
                    String month = ThermostatHelper.getMonth(Month.from(temp).getValue() - 1);
                    year_texts[i].setText(month);
                    cal = temp.minus(1, ChronoUnit.MONTHS);
                }
                break;
        }
    }

    void updateGraphs(int days, float max) {
        boolean wh;
        String format = "%.0f";
        // Values are shown in watts (scaled by 1000) when the peak is below 5 kWh.
        wh = max < 5;
        // The peak is raised to the next multiple of a step that grows with its size. An exact
        // multiple still gains a full step (3.0 becomes 3.5), and a zero peak becomes .005, so the
        // graph's maximum is never zero.
        if (max < .1)
            max += .005 - max % .005;
        else if (max < 1)
            max += .05 - max % .05;
        else if (max < 10) {
            max += .5 - max % .5;
            // A peak from 4.5 to 5 rounds up to 5.0 and switches to kWh labels with one decimal;
            // 3.2 becomes 3.5 and stays in watts.
            if (max >= 5) {
                format = "%.1f";
                wh = false;
            }
        } else if (max < 100)
            max += 5 - max % 5;
        else if (max < 1000)
            max += 50 - max % 50;
        else
            max += 500 - max % 500;
        for (int i = 0; i < graphs.length; i++) {
            updateGraph(graphs[i], days, max, i);
        }
        watt.setText(wh ? R.string.watt : R.string.kwh);
        // With no data, the axis labels keep their previous text.
        if (usageList.size() > 0) {
            for (int i = 0; i < left_texts.length; i++) {
                // The six labels split 0..max into fifths; a peak of 3.5 in watts gives 0, 700,
                // 1400, 2100, 2800 and 3500.
                left_texts[i].setText(String.format(format, max * i / 5 * (wh ? 1000 : 1)));
            }
        }
    }

    void updateGraph(IDGraphView graph, int days, float max, int i) {
        graph.setMinX(days - .5f);
        graph.setMaxY(max);
        // Width divided by days is integer division and truncates before scaling; 700 px over 30
        // days gives 23 * 0.8 = 18.4.
        graph.setPaintWidth(graph.getWidth() / days * 0.8f);

        setupGraph(graph, i);
        // With the pivot at the bottom edge, animating the vertical scale from 0 to 1 over 500 ms
        // grows the bars upward.
        graph.setScaleY(0);
        graph.setPivotY(graph.getHeight());
        graph.animate().scaleY(1).setDuration(500).start();
    }

    /**
     * Graph i draws entries i, i+3, i+6 and so on as lines from 0 up to each value at that entry's
     * index, so the three graphs interleave the data; graph 1, for example, gets entries 1, 4 and
     * 7.
     */
    void setupGraph(IDGraphView graph, int i) {
        Path path = new Path();
        for (; i < usageList.size(); i += 3) {
            path.moveTo(i, 0);
            path.lineTo(i, getValue(usageList.get(i)));
        }

        graph.setPath(path);
    }
}
