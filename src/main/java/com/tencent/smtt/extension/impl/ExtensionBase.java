/*
 * Abstract base for WebViewClientExtension implementations that wrap another extension.
 */
package com.tencent.smtt.extension.impl;

import com.tencent.smtt.extension.api.WebViewClientExtension;

/**
 * WebViewClientExtension 的抽象基类，持有被包装的扩展对象
 * */
public abstract class ExtensionBase implements WebViewClientExtension{
	/**
	 * Protected so subclass constructors assign it directly; nothing here rejects null.
	 */
	protected WebViewClientExtension wrapped;
	
	private static boolean sEnabledFlagA = true;
	
	private static boolean sEnabledFlagB = true;
}
