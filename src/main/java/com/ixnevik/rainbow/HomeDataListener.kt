package com.ixnevik.rainbow

import com.a.a.b.k
import com.a.a.d.a_2

class HomeDataListener internal constructor() : k() {
  override fun a(result: a_2?) {}
  override fun a(first: Int, second: Int, bytes: ByteArray?) {}
}
