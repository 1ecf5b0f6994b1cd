/*
 * Checks how ApiClient turns SdkServer replies into callbacks, and how QueryBuilder encodes a
 * query. setUp empties the shared server and builds a plain Activity for the client. The callback
 * turns each outcome into one line of results, and await polls for the first line and returns it.
 */
package network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import callback.ApiCallback;
import model.ActionType;
import standin.SdkServer;
import standin.Wait;
import util.PasswordCoder;
import util.SdkConfig;

/** The reply envelope's rules and the query encoding. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final List<String> results = new ArrayList<>();
    private ApiClient client;

    @Before
    public void setUp() {
        SdkServer.shared().reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = new ApiClient(activity, new ApiCallback() {
            @Override
            public void onPostExecuteSuccess(ActionType type, String body, String reply) {
                results.add("ok " + type + " " + body);
            }

            @Override
            public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
                results.add("error " + type + " " + code + " " + description + " " + path + " " + reply);
            }
        });
    }

    private String await() {
        Wait.until(() -> !results.isEmpty(), 10000);
        return results.get(0);
    }

    @Test
    public void negativeCodeGoesToTheErrorCallbackWithTheServersDescription() {
        String path = "/sdk/login?username=player1&password=" + PasswordCoder.encode("wrong");
        client.request(ActionType.TYPE_ACTION_LOGIN, path, null, false, true, "");
        String result = await();
        // Only the text before the reply's first '{' is compared. Code -1 goes to the error
        // callback with the server's description and the path, and the raw JSON reply comes after.
        assertEquals("error TYPE_ACTION_LOGIN -1 Wrong account or password " + path + " ",
                result.substring(0, result.indexOf('{')));
    }

    @Test
    public void unreadableReplyIsANetworkError() {
        client.request(ActionType.TYPE_ACTION_GET_WAP_INFO, "/sdk/nowhere", null, true, false, "");
        // A plain-text reply is not the envelope, so the code becomes SdkConfig.networkErrorCode.
        // The description is empty, which gives the two spaces, and the raw reply is Not Found.
        assertEquals("error TYPE_ACTION_GET_WAP_INFO " + SdkConfig.networkErrorCode + "  /sdk/nowhere Not Found", await());
    }

    @Test
    public void queryBuilderEncodesAndSkipsNulls() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("user name", "a&b=c");
        params.put("skipped", null);
        params.put("lang", "Tiếng");
        params.put("n", 7);
        // LinkedHashMap keeps the order the expected text needs. A space becomes '+', '&' becomes
        // %26 and '=' becomes %3D, and ế becomes its three UTF-8 bytes E1 BA BF. The null value is
        // left out, and 7 is written as text.
        assertEquals("?user+name=a%26b%3Dc&lang=Ti%E1%BA%BFng&n=7", QueryBuilder.build(params));
        params.clear();
        params.put("only", null);
        // When every value is null there is no '?' either, only the empty string.
        assertEquals("", QueryBuilder.build(params));
    }
}
