/*
 * Carries an API key and a group name as post values. Only the group name has a getter and a
 * chaining setter; the class itself offers no API key accessor.
 */
package json.fetch;

import valdalia.network.PostValues;

/**
 * Json header information for Post OWD create group
 */
public class PostOWDCreateGroup extends PostValues {

    public PostOWDCreateGroup(String apiKey, String groupName) {
        put("APIKEY", apiKey);
        put("GroupName", groupName);
    }


    public String getGroupName() {return (String) get("GroupName");}

    public PostOWDCreateGroup setGroupName(String groupName) {
        put("GroupName", groupName);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NS:GroupName",
        };
    }
}
