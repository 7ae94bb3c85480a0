/*
 * Reads a bounded window of a RandomAccessFile as a sequential stream, counting down remaining so
 * reads stop at the window's end. It shares the file's pointer, so nothing else may move that
 * pointer during reading. The caller keeps owning the file.
 */
package app.depot;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Objects;

/**
 * 把一个 RandomAccessFile 的窗口 {@code [offset, offset+length)} 暴露成顺序读 InputStream。
 */
public final class RangeInputStream extends InputStream {

    public final RandomAccessFile file;
    public long remaining;

    public RangeInputStream(RandomAccessFile file, long offset, long length) throws IOException {
        // Compares length against file.length() - offset instead of adding, which avoids long
        // overflow. For example, file 100, offset 90, length 20 fails because 20 > 10.
        if (offset < 0 || length < 0 || offset > file.length() || length > file.length() - offset) {
            throw new IOException("地图内嵌资源包超出文件范围");
        }
        this.file = file;
        this.remaining = length;
        file.seek(offset);
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int b = file.read();
        // Ending before the window does is an error, not end of stream.
        if (b < 0) {
            throw new EOFException("地图内嵌资源包不完整");
        }
        remaining--;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        Objects.requireNonNull(buffer);
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (remaining == 0) {
            return -1;
        }
        // Never asks past the window: with remaining 5 and a 4096-byte buffer, it reads at most 5.
        int toRead = (int) Math.min(remaining, length);
        int n = file.read(buffer, offset, toRead);
        if (n < 0) {
            throw new EOFException("地图内嵌资源包不完整");
        }
        remaining -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long k = Math.min(n, remaining);
        file.seek(file.getFilePointer() + k);
        remaining -= k;
        return k;
    }

    @Override
    public void close() {
        // 不关闭底层 RandomAccessFile。
    }
}
