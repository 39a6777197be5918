/*
 * Weekly schedule attached to the shared settings, holding the list of OWDDay entries, each with
 * its events, and a flag read from the JSON key ModifiedDueToVerification.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDSchedule {
    @SerializedName("Days")
    private ArrayList<OWDDay> mDays;

    @SerializedName("ModifiedDueToVerification")
    private boolean mModifiedDueToVerification;

    public ArrayList<OWDDay> getDays() {
        return mDays;
    }

    public void setDays(ArrayList<OWDDay> days) {
        this.mDays = days;
    }

    public boolean getModifiedDueToVerification() {
        return mModifiedDueToVerification;
    }

    public void setModifiedDueToVerification(boolean modifiedDueToVerification) {
        this.mModifiedDueToVerification = modifiedDueToVerification;
    }
}
