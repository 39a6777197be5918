/*
 * A group entry: the inherited group and shared settings fields, plus the thermostats that belong
 * to it under the JSON key Thermostats.
 */
package json.groups;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDGroupContent extends OWDBase {
    @SerializedName("Thermostats")
    private ArrayList<OWDThermostat> mThermostats;

    public ArrayList<OWDThermostat> getThermostats() {
        return mThermostats;
    }

    public void setThermostats(ArrayList<OWDThermostat> thermostats) {
        this.mThermostats = thermostats;
    }
}
