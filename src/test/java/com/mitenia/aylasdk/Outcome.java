package com.mitenia.aylasdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Catches the answer of one SDK call, success or error, and waits for it while Volley delivers on
 * the paused main looper.
 */
public class Outcome<T> implements Response.Listener<T>, ErrorListener {
    private volatile Object answer;

    @Override
    public void onResponse(T response) {
        answer = response;
    }

    @Override
    public void onErrorResponse(AylaError error) {
        answer = error;
    }

    @SuppressWarnings("unchecked")
    public T result() {
        waitFor(() -> answer != null);
        if (answer instanceof AylaError) {
            fail("error instead of a result: " + ((AylaError) answer).getMessage());
        }
        return (T) answer;
    }

    public AylaError error() {
        waitFor(() -> answer != null);
        assertTrue("expected an error, got " + answer, answer instanceof AylaError);
        return (AylaError) answer;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s, moving the clock on as
     * time passes so that delayed retries come due.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
