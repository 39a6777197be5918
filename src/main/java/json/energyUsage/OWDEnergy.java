/*
 * Gson model for a response carrying a list of energy-usage entries and an integer error code.
 * Each field is filled from the JSON key named in its SerializedName annotation.
 */
package json.energyUsage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDEnergy {

    @SerializedName("EnergyUsage")
    private ArrayList<OWDEnergyUse> mEnergyUsage;
    @SerializedName("ErrorCode")
    private int mErrorCode;

    public OWDEnergy() {
    }

    public ArrayList<OWDEnergyUse> getEnergyUsage() {
        return mEnergyUsage;
    }

    public void setEnergyUsage(ArrayList<OWDEnergyUse> mEnergyUsage) {
        this.mEnergyUsage = mEnergyUsage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }
}
