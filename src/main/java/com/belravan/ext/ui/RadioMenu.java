/*
 * Resolves the selection icon alignment and the selected and not-selected images for a radio-style
 * menu through a three-step fallback: the instance's own value, then a static default shared by
 * every RadioMenu, then whatever the superclass returns.
 */
package com.belravan.ext.ui;

import com.belravan.ext.types.Alignment;

public class RadioMenu extends SelectionMenu
{
    private static Alignment defaultRadioIconAlignment = null;
    
    protected Alignment getSelectionIconAlignment()
    {
        Alignment alignment = getInstanceSelectionIconAlignment();
        if (null == alignment)
        {
            // A null static default falls through to the superclass value below.
            alignment = defaultRadioIconAlignment;
        }
        if (null == alignment)
        {
            alignment = super.getSelectionIconAlignment();
        }
        return alignment;
    }
    
    // Default selected icon image
    private static String defaultSelectedImage = null;
    /**
     * Affects every RadioMenu that has no instance image of its own; passing null restores the
     * superclass fallback.
     */
    public static void setDefaultSelectedImage(String selectedImage) { defaultSelectedImage = selectedImage; }
    protected String getSelectedImage()
    {
        String selImg = getInstanceSelectedImage();
        if (null == selImg)
        {
            selImg = defaultSelectedImage;
        }
        if (null == selImg)
        {
            selImg = super.getSelectedImage();
        }
        return selImg;
    }
    
    // Default image for not selected items
    private static String defaultNotSelectedImage = null;
    public static void setDefaultNotSelectedImage(String notSelectedImage) { defaultNotSelectedImage = notSelectedImage; }
    protected String getNotSelectedImage()
    {
        String notSelImg = getInstanceNotSelectedImage();
        if (null == notSelImg)
        {
            notSelImg = defaultNotSelectedImage;
        }
        if (null == notSelImg)
        {
            notSelImg = super.getNotSelectedImage();
        }
        return notSelImg;
    }

}
