/*
 * Carries an API key, a customer id, a thermostat id and an integer SecondFlash value as post
 * values. The customer id parameter is typed Object and is stored as given.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDFlashThermostat extends PostValues {

    public PostOWDFlashThermostat(String apiKey, Object customerId, String thermostatId, int secondFlash) {
        put("APIKEY", apiKey);
        put("CustomerId", customerId);
        put("ThermostatID", thermostatId);
        put("SecondFlash", secondFlash);
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:CustomerId",
                "NS:ThermostatID",
                "NI:SecondFlash",
        };
    }
}
