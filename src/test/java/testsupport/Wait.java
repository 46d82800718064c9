/*
 * Polls test conditions and settles background work by alternating main-looper time advances with
 * short real sleeps.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper, its clock moving on, until a condition holds while the app's background
 * tasks finish.
 */
public final class Wait {
    private Wait() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // 400 rounds, each with 25 ms of looper time and a 25 ms real sleep, give at least ten
        // seconds of real time before the AssertionError.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lets posted and delayed work and running tasks settle. */
    public static void idle(long millis) throws Exception {
        // Bounded by wall-clock time; each round moves the looper clock 50 ms but sleeps only
        // about 25 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
