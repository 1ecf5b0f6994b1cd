package util;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

    /**
     * The description of a server reply, or the text itself when it is not a reply with one.
     */
    public static String formatMessage(String reply) {
        try {
            return new JSONObject(reply).optString("description", reply);
        } catch (JSONException e) {
            return reply;
        }
    }
}
