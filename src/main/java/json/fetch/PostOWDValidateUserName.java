/*
 * Holds the API key and a user name as post values for a user-name check. validationArray lists
 * both keys behind NS prefixes.
 */
package json.fetch;

import valdalia.network.PostValues;

public class PostOWDValidateUserName extends PostValues {

    public PostOWDValidateUserName(String apiKey, String userName) {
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
