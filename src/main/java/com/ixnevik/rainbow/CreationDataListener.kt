/*
 * Receives FastBLE write outcomes and ignores both, so failures and progress counts pass without
 * effect.
 */
package com.ixnevik.rainbow

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class CreationDataListener internal constructor() : BleWriteCallback() {
  override fun onWriteFailure(exception: BleException?) {}
  override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {}
}
