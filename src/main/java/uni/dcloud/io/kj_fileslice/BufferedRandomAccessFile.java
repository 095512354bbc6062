/*
 * Wraps RandomAccessFile with one 8192-byte window over the file, so seek, read and write work on
 * the window and touch the file only when the window must move. Only fill and flush position the
 * underlying file, each seeking to bufStart first, and dirty bytes are written back before the
 * window moves or on close.
 */
package uni.dcloud.io.kj_fileslice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// 带缓冲的 RandomAccessFile：读写都经过一块缓冲区
public class BufferedRandomAccessFile extends RandomAccessFile {

  static final int BUF_SIZE = 8192;

  byte[] buf = new byte[BUF_SIZE];
  long bufStart = 0L; // 缓冲区第一个字节在文件中的位置
  int bufLen = 0; // 缓冲区中有效的字节数
  int bufPos = 0; // 当前位置在缓冲区中的偏移
  boolean dirty = false; // 缓冲区中有未写入文件的数据

  public BufferedRandomAccessFile(File file, String mode) throws IOException {
    super(file, mode);
  }

  @Override
  public long getFilePointer() {
    return bufStart + bufPos;
  }

  @Override
  public void seek(long pos) throws IOException {
    // The end of the valid bytes counts as inside: with bufStart 8192 and bufLen 100, a seek to
    // 8292 sets bufPos to 100, and the next read refills from there.
    if (pos >= bufStart && pos <= bufStart + bufLen) {
      bufPos = (int) (pos - bufStart);
    } else {
      flush();
      bufStart = pos;
      bufLen = 0;
      bufPos = 0;
    }
  }

  // 读满 b，到文件末尾时返回实际读到的字节数，没有可读的返回 -1
  @Override
  public int read(byte[] b) throws IOException {
    int n = 0;
    while (n < b.length) {
      // fill moves the window to the current position, so false means the file has nothing left
      // there.
      if (bufPos >= bufLen && !fill()) {
        break;
      }
      int len = Math.min(b.length - n, bufLen - bufPos);
      System.arraycopy(buf, bufPos, b, n, len);
      bufPos += len;
      n += len;
    }
    return n == 0 ? -1 : n;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      if (bufPos >= BUF_SIZE) {
        moveBuffer();
      }
      int n = Math.min(len, BUF_SIZE - bufPos);
      System.arraycopy(b, off, buf, bufPos, n);
      bufPos += n;
      bufLen = Math.max(bufLen, bufPos);
      dirty = true;
      off += n;
      len -= n;
    }
  }

  @Override
  public void close() throws IOException {
    flush();
    super.close();
  }

  // 缓冲区移到当前位置，并从文件读入
  boolean fill() throws IOException {
    moveBuffer();
    super.seek(bufStart);
    // super.read gives -1 at end of file, and clamping to 0 leaves an empty window instead of a
    // negative length.
    bufLen = Math.max(super.read(buf, 0, BUF_SIZE), 0);
    return bufLen > 0;
  }

  // 写出缓冲区，并从当前位置开始一块空的缓冲区
  void moveBuffer() throws IOException {
    flush();
    bufStart += bufPos;
    bufLen = 0;
    bufPos = 0;
  }

  // 把未写入的数据写到文件
  void flush() throws IOException {
    if (dirty) {
      super.seek(bufStart);
      super.write(buf, 0, bufLen);
      dirty = false;
    }
  }
}
