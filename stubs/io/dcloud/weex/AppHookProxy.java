// Stand-in for DCloud's AppHookProxy (uni-app SDK, served by no registry here).
package io.dcloud.weex;

import android.app.Application;

// 应用启动时由宿主调用
public interface AppHookProxy {
  void onCreate(Application application);
}
