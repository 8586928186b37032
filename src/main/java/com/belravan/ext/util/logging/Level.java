package com.belravan.ext.util.logging;

/**
 * Log levels are plain ints; a higher value is more severe.
 */
public final class Level
{
    private Level()
    {
    }

    /**
     * Names a level that has no name of its own by its number, so 500 gives "LEVEL500".
     */
    public static String toString(int level)
    {
        return "LEVEL" + level;
    }
}
