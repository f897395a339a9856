/*
 * Posts a parameter map as a JSON body to ApiClient.URL and hands the asynchronous result to a
 * ResponseCallback. It uses whichever OkHttpClient the constructor receives, for example
 * ApiClient.getClient().
 */
package d;

import com.alibaba.fastjson.JSON;
import com.syvirex.games.netUtils.nethelper.ResponseCallback;

import java.util.Map;

import c.ApiClient;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 状态服务接口
 */
public class StatusApi {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    public StatusApi(OkHttpClient client) {
        this.client = client;
    }

    /**
     * 把参数以 JSON 发到状态服务，结果交给 callback
     */
    public <T> void fetchStatus(Map<String, Object> params, ResponseCallback<T> callback) {
        Request request = new Request.Builder()
                .url(ApiClient.URL)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(params)))
                .build();
        // enqueue returns at once, and the callback later posts its outcome to the main thread.
        client.newCall(request).enqueue(callback);
    }
}
