/*
 * Carries an API key, a user name and a password as post values. Each getter reads one key, and
 * each setter overwrites one key and returns this for chaining.
 */
package json.fetch;

import valdalia.network.PostValues;

/**
 * Json header information for Post OWD change password
 */
public class PostOWDChangePassword extends PostValues {

    /**
     * The profileName argument is stored under the UserName key, so getUserName returns it.
     */
    public PostOWDChangePassword(String apiKey, String profileName, String password) {
        put("APIKEY", apiKey);
        put("UserName", profileName);
        put("Password", password);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDChangePassword setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    public String getUserName() {return (String) get("UserName");}

    public PostOWDChangePassword setUserName(String userName) {
        put("UserName", userName);
        return this;
    }

    public String getPassword() {return (String) get("Password");}

    public PostOWDChangePassword setPassword(String password) {
        put("Password", password);
        return this;
    }

    /**
     * Lists the same three keys the constructor stores, each behind an NS prefix.
     */
    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:UserName",
                "NS:Password",
        };
    }
}
