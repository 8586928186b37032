package com.belravan.util;

import com.belravan.ext.util.Log;
import com.belravan.i18n.ResourceBundle;
import com.belravan.i18n.TextResource;

import java.util.Hashtable;

/**
 * Helper class for multilingual support that provides the current text
 * translation given a message id.
 */
public final class I18NHelper {
    
    private ResourceBundle bundle;
    private Hashtable defaults;
    
    /**
     * Constructs an instance of I18NHelper.
     * 
     * @param bundle  ResourceBundle providing translation.
     * @param defaults  Fallback defaults if translation doesn't exist.
     */
    public I18NHelper(ResourceBundle bundle, Hashtable defaults) {
        // Only the bundle is required; defaults may be null, in which case lookups fall straight
        // through to the error log.
        if (bundle == null) throw new NullPointerException();
        
        this.bundle = bundle;
        this.defaults = defaults;
    }
    
    /**
     * Returns current translation for given message id.
     * 
     * @param id The message id.
     * 
     * @return The translation.
     */
    public String getText(String id) {
        TextResource tr = bundle.getTextResource(id);
        if (tr != null) {
            return tr.getText();
        }
        // Only String values in defaults are used; a missing entry or a value of any other type is
        // treated as untranslated.
        if ((defaults != null) && (defaults.get(id) instanceof String)) {
            return (String)defaults.get(id);
        }
        Log.error("I18NHelper", "getText", "ID \"" + id + "\" does not exist"
                + " in locale \"" + bundle.getLocale() + "\"");
        // The id itself is returned as the text, so callers still get something to show.
        return id;
    }
}
