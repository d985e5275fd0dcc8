package com.ixnevik.rainbow

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class HomeDataListener internal constructor() : BleWriteCallback() {
  override fun onWriteFailure(result: BleException?) {}
  override fun onWriteSuccess(first: Int, second: Int, bytes: ByteArray?) {}
}
