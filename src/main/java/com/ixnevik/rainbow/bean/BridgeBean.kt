/*
 * Immutable bridge message whose data-class equality and copy cover all three fields.
 */
package com.ixnevik.rainbow.bean

data class BridgeBean(
  /**事件对应的标识码*/
  val action: String,
  /**标识码携带的参数*/
  val params: String,
  /**回调的方法名称*/
  val callback: String,
)
