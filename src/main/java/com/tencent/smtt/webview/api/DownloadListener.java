package com.tencent.smtt.webview.api;

/**
 * 下载监听接口
 */
public interface DownloadListener {
}
