// Stand-in for Weex's JSCallback (bundled in DCloud's uni-app runtime, served by no registry here).
package com.taobao.weex.bridge;

// 回调到 JS 的函数，可多次调用
public interface JSCallback {
  /**
   * Weex's JSCallback also has invoke, which this stub lacks.
   */
  void invokeAndKeepAlive(Object data);
}
