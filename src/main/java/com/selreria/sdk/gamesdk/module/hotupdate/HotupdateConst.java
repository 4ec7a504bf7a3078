package com.selreria.sdk.gamesdk.module.hotupdate;

import com.selreria.sdk.gamesdk.core.mvc.Factory;

public class HotupdateConst {
    /**
     * The hot update's controller in the Factory.
     */
    public static final String ID = HotupdateController.class.getName();
    /**
     * The folder the game's web files are unzipped into, ending in "/"; set before the update starts.
     */
    public static String GAME_ROOT_PATH = "";

    public static HotupdateController getController() {
        return (HotupdateController) Factory.getInstance().C(ID);
    }

    public static HotupdateModel getModel() {
        return getController().mod;
    }

    public static HotupdateService getService() {
        return getController().service;
    }
}
