/*
 * Callback that TimeoutConnector's inactivity timer invokes when reads stall.
 */
package com.belravan.updatemanager.io;

public interface TimeoutListener {

    public void timeout();

}
