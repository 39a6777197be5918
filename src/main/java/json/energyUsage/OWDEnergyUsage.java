/*
 * Gson model for a response holding energy-usage entries and a flag for whether weeks start on
 * Monday. The class has only the implicit no-argument constructor.
 */
package json.energyUsage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OWDEnergyUsage {

    @SerializedName("EnergyUsage")
    private ArrayList<OWDEnergyUse> mEnergyUsage;
    @SerializedName("MondayIsFirstDay")
    private boolean mMondayIsFirstDay;

    /**
     * Is monday the first day of the week
     *
     * @return true yes false no
     */
    public boolean getMondayIsFirstDay() {
        return mMondayIsFirstDay;
    }

    /**
     * This boolean overload writes the MondayIsFirstDay flag, not the list.
     */
    public void setEnergyUsage(boolean mondayIsFirstDay) {
        mMondayIsFirstDay = mondayIsFirstDay;
    }

    public ArrayList<OWDEnergyUse> getEnergyUsage() {
        return mEnergyUsage;
    }

    public void setEnergyUsage(ArrayList<OWDEnergyUse> mEnergyUsage) {
        this.mEnergyUsage = mEnergyUsage;
    }
}
