/*
 * Mutable data holder for a label: database id, display name, color value, and two flags for
 * read-only and unlabelable.
 */
package com.normebex.labeled.model;

public class Label {
    private int id;
    private String name;
    private int color;

    private boolean readonly = false;
    private boolean unlabelable = false;

    /**
     * Leaves id and color at 0, name null and both flags false; first-start setup fills such
     * labels through setters.
     */
    public Label() {
    }

    /**
     * Arguments map in order to id, name, color, readonly and unlabelable.
     */
    public Label(int id, String name, int color, boolean readonly, boolean unlabelable) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.readonly = readonly;
        this.unlabelable = unlabelable;
    }

    public Label(String name, int color, boolean readonly, boolean unlabelable) {
        // Delegates with id -1, used for labels built before the database has stored them, as in
        // first-start seeding.
        this(-1, name, color, readonly, unlabelable);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getName() {
        return name;
    }

    public void setUnlabelable(boolean unlabelable) {
        this.unlabelable = unlabelable;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isUnlabelable() {
        return unlabelable;
    }
}
