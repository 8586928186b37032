package com.belravan.updatemanager;

import com.belravan.display.Image;
import com.belravan.ext.ui.Menu;
import com.belravan.ext.ui.RadioMenu;
import com.belravan.ext.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles creation and maintainance of the menu items.
 */
final class Menus
{	
    /**
     * Runs once when the class loads, so these defaults apply to every RadioMenu and Menu built
     * afterwards, root included.
     */
    static
    {
        RadioMenu.setDefaultSelectedImage("/images/radio-check.arw");
        RadioMenu.setDefaultNotSelectedImage("/images/empty-check.arw");
        Menu.setDefaultIconSpacing(2);
    }

////   Menu tree
    
    /** Root menu that displays when a menu is not present. */
    Menu root;
    
    private UpdateManager app;
    
////   Initialization
    
    Menus(UpdateManager app)
    {
        this.app = app;
        // Until replaced, root shows only the loading text.
        root = new Menu();
        root.add(app.getText("text.loading"));
    }

////   Resource Management

    /**
     * Loads an image file from the classpath.
     * 
     * @param path  a file path relative to the executable.
     * @return the image that was loaded, or null if the loading failed.
     */
    Image loadImage(String path)
    {
        // A missing resource gives null here, and null is returned without logging.
        InputStream in = getClass().getResourceAsStream(path);
        if(in != null)
        {
            // Stays null if decoding throws, so callers get null for unreadable data as well as
            // for missing files.
            Image image = null;
            try 
            {
                image = Image.createImage(in);
            } catch (IOException e) {
                Log.error("Menus", "loadImage", e.toString());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.error("Menus", "loadImage", e.toString());
                e.printStackTrace();
            } finally {
                // The stream is closed on every path; a failing close is printed but does not
                // change the result.
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return image;
        }
        return null;
    }

}
