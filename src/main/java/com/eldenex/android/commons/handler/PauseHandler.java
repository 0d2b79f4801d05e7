/*
 * Queues messages while paused and replays them in arrival order on resume, letting the subclass
 * decide which ones are worth keeping. The buffer and the flag have no locking, so pause and
 * resume belong on the handler's looper thread, where handleMessage runs.
 */
package com.eldenex.android.commons.handler;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler that keeps the messages it gets while paused and handles them once resumed.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> buffer = new ArrayList<Message>();

    private boolean paused;

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!buffer.isEmpty()) {
            // Resent messages go to the back of the queue; if pause is called again before they
            // are handled, they are stored again.
            sendMessage(buffer.remove(0));
        }
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // A copy is kept because the looper recycles msg once handleMessage returns.
                buffer.add(Message.obtain(msg));
            }
        } else {
            processMessage(msg);
        }
    }

    /**
     * Tells whether a message that arrives while paused is kept for later.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);
}
