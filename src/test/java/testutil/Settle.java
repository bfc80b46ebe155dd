package testutil;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets the screens' background work (coroutines on Dispatchers.IO, AsyncTasks) finish and runs
 * what it posts to the main thread, advancing the clock past the screens' animations.
 */
public final class Settle {

    public static void run() {
        run(20);
    }

    public static void run(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
