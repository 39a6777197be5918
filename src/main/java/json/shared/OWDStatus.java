package json.shared;

import com.google.gson.annotations.SerializedName;

/**
 * The plain answer of the service calls that return only a status; ErrorCode 0 means success.
 */
public class OWDStatus {
    @SerializedName("ErrorCode")
    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
