/*
 * One scheduled event, read and written by Gson, that also caches a seconds value built from its
 * clock string and next-day flag. getTime parses lazily, setTime writes both fields back, and the
 * two setters that change those inputs clear the cache.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

public class OWDEvent {
    @SerializedName("Active")
    private boolean mActive;

    @SerializedName("Clock")
    private String mClock;

    @SerializedName("EventIsOnNextDay")
    private boolean mEventIsOnNextDay;

    @SerializedName("ScheduleType")
    private int mScheduleType;

    @SerializedName("Temperature")
    private int mTemperature;

    /**
     * Cache for getTime, where -1 means not yet computed; because it is transient, Gson neither
     * writes nor reads it.
     */
    transient int time = -1;

    public boolean getActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public String getClock() {
        return mClock;
    }

    public void setClock(String clock) {
        this.mClock = clock;
        time = -1;
    }

    public boolean getEventIsOnNextDay() {
        return mEventIsOnNextDay;
    }

    public void setEventIsOnNextDay(boolean eventIsOnNextDay) {
        this.mEventIsOnNextDay = eventIsOnNextDay;
        time = -1;
    }

    public int getScheduleType() {
        return mScheduleType;
    }

    public void setScheduleType(int scheduleType) {
        this.mScheduleType = scheduleType;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        this.mTemperature = temperature;
    }

    // Seconds since midnight parsed from "HH:mm:ss", plus one day if the event is on the next day
    public int getTime() {
        // Reads the digits at positions 0, 1, 3, 4, 6 and 7, so mClock must have at least eight
        // characters, such as "07:30:15", which gives 7*3600+30*60+15 = 27015.
        if (time == -1) {
            time = 36000 * (mClock.charAt(0) - '0') + 3600 * (mClock.charAt(1) - '0') + 600 * (mClock.charAt(3) - '0') + 60 * (mClock.charAt(4) - '0') + 10 * (mClock.charAt(6) - '0') + (mClock.charAt(7) - '0');
            if(mEventIsOnNextDay) time += 86400;
        }
        return time;
    }

    public void setTime(int time) {
        // Stores the full value before the day is subtracted, so setTime(90000) caches 90000, sets
        // the next-day flag and writes "01:00:00", which getTime would parse back to 90000.
        this.time = time;
        mEventIsOnNextDay = time >= 86400;
        if (mEventIsOnNextDay) time -= 86400;
        mClock = String.format("%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60);
    }
}
