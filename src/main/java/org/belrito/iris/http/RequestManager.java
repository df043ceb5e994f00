/*
 * Wraps each Retrofit call's callback so the call is tracked in a shared list from enqueue until
 * it responds or fails. cancelAll cancels every tracked call and sets a flag that makes enqueue
 * drop new calls until reset clears the flag. The list and the flag are both guarded by the list's
 * own lock.
 */
package org.belrito.iris.http;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tracks the requests in flight. cancelAll cancels them and refuses new ones until reset.
 */
public class RequestManager {

    private static final List<Call<?>> pending = new ArrayList<>();
    private static boolean cancelled;

    /**
     * Sends the request; the callback may be null.
     */
    public static <T> void enqueue(Call<T> call, Callback<T> callback) {
        synchronized (pending) {
            // While cancelled, the call is never sent and the caller's callback is never invoked.
            if (cancelled) {
                return;
            }
            // Added before the call is sent, so a response that arrives at once still finds the
            // call to remove.
            pending.add(call);
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                remove(call);
                if (callback != null) {
                    callback.onResponse(c, response);
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                remove(call);
                if (callback != null) {
                    callback.onFailure(c, t);
                }
            }
        });
    }

    public static void cancelAll() {
        synchronized (pending) {
            cancelled = true;
            for (Call<?> call : pending) {
                call.cancel();
            }
            pending.clear();
        }
    }

    public static void reset() {
        synchronized (pending) {
            cancelled = false;
            pending.clear();
        }
    }

    private static void remove(Call<?> call) {
        synchronized (pending) {
            pending.remove(call);
        }
    }
}
