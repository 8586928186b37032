/*
 * Plain data holder grouping a name, a description and a Vector of groups.
 */
package com.belravan.updatemanager.model;

import java.util.Vector;

public final class UpdateInfo {
    
    public String name;
    public String description;
    public Vector groups;
}
