/*
 * Checks the Adjust bridge by reading Adjust's own verbose log rather than its traffic:
 * startAdjust brings Adjust up before each test, and adjustLog polls the log until an expected
 * line appears. One test drives EGOAdjust.trackEvent with JSON strings directly; the other goes
 * through AppActivity so that both onCreate and onNewIntent hand links to
 * EGOAdjust.appWillOpenUri.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.LogLevel;
import com.dorvolin.sdk.EGOAdjust;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The code ships a placeholder app token, which Adjust refuses, so each test first starts Adjust
 * with a well-formed token of its own, as an integrator's would. Adjust sends to this machine only.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    @Before
    public void startAdjust() {
        Application application = RuntimeEnvironment.getApplication();
        // The permission is granted before Adjust starts, as an installed app would have it.
        shadowOf(application).grantPermissions("android.permission.INTERNET");
        AdjustTestOptions testOptions = new AdjustTestOptions();
        // Both URLs point at the loopback address and are set before onCreate, so Adjust starts
        // with them already in place.
        testOptions.baseUrl = "http://127.0.0.1:9";
        testOptions.gdprUrl = "http://127.0.0.1:9";
        Adjust.setTestOptions(testOptions);
        AdjustConfig config = new AdjustConfig(application, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX);
        // VERBOSE keeps the debug lines the assertions match, such as "Added package" and "Url to
        // parse".
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        Adjust.onResume();
    }

    /** Adjust's log lines that start with prefix, less the prefix, once the one that contains last has come (Adjust works on its own thread). */
    private static List<String> adjustLog(String prefix, String last) throws InterruptedException {
        // 100 tries of 100 ms give Adjust about ten seconds. Each try re-reads the whole log, so
        // earlier matches are returned too.
        for (int tries = 0; tries < 100; tries++) {
            List<String> lines = LuaLog.logged("Adjust", prefix);
            // toString joins every match, so last only has to appear in one of them.
            if (lines.toString().contains(last)) {
                return lines;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Adjust never logged " + last + ": " + ShadowLog.getLogsForTag("Adjust"));
    }

    @Test
    public void trackEventAddsRevenueOnlyWithACurrency() throws Exception {
        EGOAdjust.trackEvent("{\"eventName\":\"abc123\",\"price\":0.99,\"currency\":\"USD\",\"orderId\":\"o-1\"}");
        // The bad JSON and the event without a currency are sent after the first, and the wait is
        // for def456, the last one, so all three calls have been handled.
        EGOAdjust.trackEvent("not json");
        EGOAdjust.trackEvent("{\"eventName\":\"def456\",\"price\":0.99}");
        List<String> events = adjustLog("Added package", "def456");
        // Only event packages are kept, which drops any other package Adjust added on its own.
        events.removeIf(line -> !line.contains("(event"));
        assertEquals(2, events.size());
        // 0.99 with USD is logged as revenue with five decimals; def456, which had a price but no
        // currency, shows only its token.
        assertTrue(events.get(0).endsWith(" (event(0.99000 USD, 'abc123'))"));
        assertTrue(events.get(1).endsWith(" (event'def456')"));
        // An order ID is added only for the event that carried orderId.
        assertEquals(List.of("'o-1'"), adjustLog("Added order ID ", "o-1"));
    }

    @Test
    public void deepLinksAtStartAndOnNewIntentGoToAdjust() throws Exception {
        // setup() runs onCreate with this intent, so the first link reaches Adjust from the
        // activity's start.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=mail"))).setup();
        adjustLog("Url to parse", "(game://open?from=mail)");
        // Parsing the link makes Adjust add an sdk_click package.
        adjustLog("Added ", "sdk_click");

        // newIntent calls onNewIntent on the running activity, so the second link arrives without
        // a new onCreate.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=push")));
        adjustLog("Url to parse", "(game://open?from=push)");
    }
}
