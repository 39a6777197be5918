/*
 * Carries an API key, a target group id and a thermostat id as post values, each with a getter and
 * a setter that returns this. validationArray lists the same three keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDRegroup extends PostValues {

    public PostOWDRegroup(String apiKey, int toGroupId, String thermostatId) {
        put("APIKEY", apiKey);
        put("ToGroupId", toGroupId);
        put("ThermostatID", thermostatId);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDRegroup setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    /**
     * Unboxes the Integer under ToGroupId; a null there throws NullPointerException.
     */
    public int getToGroupId() {return (int) get("ToGroupId");}

    public PostOWDRegroup setToGroupId(int toGroupId) {
        put("ToGroupId", toGroupId);
        return this;
    }

    public String getThermostatID() {return (String) get("ThermostatID");}

    public PostOWDRegroup setThermostatID(String thermostatId) {
        put("ThermostatID", thermostatId);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:ToGroupId",
                "NS:ThermostatID",
        };
    }
}
