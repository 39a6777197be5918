/*
 * Root of the settings hierarchy: OWDBase extends it, and through OWDBase both group entries and
 * thermostats carry these fields. Gson maps each field to the JSON key in its annotation and
 * includes superclass fields, so if a subclass declares another field with one of these keys, Gson
 * rejects the class.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

public class OWDSendBase {
    /**
     * End times and vacation days stay as the raw strings from the JSON, and this class does no
     * parsing or checking of them, unlike the clock in OWDEvent.
     */
    @SerializedName("BoostEndTime")
    private String mBoostEndTime;

    @SerializedName("ComfortEndTime")
    private String mComfortEndTime;

    @SerializedName("ComfortSetpoint")
    private int mComfortSetpoint;

    @SerializedName("LastPrimaryModeIsAuto")
    private boolean mLastPrimaryModeIsAuto;

    @SerializedName("ManualModeSetpoint")
    private int mManualModeSetpoint;

    /**
     * A plain int as sent in the JSON; nothing in this class interprets its values.
     */
    @SerializedName("RegulationMode")
    private int mRegulationMode;

    /**
     * Nested object that is null when the JSON has no Schedule key, so callers walking Days and
     * Events should check it first.
     */
    @SerializedName("Schedule")
    private OWDSchedule mSchedule;

    @SerializedName("VacationBeginDay")
    private String mVacationBeginDay;

    /**
     * Stored separately from the begin and end days; nothing here keeps the flag and the dates
     * consistent.
     */
    @SerializedName("VacationEnabled")
    private boolean mVacationEnabled;

    @SerializedName("VacationEndDay")
    private String mVacationEndDay;

    @SerializedName("VacationTemperature")
    private int mVacationTemperature;

    public String getBoostEndTime() {
        return mBoostEndTime;
    }

    public void setBoostEndTime(String boostEndTime) {
        this.mBoostEndTime = boostEndTime;
    }

    public String getComfortEndTime() {
        return mComfortEndTime;
    }

    public void setComfortEndTime(String comfortEndTime) {
        this.mComfortEndTime = comfortEndTime;
    }

    public int getComfortSetpoint() {
        return mComfortSetpoint;
    }

    public void setComfortSetpoint(int comfortSetpoint) {
        this.mComfortSetpoint = comfortSetpoint;
    }

    public boolean getLastPrimaryModeIsAuto() {
        return mLastPrimaryModeIsAuto;
    }

    public void setLastPrimaryModeIsAuto(boolean lastPrimaryModeIsAuto) {
        this.mLastPrimaryModeIsAuto = lastPrimaryModeIsAuto;
    }

    public int getManualModeSetpoint() {
        return mManualModeSetpoint;
    }

    public void setManualModeSetpoint(int manualModeSetpoint) {
        this.mManualModeSetpoint = manualModeSetpoint;
    }

    public int getRegulationMode() {
        return mRegulationMode;
    }

    public void setRegulationMode(int regulationMode) {
        this.mRegulationMode = regulationMode;
    }

    public OWDSchedule getSchedule() {
        return mSchedule;
    }

    public void setSchedule(OWDSchedule schedule) {
        this.mSchedule = schedule;
    }

    public String getVacationBeginDay() {
        return mVacationBeginDay;
    }

    public void setVacationBeginDay(String vacationBeginDay) {
        this.mVacationBeginDay = vacationBeginDay;
    }

    public boolean getVacationEnabled() {
        return mVacationEnabled;
    }

    public void setVacationEnabled(boolean vacationEnabled) {
        this.mVacationEnabled = vacationEnabled;
    }

    public String getVacationEndDay() {
        return mVacationEndDay;
    }

    public void setVacationEndDay(String vacationEndDay) {
        this.mVacationEndDay = vacationEndDay;
    }

    public int getVacationTemperature() {
        return mVacationTemperature;
    }

    public void setVacationTemperature(int vacationTemperature) {
        this.mVacationTemperature = vacationTemperature;
    }
}
