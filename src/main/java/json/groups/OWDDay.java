/*
 * Holds one entry of a schedule's Days list: a weekday group number and the events for that day,
 * mapped to JSON keys by Gson.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDDay {
    @SerializedName("WeekDayGrpNo")
    private int mWeekDayGrpNo;

    /**
     * Null when the JSON has no Events key.
     */
    @SerializedName("Events")
    private ArrayList<OWDEvent> mEvents;

    public ArrayList<OWDEvent> getEvents() {
        return mEvents;
    }

    public void setEvents(ArrayList<OWDEvent> events) {
        this.mEvents = events;
    }

    public int getWeekDayGrpNo() {
        return mWeekDayGrpNo;
    }

    public void setWeekDayGrpNo(int weekDayGrpNo) {
        this.mWeekDayGrpNo = weekDayGrpNo;
    }
}
