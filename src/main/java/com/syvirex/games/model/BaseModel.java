/*
 * Generic wrapper holding the data payload of an API reply.
 */
package com.syvirex.games.model;

/**
 * 接口应答
 */
public class BaseModel<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
