/*
 * Lazily builds one OkHttpClient with 15-second connect and read timeouts, shared by every caller
 * of getClient, and holds the status service address.
 */
package c;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 状态服务共用的 HTTP 客户端
 */
public class ApiClient {

    /**
     * 状态服务地址；系统属性 status.url 可以改指别处（如本机）
     */
    public static final String URL = System.getProperty("status.url", "https://status.example/api/status");

    private static OkHttpClient client;

    /**
     * Synchronized so two first calls at once cannot each build a client.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
