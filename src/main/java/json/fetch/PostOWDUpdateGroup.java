/*
 * Carries an API key and a SetGroup value of any type as post values. getSetGroup returns that
 * value uncast as Object, and validationArray lists SetGroup behind an NO prefix.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDUpdateGroup extends PostValues {

    public PostOWDUpdateGroup(String apiKey, Object setGroup) {
        put("APIKEY", apiKey);
        put("SetGroup", setGroup);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDUpdateGroup setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    public Object getSetGroup() {return get("SetGroup");}

    public PostOWDUpdateGroup setSetGroup(Object setGroup) {
        put("SetGroup", setGroup);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NO:SetGroup",
        };
    }
}
