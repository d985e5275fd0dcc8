/*
 * Abstract wrapper whose constructor stores the given WebViewClientExtension, null included, in
 * the inherited wrapped field.
 */
package com.tencent.smtt.extension.impl;

import com.tencent.smtt.extension.api.WebViewClientExtension;

public abstract class ExtensionWrapper extends ExtensionBase {

	public ExtensionWrapper(WebViewClientExtension webViewClientExtension) {
		wrapped = webViewClientExtension;
	}

}
