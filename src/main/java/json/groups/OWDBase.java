/*
 * Adds group identity fields (action, group id and name, frost protection temperature) to the
 * shared settings inherited from OWDSendBase. Both OWDGroupContent and OWDThermostat extend this
 * class, so Gson reads and writes every field here for each group entry and for each thermostat.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

public class OWDBase extends OWDSendBase {
    @SerializedName("Action")
    private int mAction;

    @SerializedName("GroupId")
    private int mGroupId;

    @SerializedName("GroupName")
    private String mGroupName;

    @SerializedName("FrostProtectionTemperature")
    private int mFrostProtectionTemperature;

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public int getFrostProtectionTemperature() {
        return mFrostProtectionTemperature;
    }

    public void setFrostProtectionTemperature(int frostProtectionTemperature) {
        mFrostProtectionTemperature = frostProtectionTemperature;
    }
}
