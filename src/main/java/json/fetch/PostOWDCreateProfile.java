/*
 * Carries the values for creating a profile: API key, credentials, customer id, zone name,
 * thermostat serial number and name, and a EULA version, each kept under a fixed key. Accessors
 * are paired with those keys, some under different names, and each setter returns this so calls
 * can be chained. validationArray lists all eight keys the constructor writes.
 */
package json.fetch;

import valdalia.network.PostValues;

/**
 * Json header information for Post OWD create profile
 */
public class PostOWDCreateProfile extends PostValues {

    /**
     * The constructor stores the user name under "ProfileName" and the serial number under
     * "ThermostatID".
     */
    public PostOWDCreateProfile(String apiKey, String userName, String password, int customerId, String zoneName, String serialNumber, String thermostatName, String eulaVersion) {
        put("APIKEY", apiKey);
        put("ProfileName", userName);
        put("Password", password);
        put("CustomerId", customerId);
        put("ZoneName", zoneName);
        put("ThermostatID", serialNumber);
        put("ThermostatName", thermostatName);
        put("EulaVersion", eulaVersion);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDCreateProfile setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    /**
     * Reads ProfileName, the key where both setUserName and the constructor put the user name.
     */
    public String getUserName() {return (String) get("ProfileName");}

    public PostOWDCreateProfile setUserName(String userName) {
        put("ProfileName", userName);
        return this;
    }

    public String getPassword() {return (String) get("Password");}

    public PostOWDCreateProfile setPassword(String password) {
        put("Password", password);
        return this;
    }

    /**
     * Unboxing the stored Integer throws NullPointerException if CustomerId holds null.
     */
    public int getCustomerId() {return (int) get("CustomerId");}

    public PostOWDCreateProfile setCustomerId(int customerId) {
        put("CustomerId", customerId);
        return this;
    }

    public String getZoneName() {return (String) get("ZoneName");}

    public PostOWDCreateProfile setZoneName(String zoneName) {
        put("ZoneName", zoneName);
        return this;
    }

    /**
     * The serial number is stored under ThermostatID, so this getter and setSerialNumber share
     * that key.
     */
    public String getSerialNumber() {return (String) get("ThermostatID");}

    /**
     * Overwrites the same entry that the constructor's serialNumber argument filled.
     */
    public PostOWDCreateProfile setSerialNumber(String serialNumber) {
        put("ThermostatID", serialNumber);
        return this;
    }

    public String getThermostatName() {return (String) get("ThermostatName");}

    public PostOWDCreateProfile setThermostatName(String thermostatName) {
        put("ThermostatName", thermostatName);
        return this;
    }

    public String getEulaVersion() {return (String) get("EulaVersion");}

    public PostOWDCreateProfile setEulaVersion(String eulaVersion) {
        put("EulaVersion", eulaVersion);
        return this;
    }

    /**
     * The keys listed match those put above, including ProfileName rather than UserName.
     */
    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:ProfileName",
                "NS:Password",
                "NI:CustomerId",
                "NS:ZoneName",
                "NS:ThermostatID",
                "NS:ThermostatName",
                "NS:EulaVersion",
        };
    }
}
