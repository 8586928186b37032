// Stand-in for the pen's runtime: a region of the paper, known by its area id.
package com.belravan.penlet;

public class Region {
    private final int areaId;

    public Region(int areaId) {
        this.areaId = areaId;
    }

    public int getAreaId() {
        return areaId;
    }
}
