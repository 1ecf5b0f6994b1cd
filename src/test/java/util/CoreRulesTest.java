/*
 * Checks the small helpers other code depends on: stored preferences, the shipped config,
 * PasswordCoder, SdkConfig's saved-credential text and MessageHelper.formatMessage, all against
 * Robolectric's application.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the core helpers that the screens and the tracking rely on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingOrRemovedPreferenceReadsAsEmpty() {
        PreferenceUtil prefs = Common.getPreferenceUtil(app);
        // A preference that was never set or was removed reads as the empty string, not null. A
        // second getPreferenceUtil sees what the first one stored.
        assertEquals("", prefs.getString("never_set"));
        prefs.putString("access_token", "tok");
        assertEquals("tok", Common.getPreferenceUtil(app).getString("access_token"));
        prefs.remove("access_token");
        assertEquals("", prefs.getString("access_token"));
    }

    @Test
    public void configValueIsReadFromTheShippedConfigAndNullWhenMissing() {
        assertEquals("900001", Common.getConfigValue(app, "sdk_client_id"));
        // A key missing from the config gives null, unlike preferences, which give the empty
        // string.
        assertNull(Common.getConfigValue(app, "sdk_no_such_key"));
    }

    @Test
    public void passwordCoderGivesTheLowerCaseHexMd5() {
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", PasswordCoder.encode("secret"));
        // The empty string still has a hash: the MD5 of zero bytes.
        assertEquals("d47674ac2c7e54972b55dccb0338e717", PasswordCoder.encode(""));
    }

    @Test
    public void savedCredentialsRoundTripAndRejectOtherText() {
        // Both user and password hold ':' and non-ASCII letters, yet they come back apart. A bare
        // MD5 hex string, three colon-separated parts or empty text all decode to null.
        String saved = SdkConfig.encodeSavedCredentials("player:1", "pa:ss Việt");
        assertArrayEquals(new String[]{"player:1", "pa:ss Việt"}, SdkConfig.decodeSavedCredentials(saved));
        assertNull(SdkConfig.decodeSavedCredentials("5eb65d433a752f20d1da4eb86c784c8a"));
        assertNull(SdkConfig.decodeSavedCredentials("a:b:c"));
        assertNull(SdkConfig.decodeSavedCredentials(""));
    }

    @Test
    public void messageIsTheRepliesDescriptionOrTheTextItself() {
        // A JSON reply gives its description, and any other text comes back as it is.
        assertEquals("Package not found", MessageHelper.formatMessage("{\"code\":-10,\"description\":\"Package not found\"}"));
        assertEquals("Not Found", MessageHelper.formatMessage("Not Found"));
    }
}
