/*
 * Mutable holder for one rubbish-scan row: path, name, an int size, a timestamp, an optional
 * RubbishEntity and an optional list of child entities. Adapters read its path, name and timestamp
 * to fill rows. The two has-methods compute their answer and also store it in the private selected
 * and childrenVisible fields.
 */
package app.clean.model;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public class RubbishItem {

    private String path;
    private String name;
    private int size;
    private long timestamp;

    private boolean selected;
    private RubbishEntity entity;

    private boolean childrenVisible;
    private List<RubbishEntity> children;

    public String getName() {
        return name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<RubbishEntity> children) {
        this.children = children;
    }

    public void setEntity(RubbishEntity entity) {
        this.entity = entity;
    }

    public int getSize() {
        return size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RubbishEntity getEntity() {
        return entity;
    }

    public List<RubbishEntity> getChildren() {
        return children;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasEntity() {
        // Each call overwrites selected with whether an entity is attached and returns that value,
        // so a null entity gives false.
        selected = entity != null;
        return selected;
    }

    public boolean hasChildren() {
        // True only for a non-null, non-empty children list. For example, an empty list gives
        // false, and so does null. The answer is also kept in childrenVisible.
        childrenVisible = true;
        if (children == null || children.size() == 0)
            childrenVisible = false;
        return childrenVisible;
    }
}
