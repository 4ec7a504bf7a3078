/*
 * The three outcomes of the version request: a parsed JSON reply, a reply carrying an error code
 * and message, or a request that failed.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import org.json.JSONObject;

import java.io.IOException;

/**
 * HotupdateService.getGameVersion's answer, on OkHttp's thread.
 */
public interface IHotupdateServiceResponse {
    void onSuccessReponse(JSONObject jsonObject);

    void onErrorCode(int code, String msg);

    void onRequestFailure(IOException e);
}
