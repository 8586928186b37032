// Stand-in for the pen's runtime: a penlet told when the pen taps a region of its paper.
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.penlet.Region;

public interface RegionEnterExitListener {
    void regionEnter(long timestamp, Region region, PageInstance page);

    void regionExit(long timestamp, Region region, PageInstance page);
}
