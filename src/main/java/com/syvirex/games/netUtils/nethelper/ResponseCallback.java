/*
 * Adapts OkHttp's background-thread callbacks to two abstract hooks that run on the main thread
 * through a Handler bound to the main Looper. An IOException reports code -1. A non-2xx reply
 * reports its body, or the status message when the body is empty. A 2xx body is parsed with
 * fastjson into the subclass's type argument.
 */
package com.syvirex.games.netUtils.nethelper;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 请求回调：把应答解析成 T，在主线程回调
 *
 * @param <T> 应答的类型，由子类给出
 */
public abstract class ResponseCallback<T> implements Callback {

    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void OnFail(String data, int code);

    protected abstract void OnSuccess(T data);

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(() -> OnFail(e.getMessage(), -1));
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        try {
            // The body is read before the status check so the failure branch can report it, and
            // reading it consumes it.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                handler.post(() -> OnFail(body.isEmpty() ? response.message() : body, code));
                return;
            }
            // Needs a subclass that extends ResponseCallback directly with a concrete type, as in
            // new ResponseCallback<BaseModel<X>>(){}; otherwise this line throws and the catch
            // reports OnFail.
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            T data = JSON.parseObject(body, type);
            handler.post(() -> OnSuccess(data));
        } catch (Exception e) {
            handler.post(() -> OnFail(e.getMessage(), code));
        }
    }
}
