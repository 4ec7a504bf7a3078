/*
 * A process-wide registry that creates a controller by reflection the first time its class name is
 * asked for and returns that same object on every later call.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one controller for each id; the id is the controller's class name.
 */
public class Factory {
    private static final Factory instance = new Factory();
    private final Map<String, BaseController> controllers = new HashMap<>();

    public static Factory getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two threads asking at once still get one controller. The class needs a
     * public no-argument constructor, and a failure stores nothing, so a later call tries again.
     */
    public synchronized BaseController C(String id) {
        BaseController controller = controllers.get(id);
        if (controller == null) {
            try {
                controller = (BaseController) Class.forName(id).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No controller " + id, e);
            }
            controllers.put(id, controller);
        }
        return controller;
    }
}
