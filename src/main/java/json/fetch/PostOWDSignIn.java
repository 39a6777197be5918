/*
 * Carries the sign-in values: API key, user name, password, customer id and an integer client
 * software version, each under a fixed key. Getters read those keys and setters overwrite them,
 * each setter returning this for chaining. validationArray lists all five keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDSignIn extends PostValues {

    public PostOWDSignIn(String apiKey, String userName, String password, int customerId, int clientSWVersion) {
        put("APIKEY", apiKey);
        put("UserName", userName);
        put("Password", password);
        put("CustomerId", customerId);
        // The client version is stored as an int, matching the NI entry for ClientSWVersion in
        // validationArray.
        put("ClientSWVersion", clientSWVersion);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDSignIn setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    public String getUserName() {return (String) get("UserName");}

    public PostOWDSignIn setUserName(String userName) {
        put("UserName", userName);
        return this;
    }

    public String getPassword() {return (String) get("Password");}

    public PostOWDSignIn setPassword(String password) {
        put("Password", password);
        return this;
    }

    /**
     * Both int getters unbox a stored Integer, so a null value throws NullPointerException.
     */
    public int getCustomerId() {return (int) get("CustomerId");}

    public PostOWDSignIn setCustomerId(int customerId) {
        put("CustomerId", customerId);
        return this;
    }

    public int getClientSWVersion() {return (int) get("ClientSWVersion");}

    public PostOWDSignIn setClientSWVersion(int clientSWVersion) {
        put("ClientSWVersion", clientSWVersion);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:UserName",
                "NS:Password",
                "NI:CustomerId",
                "NI:ClientSWVersion",
        };
    }
}
