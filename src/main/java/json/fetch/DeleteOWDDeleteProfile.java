/*
 * Holds the API key and a user name as post values for the delete-profile request. validationArray
 * lists the same two keys, each behind an NS prefix.
 */
package json.fetch;

import valdalia.network.PostValues;

public class DeleteOWDDeleteProfile extends PostValues {

    public DeleteOWDDeleteProfile(String apiKey, String userName) {
        put("APIKEY", apiKey);
        put("UserName", userName);
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:UserName",
        };
    }
}
