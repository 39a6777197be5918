/*
 * Response model for the profile-creation call, filled by Gson. Each field's @SerializedName gives
 * the exact JSON key it is read from and written to, so the m-prefixed Java names never appear on
 * the wire. Plain getters and setters expose every field without checks.
 */
package json.createProfile;

import com.google.gson.annotations.SerializedName;

/**
 * If the reply omits a JSON key, its field keeps the Java default: 0 for the int codes and null
 * for the strings. A 0 here therefore cannot be told apart from a missing key.
 */
public class OWDCreateProfile {
    @SerializedName("ProfileName")
    private String mProfileName;
    /**
     * Five Response_* integers come back side by side, one per step named in its key. This class
     * copies them as they arrive and does not interpret them.
     */
    @SerializedName("Response_Profile")
    private int mResponse_Profile;
    @SerializedName("Response_SignIn")
    private int mResponse_SignIn;
    @SerializedName("Response_ThermostatAssignRequest")
    private int mResponse_ThermostatAssignRequest;
    @SerializedName("Response_ThermostatValidate")
    private int mResponse_ThermostatValidate;
    @SerializedName("Response_Zone")
    private int mResponse_Zone;
    /**
     * The session identifier comes back as a String, the same type as the sessionId parameter of
     * DataFetcherOWD's session-scoped methods.
     */
    @SerializedName("SessionId")
    private String mSessionId;
    /**
     * ZoneId goes with ZoneName below. If the reply omits them, they stay at 0 and null.
     */
    @SerializedName("ZoneId")
    private int mZoneId;
    @SerializedName("ZoneName")
    private String mZoneName;

    public String getProfileName() {
        return mProfileName;
    }

    public void setProfileName(String profileName) {
        mProfileName = profileName;
    }

    public int getResponse_Profile() {
        return mResponse_Profile;
    }

    public void setResponse_Profile(int response_Profile) {
        mResponse_Profile = response_Profile;
    }

    public int getResponse_SignIn() {
        return mResponse_SignIn;
    }

    public void setResponse_SignIn(int response_SignIn) {
        mResponse_SignIn = response_SignIn;
    }

    public int getResponse_ThermostatAssignRequest() {
        return mResponse_ThermostatAssignRequest;
    }

    public void setResponse_ThermostatAssignRequest(int response_ThermostatAssignRequest) {
        mResponse_ThermostatAssignRequest = response_ThermostatAssignRequest;
    }

    public int getResponse_ThermostatValidate() {
        return mResponse_ThermostatValidate;
    }

    public void setResponse_ThermostatValidate(int response_ThermostatValidate) {
        mResponse_ThermostatValidate = response_ThermostatValidate;
    }

    public int getResponse_Zone() {
        return mResponse_Zone;
    }

    public void setResponse_Zone(int response_Zone) {
        mResponse_Zone = response_Zone;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public int getZoneId() {
        return mZoneId;
    }

    public void setZoneId(int zoneId) {
        mZoneId = zoneId;
    }

    public String getZoneName() {
        return mZoneName;
    }

    public void setZoneName(String zoneName) {
        mZoneName = zoneName;
    }
}
