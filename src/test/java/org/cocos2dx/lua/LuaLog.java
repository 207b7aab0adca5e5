package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what reached Lua from the bridge stand-in's log, after running what waits on the main looper. */
final class LuaLog {
    private LuaLog() {
    }

    /** What the Lua function with that id received, oldest first. */
    static List<String> replies(int callback) {
        return messages("callLuaFunctionWithString " + callback + " ");
    }

    /** What the global Lua function of that name received, oldest first. */
    static List<String> global(String name) {
        return messages("callLuaGlobalFunctionWithString " + name + " ");
    }

    /** The one reply that the Lua function with that id received. */
    static String reply(int callback) {
        List<String> replies = replies(callback);
        if (replies.size() != 1) {
            throw new AssertionError("expected one reply to " + callback + ", got " + replies);
        }
        return replies.get(0);
    }

    static List<String> messages(String prefix) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }
}
