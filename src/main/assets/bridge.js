// What both pages share: the calls to the app through window.nativeBridge, and the page
// functions that the app calls back (by name, or stopAction() and openBlue()).
function request(action, params, callback) {
  window.nativeBridge.request(JSON.stringify({
    action: action,
    params: params ? JSON.stringify(params) : "",
    callback: callback || ""
  }));
}

function show(text) {
  document.getElementById("status").textContent = text;
}

function checkBluetooth() {
  request("isopen", null, "onOpen");
}

function onOpen(open) {
  show(open ? "蓝牙已开启" : "蓝牙未开启");
}

function scan() {
  document.getElementById("devices").innerHTML = "";
  show("正在搜索...");
  request("bluetooth", null, "onDevices");
}

// Answered a device at a time, or [] when the scan found none.
function onDevices(list) {
  if (list.length === 0) {
    show("未找到设备");
    return;
  }
  list.forEach(function (device) {
    var item = document.createElement("button");
    item.textContent = device.name + (device.status === "1" ? "（已连接）" : "");
    item.onclick = function () {
      request("link", {peripheralID: device.peripheralID}, "onLink");
    };
    document.getElementById("devices").appendChild(item);
  });
  show("点击设备进行连接");
}

function onLink(status) {
  show(status === 1 ? "已连接" : "连接失败");
}

function unlink() {
  request("unlink");
  show("已断开");
}

function send() {
  request("send", {code: document.getElementById("code").value});
}

function stopAction() {
  show("蓝牙未开启，已停止");
}

function openBlue() {
  show("请先连接设备");
}

// #/home, ?type=pad: the large-screen layout.
document.documentElement.className = /#\/home$|type=pad/.test(location.href) ? "large" : "";
