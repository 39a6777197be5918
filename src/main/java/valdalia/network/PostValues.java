/*
 * A map of request values that refuses to store nulls and checks each present key against a type
 * table that the subclass supplies through validationArray.
 */
package valdalia.network;

import java.util.HashMap;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public abstract class PostValues extends HashMap<String, Object> {

    /*
    *
    *   Each entry describes one key:
    *   char 0              //'N' allows a null value
    *   char 1              //Type constraint
    *   char 2              //ignored
    *   rest                //key name
    *
    */
    protected abstract String[] validationArray();


    /**
     * Keys missing from the map or from the table are never checked, so validate passes them. Each
     * entry needs at least three characters for substring(3). For example, the entry "-I-count"
     * with count=5L fails, since 'I' accepts only Integer.
     */
    public boolean validate() {
        String[] validationArray = validationArray();
        for (String key : keySet()) {
            for (String entry : validationArray) {
                if (key.equals(entry.substring(3))) {
                    char type = entry.charAt(1);
                    Object value = get(key);
                    boolean isNullAllowed = entry.charAt(0) == 'N';
                    if (!validType(type, value, isNullAllowed)) {
                        return false;
                    }
                    break;
                }
            }

        }
        return true;
    }

    @Override
    public Object put(String key, Object value) {
        if (value != null)
            return super.put(key, value);
        if (containsKey(key))
            super.remove(key);
        return null;
    }

    /**
     * An unknown type letter accepts any value.
     */
    private boolean validType(char c, Object value, boolean isNullAllowed) {
        if (value == null) return isNullAllowed;
        switch (c) {
            case 'I':
                return value instanceof Integer;
            case 'L':
                return value instanceof Long || value instanceof Integer;
            case 'S':
            case 'G':
                return value instanceof UUID || value instanceof String;
            case 'F':
                return value instanceof Float || value instanceof Integer;
            case 'D':
                return value instanceof Double || value instanceof Float || value instanceof Integer;
            case 'B':
                return value instanceof Boolean;
        }
        return true;
    }
}
