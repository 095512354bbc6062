// Example that stands in for the uni-app host (DCloud's runtime, served by no registry here).
// It reads package.json, starts the hooksClass as at app start, creates the module registered
// as "KJ-FileSlice" and calls start with the name=value arguments, printing what the callbacks get.
package example;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.weex.AppHookProxy;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class UniAppHost {

  public static void main(String[] args) throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
        .getJSONObject("_dp_nativeplugin").getJSONObject("android");

    // 应用启动
    AppHookProxy hook = (AppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance();
    hook.onCreate(new Application());

    // uni.requireNativePlugin('KJ-FileSlice')
    String moduleClass = null;
    for (Object plugin : android.getJSONArray("plugins")) {
      if ("KJ-FileSlice".equals(((JSONObject) plugin).getString("name"))) {
        moduleClass = ((JSONObject) plugin).getString("class");
      }
    }
    Object module = Class.forName(moduleClass).getDeclaredConstructor().newInstance();

    // JS 的参数对象，数字为 Integer
    HashMap<String, Object> options = new HashMap<>();
    for (String arg : args) {
      String[] pair = arg.split("=", 2);
      options.put(pair[0], pair[1].matches("\\d+") ? (Object) Integer.valueOf(pair[1]) : pair[1]);
    }
    JSCallback callback = data -> out.println("callback: " + JSON.toJSONString(data));
    JSCallback callback2 = data -> out.println("callback2: " + JSON.toJSONString(data));
    module.getClass().getMethod("start", HashMap.class, JSCallback.class, JSCallback.class)
        .invoke(module, options, callback, callback2);
  }
}
