/*
 * Runs HttpRequestTask, ImageLoadTask and TaskExecutor's two executors under Robolectric against
 * SdkServer, whose address comes from the app config. send pushes one request through the serial
 * executor and waits for its JSON reply; the first test logs in with it and then calls autologin
 * with and without a bearer header. The other tests check that one image load reaches the server
 * once and sets a bitmap, that the serial executor runs tasks one at a time in order, and that the
 * thread pool runs two at once.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbetor.intecom.vtc.common.Common;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SdkServer;
import standin.Wait;
import util.PasswordCoder;

/** HttpRequestTask, ImageLoadTask and TaskExecutor's executors. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private String server;

    @Before
    public void setUp() {
        SdkServer.shared().reset();
        // Base address of the server, read under the same config key, AppConfig.serverUrlKey.
        server = Common.getConfigValue(RuntimeEnvironment.getApplication(), AppConfig.serverUrlKey);
    }

    /**
     * Judging by the calls below, params are method, URL, body and an optional Authorization
     * value; waits up to 10 seconds for onPostExecute to add the reply, then parses it as JSON.
     */
    private JSONObject send(String... params) throws Exception {
        List<String> reply = new ArrayList<>();
        new HttpRequestTask() {
            @Override
            protected void onPostExecute(String response) {
                reply.add(response);
            }
        }.executeOnExecutor(TaskExecutor.serialExecutor, params);
        Wait.until(() -> !reply.isEmpty(), 10000);
        return new JSONObject(reply.get(0));
    }

    @Test
    public void getAndPostReachTheServerAndPostCarriesTheAuthorization() throws Exception {
        JSONObject login = send("GET", server + "/sdk/login?username=player1&password=" + PasswordCoder.encode("secret1"), "");
        assertEquals(0, login.getInt("code"));
        String token = login.getJSONObject("info").getString("accessToken");
        String autoLogin = server + "/sdk/account/autologin?username=player1&access_token=" + token;

        // Two identical calls except for the fourth parameter; without the bearer token the reply
        // code is -3, the value of SdkConfig.invalidTokenCode.
        JSONObject withBearer = send("POST", autoLogin, "{\"clientId\":\"900001\"}", "Bearer " + token);
        JSONObject without = send("POST", autoLogin, "{\"clientId\":\"900001\"}");

        assertEquals(0, withBearer.getInt("code"));
        assertEquals("player1", withBearer.getJSONObject("info").getString("accountName"));
        assertEquals(-3, without.getInt("code"));
    }

    @Test
    public void imageLoadTaskShowsTheServersImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        image.setLayoutParams(new ViewGroup.LayoutParams(48, 48));
        // Uses plain execute rather than one of TaskExecutor's executors.
        new ImageLoadTask(activity, image).execute(server + "/img/gold.png");
        Wait.until(() -> image.getDrawable() != null, 10000);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // Exactly one GET for the image, so the load is not repeated.
        assertEquals(1, SdkServer.shared().requests().stream().filter(r -> r.startsWith("GET /img/gold.png")).count());
    }

    @Test
    public void serialExecutorRunsOneAtATimeInOrderOnThePool() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicBoolean overlap = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            // running counts tasks inside the body; a value other than 1 on entry means two
            // overlapped, and the 10 ms sleep gives an overlap time to show.
            TaskExecutor.serialExecutor.execute(() -> {
                if (running.incrementAndGet() != 1) overlap.set(true);
                order.add(n);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), order);
        assertFalse(overlap.get());

        // Each task waits until both have counted down, so the latch reaches zero in time only
        // when the pool runs the two together; on one thread the first task would sit in its wait
        // for up to 5 seconds.
        CountDownLatch together = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            TaskExecutor.threadPoolExecutor.execute(() -> {
                together.countDown();
                try {
                    together.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue(together.await(5, TimeUnit.SECONDS));
    }
}
