/*
 * Part of the libgame.so stand-in (stubs/game.c): prints and keeps, in order, the calls the native
 * game received from Java, as "function cmd params", so a run or a test can read back what reached
 * it.
 */
package libgame;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> calls = new ArrayList<String>();

    static synchronized void record(String function, int cmd, String params) {
        String call = function + " " + cmd + " " + params;
        System.out.println("libgame: " + call);
        calls.add(call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
