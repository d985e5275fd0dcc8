package com.tencent.smtt.webview.api;

/** 
 * 可取消的接口
 */
public interface Cancelable {
    /**
     * 取消
     */
    void cancel();
}
