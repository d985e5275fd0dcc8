package com.ixnevik.rainbow

import android.view.View

/** Consumes every long click without further action. */
internal object HomeLongClickNoop : View.OnLongClickListener {
  override fun onLongClick(v: View?) = true
}
