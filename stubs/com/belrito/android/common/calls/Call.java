/*
 * Stand-in for the calling library's call object com.belrito.android.common.calls.Call (the library
 * and its calling engine cannot be had; the phone's audio is not rebuilt). It keeps the state of the
 * calls that the app places, holds, resumes, merges and ends, in a registry for the process.
 *
 * Public API:
 *   static Call place(String number)       a new outgoing call to number, active at once, registered
 *   void hold() / resume() / end()         change the state (an ended call leaves the registry)
 *   void merge(Call other)                 other's remote parties join this call (conference); other ends
 *   static List<Call> getCalls()           the calls not yet ended, oldest first
 *   static Call getActiveCall()            the newest call in state ACTIVE, or null
 *   String getId(), getNumber(); int getState() (ACTIVE, HELD, ENDED)
 *   Vector<ConferenceParticipant> getRemoteContactInfosList()   the remote parties of the call
 */
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.conference.ConferenceParticipant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class Call {

    public static final int ACTIVE = 1;
    public static final int HELD = 2;
    public static final int ENDED = 3;

    private static final List<Call> calls = new ArrayList<>();

    private final String id = UUID.randomUUID().toString();
    private final String number;
    private final Vector<ConferenceParticipant> remotes = new Vector<>();
    private int state = ACTIVE;

    private Call(String number) {
        this.number = number;
        remotes.add(new ConferenceParticipant(number, null));
    }

    public static Call place(String number) {
        Call call = new Call(number);
        synchronized (calls) {
            // Placing a call puts the other active calls on hold, as a phone does.
            for (Call other : calls) {
                if (other.state == ACTIVE) {
                    other.state = HELD;
                }
            }
            calls.add(call);
        }
        return call;
    }

    public static List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static Call getActiveCall() {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).state == ACTIVE) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    public void hold() {
        if (state == ACTIVE) {
            state = HELD;
        }
    }

    public void resume() {
        if (state == HELD) {
            synchronized (calls) {
                for (Call other : calls) {
                    if (other != this && other.state == ACTIVE) {
                        other.state = HELD;
                    }
                }
            }
            state = ACTIVE;
        }
    }

    public void end() {
        state = ENDED;
        synchronized (calls) {
            calls.remove(this);
        }
    }

    public void merge(Call other) {
        if (other == this || state == ENDED || other.state == ENDED) {
            return;
        }
        remotes.addAll(other.remotes);
        other.end();
        resume();
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public Vector<ConferenceParticipant> getRemoteContactInfosList() {
        return new Vector<>(remotes);
    }
}
