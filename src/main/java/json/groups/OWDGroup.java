/*
 * Top level of a groups response as read by Gson: a list of group entries, each carrying its own
 * thermostats, plus an error code. Keys missing from the JSON leave the list null and the code 0.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDGroup {
    @SerializedName("GroupContents")
    private ArrayList<OWDGroupContent> mGroupContents;

    @SerializedName("ErrorCode")
    private int mErrorCode;

    public ArrayList<OWDGroupContent> getGroupContents() {
        return mGroupContents;
    }

    public void setGroupContents(ArrayList<OWDGroupContent> groupContents) {
        this.mGroupContents = groupContents;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
}
