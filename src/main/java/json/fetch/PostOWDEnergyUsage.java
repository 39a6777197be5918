/*
 * Carries the parameters of an energy-usage query: API key, thermostat id, an integer view type, a
 * date-time string and an integer history value. Each has a getter and a setter that returns this,
 * and validationArray lists all five keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDEnergyUsage extends PostValues {

    public PostOWDEnergyUsage(String apiKey, String thermostatId, int viewType, String dateTime, int history) {
        put("APIKEY", apiKey);
        put("ThermostatID", thermostatId);
        put("ViewType", viewType);
        // DateTime is stored as the caller's string, unchanged; no parsing or format check happens
        // here.
        put("DateTime", dateTime);
        put("History", history);
    }

    public String getAPIKEY() {
        return (String) get("APIKEY");
    }

    public PostOWDEnergyUsage setAPIKEY(String apikey) {
        put("APIKEY", apikey);
        return this;
    }

    public String getThermostatID() {
        return (String) get("ThermostatID");
    }

    public PostOWDEnergyUsage setThermostatID(String thermostatid) {
        put("ThermostatID", thermostatid);
        return this;
    }

    /**
     * The int casts here and in getHistory unbox a stored Integer and throw NullPointerException
     * if the value is null.
     */
    public int getViewType() {
        return (int) get("ViewType");
    }

    public PostOWDEnergyUsage setViewType(int viewtype) {
        put("ViewType", viewtype);
        return this;
    }

    public String getDateTime() {
        return (String) get("DateTime");
    }

    public PostOWDEnergyUsage setDateTime(String datetime) {
        put("DateTime", datetime);
        return this;
    }

    public int getHistory() {
        return (int) get("History");
    }

    public PostOWDEnergyUsage setHistory(int history) {
        put("History", history);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:ThermostatID",
                "NI:ViewType",
                "NS:DateTime",
                "NI:History",
        };
    }
}
