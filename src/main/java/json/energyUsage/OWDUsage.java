/*
 * Gson model for a single reading holding an energy amount in kilowatt-hours; it stays 0.0 when
 * the JSON key is absent.
 */
package json.energyUsage;

import com.google.gson.annotations.SerializedName;

public class OWDUsage {

    @SerializedName("EnergyKWattHour")
    private float mEnergyKWattHour;

    public float getEnergyKWattHour() {
        return mEnergyKWattHour;
    }

    public void setEnergyKWattHour(float mEnergyKWattHour) {
        this.mEnergyKWattHour = mEnergyKWattHour;
    }
}
