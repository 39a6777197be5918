/*
 * Carries only the API key as a post value, with a getter and a chaining setter. validationArray
 * lists that single key.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDSignOut extends PostValues {

    public PostOWDSignOut(String apiKey) {
        put("APIKEY", apiKey);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDSignOut setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
        };
    }
}
