/*
 * Singleton X5 callback that hands each received string, possibly null, to handleResult.
 */
package com.ixnevik.rainbow

import com.tencent.smtt.sdk.ValueCallback

internal object HomeValueCallback : ValueCallback<String?> {
  override fun onReceiveValue(value: String?) {
    handleResult(value)
  }

  fun handleResult(value: String?) {}
}
