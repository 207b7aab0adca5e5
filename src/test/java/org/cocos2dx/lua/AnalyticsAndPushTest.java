/*
 * Checks the Firebase analytics and messaging forwarders of SDKHelper on a started AppActivity,
 * reading what reached Lua and what the analytics log recorded. It covers which logEvent requests
 * are logged and topic changes both ways, including a rejected topic name. It also checks that
 * replies to interleaved requests keep to their callback ids and that getToken repeats one token.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dorvolin.sdk.SDKHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndPushTest {

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void onlyNamedEventsOfType1AreLogged() {
        // With -1 no reply is asked for, so only the analytics log shows the result: type 2 and an
        // empty name are both dropped, and level_up goes out with an empty Bundle.
        SDKHelper.logEvent("{\"type\":1,\"name\":\"level_up\"}", -1);
        SDKHelper.logEvent("{\"type\":2,\"name\":\"level_down\"}", -1);
        SDKHelper.logEvent("{\"type\":1,\"name\":\"\"}", -1);
        assertEquals(List.of("level_up Bundle[{}]"), LuaLog.logged("FirebaseAnalytics", "logEvent "));
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        SDKHelper.changeSubscriptionStatus("{\"name\":\"news\",\"state\":1}", 1);
        assertEquals("{\"code\":0,\"state\":1,\"topicName\":\"news\"}", LuaLog.reply(1));
        SDKHelper.changeSubscriptionStatus("{\"name\":\"news\",\"state\":0}", 2);
        assertEquals("{\"code\":0,\"state\":0,\"topicName\":\"news\"}", LuaLog.reply(2));
        // A name with a space and "!" is refused: code 1, and state reports the opposite of the
        // request (1 asked, 0 reported; 0 asked, 1 reported).
        SDKHelper.changeSubscriptionStatus("{\"name\":\"bad topic!\",\"state\":1}", 3);
        assertEquals("{\"code\":1,\"state\":0,\"topicName\":\"bad topic!\"}", LuaLog.reply(3));
        SDKHelper.changeSubscriptionStatus("{\"name\":\"bad topic!\",\"state\":0}", 4);
        assertEquals("{\"code\":1,\"state\":1,\"topicName\":\"bad topic!\"}", LuaLog.reply(4));
    }

    @Test
    public void overlappingRequestsEachAnswerTheirOwnCaller() throws Exception {
        // All four requests go out before any reply is read, and LuaLog then idles the looper.
        // Each id must still get exactly one reply, with its own topic and state.
        SDKHelper.changeSubscriptionStatus("{\"name\":\"news\",\"state\":1}", 1);
        SDKHelper.changeSubscriptionStatus("{\"name\":\"sale\",\"state\":1}", 2);
        SDKHelper.getToken("", 3);
        SDKHelper.changeSubscriptionStatus("{\"name\":\"news\",\"state\":0}", 4);
        assertEquals("{\"code\":0,\"state\":1,\"topicName\":\"news\"}", LuaLog.reply(1));
        assertEquals("{\"code\":0,\"state\":1,\"topicName\":\"sale\"}", LuaLog.reply(2));
        assertEquals(0, new JSONObject(LuaLog.reply(3)).getInt("code"));
        assertEquals("{\"code\":0,\"state\":0,\"topicName\":\"news\"}", LuaLog.reply(4));
    }

    @Test
    public void getTokenAnswersTheSameTokenEachTime() throws Exception {
        SDKHelper.getToken("", 1);
        // Using the same id twice lets replies(1) collect both answers in order.
        SDKHelper.getToken("", 1);
        List<String> replies = LuaLog.replies(1);
        assertEquals(2, replies.size());
        assertEquals(replies.get(0), replies.get(1));
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals(0, reply.getInt("code"));
        assertNotEquals("", reply.getString("token"));
    }
}
