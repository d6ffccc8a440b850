package com.normebex.labeled.model;

/**
 * A user label; id is -1 until the label is stored.
 */
public class Label {
    private int id;
    private String name;
    /**
     * Holds a color int, as first-start setup passes resource colors here.
     */
    private int order;    // typically color

    private boolean readonly = false;
    private boolean unlabelable = false;

    public Label() {
    }

    /**
     * Arguments map in order to id, name, order, readonly and unlabelable.
     */
    public Label(int noId, String noName, int noOrder, boolean noReadonly, boolean noUnlabelable) {
        id = noId;
        name = noName;
        order = noOrder;
        readonly = noReadonly;
        unlabelable = noUnlabelable;
    }

    public Label(String noName, int noOrder, boolean noReadonly, boolean noUnlabelable) {
        // Uses -1 as the id for labels that have no stored id yet.
        this(-1, noName, noOrder, noReadonly, noUnlabelable);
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

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isUnlabelable() {
        return unlabelable;
    }
}
