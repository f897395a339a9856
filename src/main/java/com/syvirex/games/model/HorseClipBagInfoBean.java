/*
 * Plain bean that a status service reply maps onto, with status, jClient and url fields, each
 * boxed so an absent field stays null.
 */
package com.syvirex.games.model;

/**
 * 状态服务给的开关与游戏链接
 */
public class HorseClipBagInfoBean {

    private Integer status;

    private Integer jClient;

    private String url;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getjClient() {
        return jClient;
    }

    public void setjClient(Integer jClient) {
        this.jClient = jClient;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
