package com.normebex.labeled.model;

/**
 * A user label; id is -1 until the label is stored.
 */
public class Label {
    private int id;
    private String name;
    private int color;

    private boolean readonly = false;
    private boolean unlabelable = false;

    public Label() {
    }

    /**
     * Arguments map in order to id, name, color, readonly and unlabelable.
     */
    public Label(int noId, String noName, int noColor, boolean noReadonly, boolean noUnlabelable) {
        id = noId;
        name = noName;
        color = noColor;
        readonly = noReadonly;
        unlabelable = noUnlabelable;
    }

    public Label(String noName, int noColor, boolean noReadonly, boolean noUnlabelable) {
        // Uses -1 as the id for labels that have no stored id yet.
        this(-1, noName, noColor, noReadonly, noUnlabelable);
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
