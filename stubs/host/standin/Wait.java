// Test helper for the host harness: waits for work that finishes on other threads (the SDK's
// HTTP tasks) while letting Robolectric's main looper run the callbacks they post.
package standin;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

public final class Wait {
    private Wait() {
    }

    /** Idles the main looper, checks cond, sleeps 20 ms; AssertionError when timeoutMs passes first. */
    public static void until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while waiting", e);
            }
        }
    }
}
