/*
 * Calls game-server endpoints through BaseService's requestGET and requestPOST, and parses the
 * JSON replies in okhttp callbacks. A version reply becomes a VersionData with one PatchData per
 * patch entry, each pointing back to it, and is stored in HotupdateModel.version_data.
 * getGameVersion reports the result to a listener; getGameVersionSync only updates the model.
 * reportApkError posts a throwable's stack trace as text. Each method casts getModel() to
 * HotupdateModel, so the service's model must be of that type.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.util.Log;

import com.selreria.sdk.gamesdk.core.mvc.BaseService;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotupdateService extends BaseService {
    private static String TAG = "MainService";

    /**
     * Asks the server for the version and patch list of mini game mini_id. On code 0 it stores the
     * result in the model and then calls onSuccessReponse. Otherwise it calls onErrorCode. A
     * network failure, or a reply that can't be read, calls onRequestFailure.
     */
    public void getGameVersion(final int mini_id,final IHotupdateServiceResponse listener) {
        final HotupdateModel model = (HotupdateModel) getModel();
        // The path is appended directly to requestUrl, so requestUrl must end with "/". For
        // example, "X/" and mini_id 7 give "X/index.php/game/resources/getMiniGameInfo?mini_id=7".
        String url = model.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + mini_id;
        Log.d(TAG,"getGameVersion: url=" + url);
        requestGET(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG,"onFailure: " + e.toString());
                listener.onRequestFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into one string. A body can be read only once.
                String responseBody = response.body().string();
                Log.d(TAG,"onResponse: " + responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int errCode = jsonObject.getInt("code");
                    if(errCode==0) {
                        // The value is discarded, but getString throws if "msg" is missing. A
                        // code-0 reply without it therefore ends in onRequestFailure.
                        jsonObject.getString("msg");
                        int id = jsonObject.getInt("id");
                        String path = jsonObject.getString("path");
                        // "patch" must be an array. An empty array gives a VersionData with no
                        // patches.
                        JSONArray patchs = jsonObject.getJSONArray("patch");

                        VersionData vd = new VersionData();
                        vd.id = id;
                        vd.path = path;
                        int len = patchs.length();
                        for(int i = 0;i < len;++i) {
                            JSONObject obj = patchs.getJSONObject(i);
                            PatchData pd = new PatchData();
                            pd.id = obj.getInt("id");
                            pd.path = obj.getString("path");
                            // Each patch keeps a back-reference to its version, so the model holds
                            // a small object graph.
                            pd.parent = vd;
                            vd.patchs.add(pd);
                        }
                        // The model is updated before the listener runs, so the listener can read
                        // version_data.
                        model.version_data = vd;
                        listener.onSuccessReponse(jsonObject);
                    } else {
                        String errMsg = jsonObject.getString("msg");
                        listener.onErrorCode(errCode, errMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Wrapped in an IOException so the listener has a single failure path for both
                    // network and parse errors.
                    listener.onRequestFailure(new IOException(e));
                }

            }
        });
    }

    /**
     * Same request as getGameVersion, but with no listener: the only outcome is the model update.
     * Failures are only logged.
     */
    public synchronized void getGameVersionSync(final int mini_id) {
        HotupdateModel model = (HotupdateModel) getModel();
        String url = model.requestUrl + "index.php/game/resources/getMiniGameInfo?mini_id=" + mini_id;
        requestGET(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG,"onFailure: " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Log.d(TAG,"onResponse: " + responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int errCode = jsonObject.getInt("code");
                    // Every field is read before the code is checked. A non-zero reply without id,
                    // path or patch throws and is only printed, and a complete non-zero reply is
                    // ignored.
                    jsonObject.getString("msg");
                    int id = jsonObject.getInt("id");
                    String path = jsonObject.getString("path");
                    JSONArray patchs = jsonObject.getJSONArray("patch");
                    if(errCode==0) {
                        HotupdateModel model = (HotupdateModel) getModel();

                        VersionData vd = new VersionData();
                        vd.id = id;
                        vd.path = path;
                        int len = patchs.length();
                        for(int i = 0;i < len;++i) {
                            JSONObject obj = patchs.getJSONObject(i);
                            PatchData pd = new PatchData();
                            pd.id = obj.getInt("id");
                            pd.path = obj.getString("path");
                            pd.parent = vd;
                            vd.patchs.add(pd);
                        }
                        // Replaces any earlier version_data only when code is 0.
                        model.version_data = vd;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts a crash report.
     */
    public void reportApkError(Throwable err,int mini_id,String channel_id) {

        HotupdateModel model = (HotupdateModel) getModel();
        // Posts form parameters. The reply uses the keys "errCode" and "data" rather than the
        // version endpoint's "code" and "msg".
        String url = model.requestUrl + "index.php/channel/api/bugsPost";
        Map<String,String> params = new HashMap<>();
        // The int is turned into text by string concatenation; for example, 7 becomes "7".
        params.put("mini_id","" + mini_id);
        params.put("channel_id",channel_id);
        // system_info comes from the model as it stands, so it must be filled in before a report
        // is sent.
        params.put("system_info",model.system_info);
        params.put("msg",ex2string(err));

        requestPOST(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("",e.toString());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Log.d(TAG,"onResponse: " + responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int errCode = jsonObject.getInt("errCode");
                    String data = jsonObject.getString("data");
                    if(errCode==0) {
                        Log.d("",data);
                    }
                } catch (Error | JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds err.toString() and then each stack frame, every line ending in "\r\n". For an
     * exception with two frames the result has three lines. Causes are not included.
     */
    private String ex2string(Throwable err) {
        StackTraceElement[] list = err.getStackTrace();
        String msg = err.toString() + "\r\n";
        for(StackTraceElement ste : list) {
            msg += (ste.toString() + "\r\n");
        }
        return msg;
    }
}
