/*
 * Carries an API key, a group id and a group name as post values, with a getter and a chaining
 * setter for each key. validationArray lists the same three keys.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDRenameGroup extends PostValues {

    public PostOWDRenameGroup(String apiKey, int groupId, String groupName) {
        put("APIKEY", apiKey);
        put("GroupId", groupId);
        put("GroupName", groupName);
    }


    public String getApiKey() {return (String) get("APIKEY");}

    public PostOWDRenameGroup setApiKey(String apiKey) {
        put("APIKEY", apiKey);
        return this;
    }

    /**
     * The int cast unboxes the stored Integer and throws NullPointerException if GroupId holds
     * null.
     */
    public int getGroupId() {return (int) get("GroupId");}

    public PostOWDRenameGroup setGroupId(int groupId) {
        put("GroupId", groupId);
        return this;
    }

    public String getGroupName() {return (String) get("GroupName");}

    /**
     * Overwrites GroupName and returns this, so it can be chained with setGroupId.
     */
    public PostOWDRenameGroup setGroupName(String groupName) {
        put("GroupName", groupName);
        return this;
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:GroupId",
                "NS:GroupName",
        };
    }
}
