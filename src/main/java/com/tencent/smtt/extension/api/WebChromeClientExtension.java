package com.tencent.smtt.extension.api;

/**
 * x5 WebChromeClient 扩展接口
 * */
public interface WebChromeClientExtension {
}
