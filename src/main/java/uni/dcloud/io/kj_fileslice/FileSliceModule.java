/*
 * Splits a file into numbered slice files in a target folder for a Weex JS caller. start checks
 * the options and stores the folder, suffix and progress callback in fields. It then runs
 * getSplitFile on a new thread. getSplitFile works out the slice bounds and calls getWrite once
 * per slice; getWrite copies that byte range in 1024-byte reads into a new file. Each slice is
 * reported to the progress callback as it is written, and the full list or an error goes to the
 * first callback at the end; start must set the fields before the other methods read them.
 */
package uni.dcloud.io.kj_fileslice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FileSliceModule extends WXModule {

  /**
   * Optional extension that getWrite adds to slice names; null or empty means no extension.
   */
  String sliceSuffixName = null;
  /**
   * Folder that receives the slices; getWrite creates it if it is missing.
   */
  String savePath = null;
  /**
   * Progress callback that getSplitFile calls repeatedly, each time with one slice, an error
   * string and isFinish.
   */
  JSCallback _callback2 = null;


  /**
   * Runs on the UI thread, so only the parameter checks happen here and the copying runs on a
   * worker thread.
   */
  @JSMethod(uiThread = true)
  public void start(HashMap map, JSCallback callback, JSCallback callback2) {
    _callback2 = callback2;
    String pathFileName = null;
    int sliceSize = 0;
    try {
      pathFileName = (String) map.get("pathFileName");
      savePath = (String) map.get("savePath");
      sliceSuffixName = (String) map.get("sliceSuffixName");
      // A missing sliceSize fails on unboxing null, and a non-Integer fails on the cast; both land
      // in the catch below, like the explicit checks.
      sliceSize = (Integer) map.get("sliceSize");
      if (sliceSize <= 0 || pathFileName == null || savePath == null) {
        throw new IllegalArgumentException(); // 分片大小须大于 0，路径不能为空
      }
    } catch (Exception e) {
      // On bad parameters both callbacks get the same error text, the progress one with isFinish
      // true, and nothing is split.
      if (_callback2 != null) {
        JSONObject sliceObj = new JSONObject();

        JSONObject json = new JSONObject();
        json.put("slice", sliceObj);//文件
        json.put("error", "参数错误"); // 错误信息，成功为 ''
        json.put("isFinish", true);
        _callback2.invokeAndKeepAlive(json);
      }
      if (callback != null) {
        JSONArray sliceArr = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("slices", sliceArr); // 分片结果
        json.put("error", "参数错误"); // 错误信息，成功为 ''
        callback.invokeAndKeepAlive(json);
      }
      return;
    }

    // 子线程中执行耗时方法 （防止界面卡死）
    final String finalPathFileName = pathFileName;
    final int finalSliceSize = sliceSize;
    Thread myThread = new Thread(new Runnable() { // 自定义线程
      @Override
      public void run() { // 重写run()方法
        File file = new File(finalPathFileName);
        // Sent only after getSplitFile has returned, so it follows every progress event from this
        // run.
        JSONObject object = getSplitFile(file, finalSliceSize);
        if (callback != null) {
          callback.invokeAndKeepAlive(object);
        }

      }
    });
    myThread.start();// 启动线程
  }


  // 判断文件是否存在
  public boolean isFileExist(File fileName) {
    return fileName.exists();
  }


  public JSONObject getSplitFile(File file, int sliceSize) {
    JSONObject response = new JSONObject();
    JSONArray slices = new JSONArray();
    long size = file.length();
    // Ceiling division: a 2500-byte file with sliceSize 1000 gives 2, then 3 because of the
    // remainder.
    int sliceCount = (int) (size / sliceSize);
    if (size % sliceSize != 0) {
      sliceCount = (int) (file.length() / sliceSize + 1);
    }
    RandomAccessFile rf = null;
    String errorStr = null;
    try {
      // 只读模式打开源文件
      rf = new RandomAccessFile(file, "r");
      long fileLength = rf.length();
      // 如果分片大小不小于文件大小，则整个文件作为一个分片。
      if (sliceSize >= fileLength) {
        JSONObject docResult = getWrite(file.getAbsolutePath(), 0, 0, fileLength);
        String error = docResult.getString("errorStr");
        if (error == null) {
          JSONObject slice = new JSONObject();
          slice.put("filePath", docResult.getString("filePath"));
          slice.put("index", 0);
          slices.add(slice);


          response.put("slices", slices); // 分片结果
          response.put("error", ""); // 错误信息，成功为 ''

          if (_callback2 != null) {

            JSONObject sliceObj = new JSONObject();
            sliceObj.put("filePath", docResult.getString("filePath"));
            sliceObj.put("index", 0);

            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", ""); // 错误信息，成功为 ''
            json.put("isFinish", true);
            _callback2.invokeAndKeepAlive(json);
          }
        } else {
          response.put("slices", new JSONArray()); // 分片结果
          response.put("error", error); // 错误信息，成功为 ''

          if (_callback2 != null) {
            JSONObject sliceObj = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", error); // 错误信息，成功为 ''
            json.put("isFinish", true);
            _callback2.invokeAndKeepAlive(json);
          }
        }
        return response;
      }

      // 计算末尾位置
      long endPointer = 0L;
      // 平均分割文件
      for (int i = 0; i < sliceCount - 1; i++) {
        // Nominal end of slice i, computed as a long to avoid int overflow; with sliceSize 1000,
        // slice 1 ends at 2000.
        long sliceEnd = (i + 1) * (long) sliceSize;
        // 从上一个分片实际结束的位置继续读取
        JSONObject docResult = getWrite(file.getAbsolutePath(), i, endPointer, sliceEnd);
        // The copy may stop before sliceEnd, so the next slice starts where this one actually
        // stopped and no byte is skipped or copied twice.
        endPointer = docResult.getLongValue("endPointer");
        errorStr = docResult.getString("errorStr");
        if (errorStr == null) {
          JSONObject slice = new JSONObject();
          slice.put("filePath", docResult.getString("filePath"));
          slices.add(slice);
          slice.put("index", i);

          if (_callback2 != null) {
            JSONObject sliceObj = new JSONObject();
            sliceObj.put("filePath", docResult.getString("filePath"));
            sliceObj.put("index", i);


            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", ""); // 错误信息，成功为 ''
            // isFinish stays false for every slice before the last one.
            json.put("isFinish", false);
            _callback2.invokeAndKeepAlive(json);
          }

        } else {
          // The first failed slice ends the run: the result reports only the error, and slices
          // already written stay on disk but are not listed.
          response.put("slices", new JSONArray()); // 分片结果
          response.put("error", errorStr); // 错误信息，成功为 ''

          if (_callback2 != null) {
            JSONObject sliceObj = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", errorStr); // 错误信息，成功为 ''
            json.put("isFinish", true);
            _callback2.invokeAndKeepAlive(json);
          }
          return response;
        }
      }
      // 余数，直接读到文件末尾
      if ((fileLength - endPointer) > 0) {
        // The last slice runs from where the previous one stopped to the end of the file, so it
        // can be larger than sliceSize.
        JSONObject docResult = getWrite(file.getAbsolutePath(), sliceCount - 1, endPointer, fileLength);
        errorStr = docResult.getString("errorStr");
        if (errorStr == null) {
          JSONObject slice = new JSONObject();
          slice.put("filePath", docResult.getString("filePath"));
          slice.put("index", sliceCount - 1);
          slices.add(slice);

          if (_callback2 != null) {
            JSONObject sliceObj = new JSONObject();
            sliceObj.put("filePath", docResult.getString("filePath"));
            sliceObj.put("index", sliceCount - 1);


            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", ""); // 错误信息，成功为 ''
            json.put("isFinish", true);

            _callback2.invokeAndKeepAlive(json);
          }
        } else {
          response.put("slices", new JSONArray()); // 分片结果
          response.put("error", errorStr); // 错误信息，成功为 ''

          if (_callback2 != null) {
            JSONObject sliceObj = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("slice", sliceObj);//文件
            json.put("error", errorStr); // 错误信息，成功为 ''
            json.put("isFinish", true);

            _callback2.invokeAndKeepAlive(json);
          }
          return response;
        }
      }
      response.put("slices", slices); // 分片结果
      response.put("error", ""); // 错误信息，成功为 ''

    } catch (FileNotFoundException e) {
      // A failure to open or size the source sends no progress event; after finally, errorStr
      // becomes an empty result with the error.
      errorStr = e.getMessage();
      e.printStackTrace();
    } catch (IOException e) {
      errorStr = e.getMessage();
      e.printStackTrace();
    } finally {
      if (rf != null) {
        try {
          rf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (errorStr != null) {
      response.put("slices", new JSONArray()); // 分片结果
      response.put("error", errorStr); // 错误信息，成功为 ''
    } else {
      response.put("slices", slices); // 分片结果
      response.put("error", ""); // 错误信息，成功为 ''
    }

    return response;
  }

  // 写入文件
  public JSONObject getWrite(String filePath, int i, long startPointer, long endPointer) {
    String resultFilePath = null;
    String error = null;
    long endPointerValue = 0L;
    try {
      File dir = new File(savePath);
      //如果文件夹不存在则创建
      if (!dir.exists()) {
        dir.mkdirs();
      }


      BufferedRandomAccessFile brf = new BufferedRandomAccessFile(new File(filePath), "r");
      String tempPath;

      Date date = new Date();
      SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      String dateString = sf.format(date);

      if (sliceSuffixName != null && sliceSuffixName.length() > 0) {
        // The name is the index, a dash, a millisecond timestamp and the optional suffix, e.g.
        // savePath/2-<timestamp>.part; the index keeps names apart within the same millisecond.
        tempPath = savePath + "/" + i + "-" + dateString + "." + sliceSuffixName;
      } else {
        tempPath = savePath + "/" + i + "-" + dateString;
      }

      resultFilePath = tempPath;
      File tempFile = new File(tempPath);

      if (!tempFile.isDirectory()) {
        tempFile.createNewFile();
      }
      BufferedRandomAccessFile tempRAF = new BufferedRandomAccessFile(tempFile, "rw");

      byte[] bs = new byte[1024];
      int temp = 0;
      brf.seek(startPointer);
      // 读到的块超出结束位置时不写入，留给下一个分片
      while ((temp = brf.read(bs)) != -1 && brf.getFilePointer() <= endPointer) {
        tempRAF.write(bs, 0, temp);
      }
      // temp is the count of the last read, which was not written, so this is the offset where
      // that block began. With full 1024-byte reads from 0 to 2500, the blocks ending at 1024 and
      // 2048 are written and the one ending at 3072 is not, so this gives 2048.
      endPointerValue = brf.getFilePointer() - temp;
      brf.close();
      tempRAF.close();
    } catch (Exception e) {
      error = e.getMessage();
      e.printStackTrace();
    }


    JSONObject object = new JSONObject();
    // Set as soon as the name is built, even if the copy then fails.
    object.put("filePath", resultFilePath);
    object.put("errorStr", error);
    object.put("endPointer", endPointerValue);

    return object;
  }


}
