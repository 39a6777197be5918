/*
 * Carries the values for assigning a thermostat to a group: API key, customer id, group id and
 * name, and thermostat id and name, each stored by the constructor under a fixed key. Getters read
 * back from the same keys, and setters overwrite them and return this, so changes can be chained
 * after construction. validationArray lists all six keys the constructor stores.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDAssignThermostat extends PostValues {

    /**
     * groupName is the third parameter but is put last, after ThermostatName.
     */
    public PostOWDAssignThermostat(String apiKey, int customerId, String groupName, int groupId, String thermostatId, String thermostatName) {
        put("APIKEY", apiKey);
        put("CustomerId", customerId);
        put("GroupId", groupId);
        put("ThermostatID", thermostatId);
        put("ThermostatName", thermostatName);
        put("GroupName", groupName);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDAssignThermostat setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    /**
     * Unboxes the stored value: a null under CustomerId throws NullPointerException, and a
     * non-Integer value throws ClassCastException.
     */
    public int getCustomerId() {return (int) get("CustomerId");}

    public PostOWDAssignThermostat setCustomerId(int customerId) {
        put("CustomerId", customerId);
        return this;
    }

    public int getGroupId() {return (int) get("GroupId");}

    public PostOWDAssignThermostat setGroupId(int groupId) {
        put("GroupId", groupId);
        return this;
    }

    public String getGroupName() {return (String) get("GroupName");}

    public PostOWDAssignThermostat setGroupName(String groupName) {
        put("GroupName", groupName);
        return this;
    }

    public String getThermostatId() {return (String) get("ThermostatID");}

    public PostOWDAssignThermostat setThermostatId(String thermostatId) {
        put("ThermostatID", thermostatId);
        return this;
    }

    public String getThermostatName() {return (String) get("ThermostatName");}

    public PostOWDAssignThermostat setThermostatName(String thermostatName) {
        put("ThermostatName", thermostatName);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:CustomerId",
                "NI:GroupId",
                "NS:ThermostatID",
                "NS:ThermostatName",
                "NS:GroupName",
        };
    }
}
