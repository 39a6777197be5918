/*
 * Holds the API key and a group id as post values for the delete-group request. validationArray
 * names exactly those two keys, each behind a prefix.
 */
package json.fetch;

import valdalia.network.PostValues;

public class DeleteOWDDeleteGroup extends PostValues{

    public DeleteOWDDeleteGroup(String apiKey, int groupId) {
        put("APIKEY", apiKey);
        put("GroupId", groupId);
    }

    @Override
    protected String[] validationArray() {
        return new String[]{
                "NS:APIKEY",
                "NI:GroupId",
        };
    }
}
