/*
 * Carries the API key, thermostat id and customer id as post values, with a getter and a chaining
 * setter for each key. validationArray lists the same three keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDAssignValidationThermostat extends PostValues {

    public PostOWDAssignValidationThermostat(String apiKey, String thermostatId, int customerId) {
        put("APIKEY", apiKey);
        put("ThermostatID", thermostatId);
        put("CustomerId", customerId);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    /**
     * Returns this so several setters can be chained.
     */
    public PostOWDAssignValidationThermostat setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    public String getThermostatId() {return (String) get("ThermostatID");}

    public PostOWDAssignValidationThermostat setThermostatId(String thermostatId) {
        put("ThermostatID", thermostatId);
        return this;
    }

    /**
     * The int cast unboxes an Integer, so a null stored under CustomerId throws
     * NullPointerException.
     */
    public int getCustomerId() {return (int) get("CustomerId");}

    public PostOWDAssignValidationThermostat setCustomerId(int customerId) {
        put("CustomerId", customerId);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:ThermostatID",
                "NI:CustomerId",
        };
    }
}
