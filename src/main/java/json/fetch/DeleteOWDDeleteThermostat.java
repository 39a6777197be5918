/*
 * Holds the API key, a customer id and a thermostat id as post values. The customer id parameter
 * is typed Object, so whatever the caller passes is stored under CustomerId.
 */
package json.fetch;

import valdalia.network.PostValues;

public class DeleteOWDDeleteThermostat extends PostValues{

    public DeleteOWDDeleteThermostat(String apiKey, Object customerId, String thermostatId) {
        put("APIKEY", apiKey);
        put("CustomerId", customerId);
        put("ThermostatID", thermostatId);
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:CustomerId",
                "NS:ThermostatID",
        };
    }
}
