/*
 * Carries an API key, a new group name and a thermostat id as post values, with a getter and a
 * chaining setter for each key. validationArray lists the same three keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDCreateRegroup extends PostValues {

    /**
     * Stores the group name under NewGroupName, a different key from the GroupName used by the
     * create-group and rename-group requests.
     */
    public PostOWDCreateRegroup(String apiKey, String newGroupName, String thermostatId) {
        put("APIKEY", apiKey);
        put("NewGroupName", newGroupName);
        put("ThermostatID", thermostatId);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDCreateRegroup setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    public String getNewGroupName() {return (String) get("NewGroupName");}

    public PostOWDCreateRegroup setNewGroupName(String newGroupName) {
        put("NewGroupName", newGroupName);
        return this;
    }

    public String getThermostatID() {return (String) get("ThermostatID");}

    public PostOWDCreateRegroup setThermostatID(String thermostatId) {
        put("ThermostatID", thermostatId);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:NewGroupName",
                "NS:ThermostatID",
        };
    }
}
