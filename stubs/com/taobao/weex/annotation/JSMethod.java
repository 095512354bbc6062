// Stand-in for Weex's JSMethod (bundled in DCloud's uni-app runtime, served by no registry here).
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 标记 JS 可调用的模块方法
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
  /**
   * Weex's JSMethod also has alias, which this stub lacks.
   */
  boolean uiThread() default true;
}
