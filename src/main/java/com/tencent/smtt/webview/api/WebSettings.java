package com.tencent.smtt.webview.api;

/**
 * WebView设置接口
 */
public interface WebSettings {
    /**
     * 设置是否启用JavaScript
     *
     * @param enabled 是否启用JavaScript
     */
    void setJavaScriptEnabled(boolean enabled);

    /**
     * 设置是否允许JavaScript打开新窗口
     *
     * @param allow 是否允许JavaScript打开新窗口
     */
    void setJavaScriptCanOpenWindowsAutomatically(boolean allow);

    /**
     * 设置是否允许访问本地文件
     *
     * @param allow 是否允许访问本地文件
     */
    void setAllowFileAccess(boolean allow);

    /**
     * 设置是否启用应用缓存
     *
     * @param enabled 是否启用应用缓存
     */
    void setAppCacheEnabled(boolean enabled);

    /**
     * 设置缓存模式
     *
     * @param cacheMode 缓存模式
     */
    void setCacheMode(int cacheMode);

    /**
     * 设置是否启用数据库
     *
     * @param enabled 是否启用数据库
     */
    void setDatabaseEnabled(boolean enabled);

    /**
     * 设置是否启用DOM存储
     *
     * @param enabled 是否启用DOM存储
     */
    void setDomStorageEnabled(boolean enabled);

    /**
     * 设置是否启用地理位置
     *
     * @param enabled 是否启用地理位置
     */
    void setGeolocationEnabled(boolean enabled);

    /**
     * 设置是否启用多窗口支持
     *
     * @param support 是否启用多窗口支持
     */
    void setSupportMultipleWindows(boolean support);

    /**
     * 设置是否启用宽视图模式
     *
     * @param use 是否启用宽视图模式
     */
    void setUseWideViewPort(boolean use);

    /**
     * 设置是否以概览模式加载页面
     *
     * @param loadWithOverviewMode 是否以概览模式加载页面
     */
    void setLoadWithOverviewMode(boolean loadWithOverviewMode);

    /**
     * 设置是否显示内置缩放控件
     *
     * @param enabled 是否显示内置缩放控件
     */
    void setBuiltInZoomControls(boolean enabled);

    /**
     * 设置是否显示缩放控件
     *
     * @param enabled 是否显示缩放控件
     */
    void setDisplayZoomControls(boolean enabled);
}
