package com.tencent.smtt.webview.api;

/**
 * 回调接口
 */
public interface ConsoleCallback {

    /**
     * 回调消息
     * 
     * @param message
     *            消息
     * @param flag1
     *            标志1
     * @param flag2
     *            标志2
     */
    void invoke(String message,boolean flag1,boolean flag2);
}
