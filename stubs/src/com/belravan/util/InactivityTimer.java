// Stand-in for the pen's runtime: calls notifyNoActivity once when the time given to startTimer
// passes with no recordActivity. getIdleTime tells how long ago the runtime delivered the last
// pen event.
package com.belravan.util;

import com.belravan.penlet.PenRuntime;

public abstract class InactivityTimer {
    private long timeout;
    private long lastActivity;
    private boolean stopped = true;
    private Thread thread;

    protected abstract void notifyNoActivity();

    public static long getIdleTime() {
        return System.currentTimeMillis() - PenRuntime.getLastEventTime();
    }

    public synchronized void startTimer(long milliseconds) {
        timeout = milliseconds;
        lastActivity = System.currentTimeMillis();
        stopped = false;
        if (thread == null) {
            thread = new Thread(this::await, "InactivityTimer");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    public synchronized void recordActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public synchronized void stopTimer() {
        stopped = true;
        notifyAll();
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    private void await() {
        synchronized (this) {
            try {
                for (long left; !stopped && (left = lastActivity + timeout - System.currentTimeMillis()) > 0; ) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                stopped = true;
            }
            thread = null;
            if (stopped) {
                return;
            }
            stopped = true;
        }
        notifyNoActivity();
    }
}
