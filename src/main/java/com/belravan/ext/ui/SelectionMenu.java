package com.belravan.ext.ui;

import com.belravan.ext.types.Alignment;

/**
 * A menu whose items carry a selection icon. The class-wide defaults are the last step of the
 * lookups that RadioMenu makes; no menu of this penlet sets a value of its own.
 */
public class SelectionMenu extends Menu
{
    protected Alignment getSelectionIconAlignment()
    {
        return Alignment.LEADING;
    }

    protected Alignment getInstanceSelectionIconAlignment()
    {
        return null;
    }

    protected String getSelectedImage()
    {
        return null;
    }

    protected String getInstanceSelectedImage()
    {
        return null;
    }

    protected String getNotSelectedImage()
    {
        return null;
    }

    protected String getInstanceNotSelectedImage()
    {
        return null;
    }
}
