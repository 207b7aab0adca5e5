package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what reached Lua from the bridge stand-in's log, and what other parts logged, after running
 * what waits on the main looper.
 */
final class LuaLog {
    private LuaLog() {
    }

    /** What the Lua function with that id received, oldest first. */
    static List<String> replies(int callback) {
        return logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString " + callback + " ");
    }

    /** What the global Lua function of that name received, oldest first. */
    static List<String> global(String name) {
        return logged("Cocos2dxLuaJavaBridge", "callLuaGlobalFunctionWithString " + name + " ");
    }

    /** The one reply that the Lua function with that id received. */
    static String reply(int callback) {
        List<String> replies = replies(callback);
        if (replies.size() != 1) {
            throw new AssertionError("expected one reply to " + callback + ", got " + replies);
        }
        return replies.get(0);
    }

    /** The messages logged under tag that start with prefix, less the prefix, oldest first. */
    static List<String> logged(String tag, String prefix) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }
}
