/*
 * Carries an API key, a SetThermostat value of any type and a thermostat id as post values.
 * validationArray lists all three keys, with SetThermostat behind an NO prefix.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDUpdateThermostat extends PostValues {

    public PostOWDUpdateThermostat(String apiKey, Object setThermostat, String thermostatId) {
        put("APIKEY", apiKey);
        put("SetThermostat", setThermostat);
        put("ThermostatID", thermostatId);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDUpdateThermostat setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    /**
     * Returns the stored value uncast, as whatever object the caller put.
     */
    public Object getSetThermostat() {return get("SetThermostat");}

    public PostOWDUpdateThermostat setSetThermostat(Object setThermostat) {
        put("SetThermostat", setThermostat);
        return this;
    }

    /**
     * Reads ThermostatID, the key the constructor's thermostatId argument fills, under the name
     * serial number.
     */
    public String getSerialNumber() {return (String) get("ThermostatID");}

    public PostOWDUpdateThermostat setSerialNumber(String serialNumber) {
        put("ThermostatID", serialNumber);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NO:SetThermostat",
                "NS:ThermostatID",
        };
    }
}
