/*
 * Gives each module's service plain GET calls and form POST calls on one shared OkHttp client,
 * along with the model that its controller hands it.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A module's requests to the game's server, answered on OkHttp's threads.
 */
public class BaseService {
    /**
     * Static, so every service shares one connection pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private BaseModel model;

    public BaseModel getModel() {
        return model;
    }

    public void setModel(BaseModel model) {
        this.model = model;
    }

    public void requestGET(String url, Callback callback) {
        // enqueue returns at once; the callback runs on an OkHttp thread, so any work on views
        // must be posted to the main thread.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * Posts params as a form.
     */
    public void requestPOST(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        // Fields go into the form in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(callback);
    }
}
