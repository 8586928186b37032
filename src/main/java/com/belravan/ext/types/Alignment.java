package com.belravan.ext.types;

/**
 * Where an icon stands beside the text of a menu item: before it (LEADING) or after it
 * (TRAILING). Instances are compared by identity.
 */
public final class Alignment
{
    public static final Alignment LEADING = new Alignment("LEADING");
    public static final Alignment TRAILING = new Alignment("TRAILING");

    private final String name;

    private Alignment(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
