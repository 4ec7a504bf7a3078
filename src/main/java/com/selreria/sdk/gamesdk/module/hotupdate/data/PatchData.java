package com.selreria.sdk.gamesdk.module.hotupdate.data;

/**
 * A patch of a version: applied over it, after it.
 */
public class PatchData {
    public int id;
    public String path;
    public VersionData parent;

    @Override
    public String toString() {
        return "PatchData{id=" + id + ", path=" + path + "}";
    }
}
