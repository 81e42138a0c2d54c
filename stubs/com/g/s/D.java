package com.g.s;

import android.content.Context;

/**
 * Stand-in for the game's online-parameter service: it returns the parameters JSON that the
 * operator sets in the system property GameParam, and null when it is unset.
 */
public class D {
    public static String getGameParam(Context context) {
        return System.getProperty("GameParam");
    }
}
