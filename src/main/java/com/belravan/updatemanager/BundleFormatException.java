/*
 * Checked exception raised when bundle XML has an unexpected structure or value.
 */
package com.belravan.updatemanager;

public class BundleFormatException extends Exception
{
    public BundleFormatException()
    {
        super();
    }
    
    public BundleFormatException(String message)
    {
        super(message);
    }
}
