// Stand-in for Weex's WXModule (bundled in DCloud's uni-app runtime, served by no registry here).
package com.taobao.weex.common;

// 模块的基类
public abstract class WXModule {
}
