/*
 * One-shot flag: setLatch flips it to true once and wakes every thread waiting on the instance's
 * monitor.
 */
package com.belravan.ext.util;

public class Latch
{
    private boolean state;

    private final Object lock = this;

    public void setLatch()
    {
        synchronized (lock)
        {
            if (state)
            {
                return;
            }
            state = true;
            lock.notifyAll();
        }
    }

}
