package com.selreria.sdk.gamesdk.module.hotupdate.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's newest version of the game, with its patches.
 */
public class VersionData {
    public int id;
    public String path;
    public List<PatchData> patchs = new ArrayList<>();

    @Override
    public String toString() {
        return "VersionData{id=" + id + ", path=" + path + ", patchs=" + patchs + "}";
    }
}
