/*
 * Gson model for one energy-usage entry, which wraps the list of usage readings read from the JSON
 * key Usage.
 */
package json.energyUsage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDEnergyUse {

    @SerializedName("Usage")
    private ArrayList<OWDUsage> mUsage;

    public OWDEnergyUse(){}

    public ArrayList<OWDUsage> getUsage() {
        return mUsage;
    }

    public void setEnergyUsage(ArrayList<OWDUsage> mUsage) {
        this.mUsage = mUsage;
    }
}
