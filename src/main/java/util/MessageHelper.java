package util;

import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;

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

    /**
     * Shows the server's description in errorText, or the general error message when it has none.
     */
    public static void showError(TextView errorText, String description) {
        if (description == null || description.isEmpty() || description.equals("null")) {
            errorText.setText(R.string.sdk_error_message);
        } else {
            errorText.setText(description);
        }
    }
}
