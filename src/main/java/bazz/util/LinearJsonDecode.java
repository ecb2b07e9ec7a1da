/*
 * Turns a flat JSON object of string keys and string values into a HashMap by splitting on commas
 * and colons, throwing JSONException for anything else.
 */
package bazz.util;

import java.util.HashMap;

import org.json.JSONException;

public class LinearJsonDecode {

    public static HashMap<String, String> toHashMap(String json)
            throws JSONException {

        if (!(json.startsWith("{") && json.endsWith("}")))
            throw new JSONException("Input string is not JSON.");

        HashMap<String, String> result = new HashMap<>();

        // There is no tokenizing: a comma, colon or space inside or around a quoted string breaks
        // the split, so {"IID":"42","PAYLOAD":"ab"} decodes but {"a": "b"} and {} throw.
        String[] elements = json.substring(1, json.length() - 1).split(",");
        for (String s : elements) {

            String[] entry = s.split(":");
            if (entry.length != 2)
                throw new JSONException("Input string is not JSON.");

            if (!entry[0].startsWith("\"") || !entry[0].endsWith("\"")
                    || !entry[1].startsWith("\"") || !entry[1].endsWith("\""))
                throw new JSONException("Input string is not JSON.");

            result.put(entry[0].substring(1, entry[0].length() - 1),
                    entry[1].substring(1, entry[1].length() - 1));
        }

        return result;
    }
}
