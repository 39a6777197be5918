package json.signIn;

import com.google.gson.annotations.SerializedName;

/**
 * The response of UserProfile/SignIn: ErrorCode 0 with the user name and the session id the
 * later calls pass.
 */
public class OWDSignIn {
    @SerializedName("ErrorCode")
    private int mErrorCode;

    @SerializedName("UserName")
    private String mUserName;

    @SerializedName("SessionId")
    private String mSessionId;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSessionId() {
        return mSessionId;
    }
}
