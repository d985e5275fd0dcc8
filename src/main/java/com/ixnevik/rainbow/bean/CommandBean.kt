/*
 * Immutable wrapper around a single command code string; equality compares that code.
 */
package com.ixnevik.rainbow.bean

data class CommandBean(
  //命令
  val code: String
)
