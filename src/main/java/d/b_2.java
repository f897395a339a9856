package d;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import c.a_2;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 状态服务接口
 */
public class b_2 {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    public b_2(OkHttpClient client) {
        this.client = client;
    }

    /**
     * 把参数以 JSON 发到状态服务，结果交给 callback
     */
    public <T> void a(Map<String, Object> params, com.syvirex.games.netUtils.nethelper.b_2<T> callback) {
        Request request = new Request.Builder()
                .url(a_2.URL)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(params)))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
