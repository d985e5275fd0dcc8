package com.tencent.smtt.extension.api;

/**
 * x5 WebViewClient 扩展接口
 * */
public interface WebViewClientExtension {
}
