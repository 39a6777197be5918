/*
 * One thermostat inside a group entry, as read and written by Gson. Besides the fields inherited
 * from OWDBase and OWDSendBase, including its own schedule and setpoints, it carries device state
 * and readings. Every accessor is a plain field read or write with no conversion, so values keep
 * the units and codes the JSON uses.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

public class OWDThermostat extends OWDBase {
    @SerializedName("AdaptiveMode")
    private boolean mAdaptiveMode;

    @SerializedName("CustomerId")
    private int mCustomerId;

    @SerializedName("DaylightSaving")
    private boolean mDaylightSaving;

    @SerializedName("DaylightSavingActive")
    private boolean mDaylightSavingActive;

    /**
     * A per-thermostat code, separate from the ErrorCode on OWDGroup; if OWDBase or OWDSendBase
     * declared a field with this key, Gson would reject the class for a duplicate name.
     */
    @SerializedName("ErrorCode")
    private int mErrorCode;

    /**
     * Temperatures are plain ints, and no scaling is applied to them here.
     */
    @SerializedName("FloorTemperature")
    private int mFloorTemperature;

    @SerializedName("FloorType")
    private int mFloorType;

    @SerializedName("Heating")
    private boolean mHeating;

    @SerializedName("Id")
    private int mId;

    /**
     * The setpoint bounds are only stored; the setpoint setters inherited from OWDSendBase do not
     * check values against them.
     */
    @SerializedName("MaxSetpoint")
    private int mMaxSetpoint;

    @SerializedName("MinSetpoint")
    private int mMinSetpoint;

    /**
     * A missing key leaves booleans false and ints 0, so JSON without an Online key reads the same
     * as an offline device.
     */
    @SerializedName("Online")
    private boolean mOnline;

    @SerializedName("OpenWindow")
    private boolean mOpenWindow;

    @SerializedName("RoomTemperature")
    private int mRoomTemperature;

    /**
     * Kept as strings, so the version and serial number text keeps any leading zeros or letters
     * exactly as sent.
     */
    @SerializedName("SWversion")
    private String mSWversion;

    @SerializedName("SensorAppl")
    private int mSensorAppl;

    @SerializedName("SerialNumber")
    private String mSerialNumber;

    @SerializedName("ThermostatName")
    private String mThermostatName;

    /**
     * An int code as sent in the JSON; this class does no time-zone conversion with it.
     */
    @SerializedName("TimeZone")
    private int mTimeZone;

    public boolean getAdaptiveMode() {
        return mAdaptiveMode;
    }

    public void setAdaptiveMode(boolean adaptiveMode) {
        this.mAdaptiveMode = adaptiveMode;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(int customerId) {
        this.mCustomerId = customerId;
    }

    public boolean getDaylightSaving() {
        return mDaylightSaving;
    }

    public void setDaylightSaving(boolean daylightSaving) {
        this.mDaylightSaving = daylightSaving;
    }

    /**
     * DaylightSaving and DaylightSavingActive are independent flags, and setting one never updates
     * the other.
     */
    public boolean getDaylightSavingActive() {
        return mDaylightSavingActive;
    }

    public void setDaylightSavingActive(boolean daylightSavingActive) {
        this.mDaylightSavingActive = daylightSavingActive;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public int getFloorTemperature() {
        return mFloorTemperature;
    }

    public void setFloorTemperature(int floorTemperature) {
        this.mFloorTemperature = floorTemperature;
    }

    public int getFloorType() {
        return mFloorType;
    }

    public void setFloorType(int floorType) {
        this.mFloorType = floorType;
    }

    public boolean getHeating() {
        return mHeating;
    }

    public void setHeating(boolean heating) {
        this.mHeating = heating;
    }

    public int getId() {
        return mId;
    }

    /**
     * Nothing here checks that the id is unique within a group's Thermostats list.
     */
    public void setId(int id) {
        this.mId = id;
    }

    public int getMaxSetpoint() {
        return mMaxSetpoint;
    }

    public void setMaxSetpoint(int maxSetpoint) {
        this.mMaxSetpoint = maxSetpoint;
    }

    public int getMinSetpoint() {
        return mMinSetpoint;
    }

    public void setMinSetpoint(int minSetpoint) {
        this.mMinSetpoint = minSetpoint;
    }

    public boolean getOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        this.mOnline = online;
    }

    public boolean getOpenWindow() {
        return mOpenWindow;
    }

    public void setOpenWindow(boolean openWindow) {
        this.mOpenWindow = openWindow;
    }

    public int getRoomTemperature() {
        return mRoomTemperature;
    }

    public void setRoomTemperature(int roomTemperature) {
        this.mRoomTemperature = roomTemperature;
    }

    public int getSensorAppl() {
        return mSensorAppl;
    }

    public void setSensorAppl(int sensorAppl) {
        this.mSensorAppl = sensorAppl;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public String getSWversion() {
        return mSWversion;
    }

    public void setSWversion(String sWversion) {
        this.mSWversion = sWversion;
    }

    public String getThermostatName() {
        return mThermostatName;
    }

    public void setThermostatName(String thermostatName) {
        this.mThermostatName = thermostatName;
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(int timeZone) {
        this.mTimeZone = timeZone;
    }
}
