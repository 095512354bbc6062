/*
 * Calls FileSliceModule.start the way the host does and checks what its two callbacks deliver: the
 * result object with slices and error, and each progress object from callback2 in order. Sources
 * are random bytes in a temporary folder, seeded by their length so each size gives the same
 * content. Slice files are read back and joined to compare with the source, and separate cases
 * cover bad options, a missing source and the registration in package.json.
 */
package uni.dcloud.io.kj_fileslice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.weex.AppHookProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSliceModuleTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // callback2 收到的每一次进度
  List<JSONObject> progress = new CopyOnWriteArrayList<>();

  // 像宿主一样调用 start，等 callback 的结果
  JSONObject start(File source, File savePath, String sliceSuffixName, Object sliceSize) throws Exception {
    HashMap<String, Object> options = new HashMap<>();
    options.put("pathFileName", source == null ? null : source.getPath());
    options.put("savePath", savePath == null ? null : savePath.getPath());
    options.put("sliceSuffixName", sliceSuffixName);
    options.put("sliceSize", sliceSize);
    CompletableFuture<Object> done = new CompletableFuture<>();
    // done::complete keeps only the first result, and every callback2 call is appended to
    // progress, so a test that calls start several times clears the list first.
    new FileSliceModule().start(options, done::complete, data -> progress.add((JSONObject) data));
    // Waits at most 30 seconds, and get throws if callback never answers, which fails the test.
    return (JSONObject) done.get(30, TimeUnit.SECONDS);
  }

  File source(int length) throws Exception {
    byte[] data = new byte[length];
    new Random(length).nextBytes(data);
    File file = tmp.newFile();
    Files.write(file.toPath(), data);
    return file;
  }

  @Test
  public void slicesJoinBackToTheFile() throws Exception {
    File file = source(2 * 10240 + 500); // 分片比缓冲区长，最后一片不足 1024
    File out = new File(tmp.getRoot(), "out");
    // 20980 bytes at 10240 per slice gives slices of 10240, 10240 and 500 bytes, so three files
    // and three progress objects are expected.
    JSONObject result = start(file, out, "part", 10240);

    assertEquals("", result.getString("error"));
    JSONArray slices = result.getJSONArray("slices");
    assertEquals(3, slices.size());
    assertEquals(3, progress.size());
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (int i = 0; i < slices.size(); i++) {
      JSONObject slice = slices.getJSONObject(i);
      assertEquals(i, slice.getIntValue("index"));
      File part = new File(slice.getString("filePath"));
      // The expected name is the index, a dash, 17 digits, a dot and the suffix, while the null
      // suffix in the next test leaves no extension.
      assertTrue(part.getName().matches(i + "-\\d{17}\\.part"));
      joined.write(Files.readAllBytes(part.toPath()));
      // Each progress object carries the same slice as the result at that index, and only the last
      // one has isFinish true.
      assertEquals(slice, progress.get(i).getJSONObject("slice"));
      assertEquals(i == slices.size() - 1, progress.get(i).getBooleanValue("isFinish"));
    }
    assertArrayEquals(Files.readAllBytes(file.toPath()), joined.toByteArray());
  }

  @Test
  public void fileWithinOneSliceIsOneFinishedSlice() throws Exception {
    File file = source(1000);
    JSONObject result = start(file, new File(tmp.getRoot(), "out"), null, 1024);

    JSONArray slices = result.getJSONArray("slices");
    assertEquals(1, slices.size());
    File part = new File(slices.getJSONObject(0).getString("filePath"));
    assertTrue(part.getName().matches("0-\\d{17}"));
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(part.toPath()));
    assertEquals(1, progress.size());
    assertTrue(progress.get(0).getBooleanValue("isFinish"));
  }

  @Test
  public void badOptionsAreAParameterError() throws Exception {
    File source = source(3000);
    File out = new File(tmp.getRoot(), "out");
    // sliceSize 不是数字、为 0，缺少 pathFileName、savePath
    Object[][] cases = {{source, out, "abc"}, {source, out, 0}, {null, out, 1024}, {source, null, 1024}};
    for (Object[] options : cases) {
      progress.clear();
      JSONObject result = start((File) options[0], (File) options[1], "part", options[2]);

      // A rejected call still answers both callbacks once, with empty slices and an empty slice
      // object.
      assertEquals(JSON.parseObject("{\"slices\": [], \"error\": \"参数错误\"}"), result);
      assertEquals(1, progress.size());
      assertEquals(JSON.parseObject("{\"slice\": {}, \"error\": \"参数错误\", \"isFinish\": true}"), progress.get(0));
    }
    // None of the rejected cases may create the output folder.
    assertFalse(out.exists());
  }

  @Test
  public void missingFileReportsTheOpenError() throws Exception {
    File missing = new File(tmp.getRoot(), "missing.bin");
    JSONObject result = start(missing, new File(tmp.getRoot(), "out"), "part", 1024);

    assertTrue(result.getJSONArray("slices").isEmpty());
    // A missing source yields no slices and an error text that begins with its path.
    assertTrue(result.getString("error").startsWith(missing.getPath()));
    assertFalse(new FileSliceModule().isFileExist(missing));
    assertTrue(new FileSliceModule().isFileExist(tmp.getRoot()));
  }

  @Test
  public void registrationStartsTheHookAndTheModule() throws Exception {
    // package.json is read from the working directory, and its _dp_nativeplugin.android section
    // names the hook class and the plugins.
    JSONObject android = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), "UTF-8"))
        .getJSONObject("_dp_nativeplugin").getJSONObject("android");

    // The hook class needs a no-argument constructor and must implement AppHookProxy, and onCreate
    // gets a fresh Application.
    Object hook = Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance();
    ((AppHookProxy) hook).onCreate(new Application());
    // Only the first plugin entry is checked.
    JSONObject plugin = android.getJSONArray("plugins").getJSONObject(0);
    assertEquals("KJ-FileSlice", plugin.getString("name"));
    assertEquals(FileSliceModule.class, Class.forName(plugin.getString("class")));
  }
}
