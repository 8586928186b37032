// Stand-in for the pen's runtime: a penlet that answers the runtime's background requests.
package com.belravan.event;

public interface RequestListener {
    byte[] onRequest(byte[] request);
}
