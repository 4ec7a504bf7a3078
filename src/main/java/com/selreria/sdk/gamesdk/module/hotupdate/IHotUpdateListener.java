package com.selreria.sdk.gamesdk.module.hotupdate;

public interface IHotUpdateListener {
    /**
     * The game's files are up to date.
     */
    void onUpdateComplete();
}
