/*
 * Drives Google and Facebook sign-in through SDKHelper on a started AppActivity, answering the
 * provider activity that signIn opens with receiveResult. Before each test the Firebase and
 * Facebook sessions are cleared, so checkSign starts signed out. The tests cover the user JSON
 * that reaches Lua, what checkSign reports afterwards, code 1 on a cancel or a bad token, and
 * signOut ending the session even while a result is pending.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvolin.sdk.SDKHelper;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String GOOGLE = "{\"login_type\":1}";
    private static final String FACEBOOK = "{\"login_type\":2}";
    /**
     * The middle of the token's three dot-separated parts is the base64url JSON of sub, email and
     * name. platform_id, email and platform_name in GOOGLE_USER come from those claims, not from
     * the id extra "g-1".
     */
    private static final String JWT = "eyJhbGciOiJSUzI1NiJ9."
            + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    "{\"sub\":\"uid-1\",\"email\":\"ann@example.com\",\"name\":\"Ann\"}".getBytes(StandardCharsets.UTF_8))
            + ".c2lnbmF0dXJl";
    private static final String GOOGLE_USER = "{\"email\":\"ann@example.com\",\"platform_id\":\"uid-1\","
            + "\"platform_name\":\"Ann\",\"platform_token\":\"" + JWT + "\",\"code\":0}";

    private Activity activity;

    @Before
    public void start() {
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Answers the activity that signIn started, as its provider would. */
    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Taking the next started activity consumes it, so each call to answer matches one signIn.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    @Test
    public void googleSignInThroughFirebase() {
        SDKHelper.checkSign(GOOGLE, 1);
        assertEquals("{\"code\":1}", LuaLog.reply(1));

        SDKHelper.signIn(GOOGLE, 2);
        // Google sign-in starts its activity with request code 2000, and its result comes back
        // through AppActivity.onActivityResult and SDKHelper.
        assertEquals(2000, answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("idToken", JWT)).requestCode);
        assertEquals(GOOGLE_USER, LuaLog.reply(2));
        // After sign-in, checkSign answers with the same user.
        SDKHelper.checkSign(GOOGLE, 3);
        assertEquals(GOOGLE_USER, LuaLog.reply(3));

        SDKHelper.signOut(GOOGLE, 4);
        assertEquals("{\"code\":0}", LuaLog.reply(4));
        SDKHelper.checkSign(GOOGLE, 5);
        assertEquals("{\"code\":1}", LuaLog.reply(5));
    }

    @Test
    public void googleSignInFailsWhenCancelledOrTheTokenIsNoJwt() {
        SDKHelper.signIn(GOOGLE, 1);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":1}", LuaLog.reply(1));

        SDKHelper.signIn(GOOGLE, 2);
        // A token that is not a JWT fails like a cancel, so the user is built only from a
        // decodable token.
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("idToken", "not-a-jwt"));
        assertEquals("{\"code\":1}", LuaLog.reply(2));
    }

    @Test
    public void facebookLogin() {
        SDKHelper.checkSign(FACEBOOK, 1);
        assertEquals("{\"code\":1}", LuaLog.reply(1));

        SDKHelper.signIn(FACEBOOK, 2);
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-1"));
        // The Facebook user holds only the id and token from the result, with no email or name.
        String user = "{\"platform_id\":\"fb-1\",\"platform_token\":\"fb-token\",\"code\":0}";
        assertEquals(user, LuaLog.reply(2));
        SDKHelper.checkSign(FACEBOOK, 3);
        assertEquals(user, LuaLog.reply(3));

        SDKHelper.signIn(FACEBOOK, 4);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":1}", LuaLog.reply(4));

        SDKHelper.signOut(FACEBOOK, 5);
        assertEquals("{\"code\":0}", LuaLog.reply(5));
        SDKHelper.checkSign(FACEBOOK, 6);
        assertEquals("{\"code\":1}", LuaLog.reply(6));
    }

    @Test
    public void requestsWithoutLoginTypeAndResultsAfterSignOutReachNoProvider() {
        // Unparsable params and a missing login_type both go without a reply.
        SDKHelper.checkSign("not json", 1);
        SDKHelper.signIn("{}", 2);
        assertTrue(LuaLog.replies(1).isEmpty());
        assertTrue(LuaLog.replies(2).isEmpty());

        SDKHelper.signIn(GOOGLE, 3);
        SDKHelper.signOut(GOOGLE, 4);
        // The Google result arrives after signOut and is dropped: callback 3 never answers, and
        // checkSign still reports signed out.
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("idToken", JWT));
        assertEquals("{\"code\":0}", LuaLog.reply(4));
        assertTrue(LuaLog.replies(3).isEmpty());
        SDKHelper.checkSign(GOOGLE, 5);
        assertEquals("{\"code\":1}", LuaLog.reply(5));
    }
}
