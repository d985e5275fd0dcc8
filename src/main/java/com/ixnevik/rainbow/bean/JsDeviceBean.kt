package com.ixnevik.rainbow.bean

data class JsDeviceBean(
  //设备名称
  val name: String?,
  //设备id
  val peripheralID: String?,
  //设备连接状态
  val status: String?,
)
