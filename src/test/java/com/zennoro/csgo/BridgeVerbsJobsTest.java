/*
 * Checks that ReportBridge.handleBridgeCommand answers the game activity's remaining verbs with
 * the values the app's own code computes, and that link verbs start the expected intents or refuse
 * them. Each test gets a new MainActivity and an empty SDLActivity.received list, sends every verb
 * through bridge() on that same activity, and reads launches with started(). Expected answers are
 * derived from the live code where they can vary (version name, timing summary, insets, driver
 * state), so the asserts follow the build rather than fixed strings.
 */
package com.zennoro.csgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The game UI's other bridge verbs, on the game activity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeVerbsJobsTest {
    private Application app;
    private MainActivity activity;

    /**
     * Runs before each test; received is cleared here because the console check below asserts its
     * exact contents.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDLActivity.received.clear();
    }

    private String bridge(String cmd) {
        return ReportBridge.handleBridgeCommand(cmd, activity);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next launch, and
     * null once none are left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void otherVerbsGiveTheAnswersTheCodeComputes() throws Exception {
        // Built from the package manager so the expected answer follows whatever versionName the
        // build declares.
        assertEquals("ok " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, bridge("ping"));
        assertEquals("unknown verb no_such_verb", bridge("no_such_verb"));
        // Language: a stored choice wins over the system language; only zh, en and tr are taken.
        assertEquals("tr", bridge("language_set tr"));
        assertEquals("invalid", bridge("language_set fr"));
        assertEquals("tr", bridge("language_get"));
        assertEquals("tr", bridge("ui_language"));
        // The id must be 32 lowercase hex characters, and asking again must give the same value,
        // so it is kept after the first call.
        String id = bridge("install_id");
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, bridge("install_id"));
        // Compared with the live summary rather than a literal, since the recorded timings differ
        // from run to run.
        assertEquals(SignatureGuard.getTimingSummary(), bridge("startup_metrics"));
        assertEquals("native", bridge("boot_state"));
        assertEquals("ok", bridge("boot_ready"));
        assertTrue(AccessCrypto.cleanupDone);
        assertEquals("ok", bridge("render_restart"));
        // Four comma-separated numbers in the order left, right, width, height, taken from the
        // activity's static fields.
        assertEquals(MainActivity.sCutoutLeft + "," + MainActivity.sCutoutRight + "," + MainActivity.sWindowW + ","
                + MainActivity.sWindowH, bridge("safe_insets"));
        JSONObject info = new JSONObject(bridge("info"));
        assertEquals(GpuDriverManager.readDriverState(activity), info.getString("driver"));
        assertTrue(info.has("gpu"));
        // UI state, the settings navigation rectangle and the console.
        assertEquals("ok", bridge("ui_state 3"));
        assertEquals(3, ReportBridge.uiState);
        assertEquals("ok", bridge("settings_nav_rect 10 20 300 40"));
        // A negative width makes the rectangle invalid, so the whole verb is refused.
        assertEquals("invalid", bridge("settings_nav_rect 10 20 -300 40"));
        assertEquals("ok", bridge("console_state 1"));
        assertTrue(ReportBridge.consoleOpen);
        assertEquals("ok", bridge("console_state 0"));
        assertFalse(ReportBridge.consoleOpen);
        // After opening and then closing the console, exactly one call, the text-input hide, has
        // reached the engine side.
        assertEquals("[text input hide]", SDLActivity.received.toString());
        assertTrue(MainActivity.sStartupOverlay != null);
        // The overlay is removed by work posted to the main looper, so the looper must idle before
        // the field reads null.
        assertEquals("ok", bridge("startup_ready"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(MainActivity.sStartupOverlay);
        // Channels and links.
        assertEquals("ok", bridge("join_tg"));
        assertEquals("https://t.me/csno_channel", started().getDataString());
        assertEquals("ok", bridge("open_link https://t.me/examplechannel"));
        // The started intent carries the configured channel address, not the text that was passed
        // in.
        assertEquals("https://t.me/csno_channel", started().getDataString());
        assertEquals("ok", bridge("join_qq"));
        Intent qq = started();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=group&source=qrcode",
                qq.getDataString());
        // The argument arrives percent-encoded and is decoded before use, as the data string
        // checked below shows.
        assertEquals("ok", bridge("event_open_https https%3A%2F%2Fexample.com%2Fhelp%3Fa%3D1"));
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/help?a=1", web.getDataString());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With no app to take them: QQ missing (and its toast), no browser.
        shadowOf(app).checkActivities(true);
        assertEquals("QQ not installed", bridge("join_qq"));
        assertEquals(DialogStore.getDialogText(app, "channels", "qq_missing"), ShadowToast.getTextOfLatestToast());
        assertEquals("unavailable", bridge("event_open_https https://example.com/"));
    }

    @Test
    public void linkAllowList() {
        // open_link takes only the configured Telegram channel.
        assertEquals("blocked link", bridge("open_link https://t.me/otherchannel"));
        assertEquals("blocked link", bridge("open_link https://example.com/"));
        // event_open_https takes a bounded https URL without controls, backslashes or user info.
        assertEquals("blocked link", bridge("event_open_https http://example.com/"));
        assertEquals("blocked link", bridge("event_open_https https://user@example.com/"));
        assertEquals("blocked link", bridge("event_open_https https://example.com/a%250Ab"));
        assertEquals("blocked link", bridge("event_open_https https://example.com/a%5Cb"));
        // An explicit port 0 is refused even though the scheme and host are acceptable.
        assertEquals("blocked link", bridge("event_open_https https://example.com:0/"));
        // The loop stops once the URL reaches 2049 characters, one past the 2048 limit.
        StringBuilder longUrl = new StringBuilder("https://example.com/");
        while (longUrl.length() <= 2048) longUrl.append('a');
        assertEquals("blocked link", bridge("event_open_https " + longUrl));
        // None of the refused links started an activity.
        assertNull(started());
    }
}
