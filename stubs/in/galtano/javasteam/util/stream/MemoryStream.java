// Stand-in for JavaSteam's MemoryStream (the app's JavaSteam version is not served): a read-only,
// seekable view of a byte array, as far as ZipUtil and VZipUtil need it.
package in.galtano.javasteam.util.stream;

import java.io.InputStream;
import java.util.Arrays;

public class MemoryStream {

    private final byte[] buffer;
    private final int origin;
    private final int end;
    private int position;

    /** Wraps the whole array; the array is not copied. */
    public MemoryStream(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /** Wraps {@code count} bytes of {@code buffer} from {@code index}; position 0 is {@code index}. */
    public MemoryStream(byte[] buffer, int index, int count) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        if (index < 0 || count < 0 || index > buffer.length - count) {
            throw new IndexOutOfBoundsException("index " + index + ", count " + count + ", length " + buffer.length);
        }
        this.buffer = buffer;
        this.origin = index;
        this.end = index + count;
        this.position = index;
    }

    public long getLength() {
        return end - origin;
    }

    public long getPosition() {
        return position - origin;
    }

    public void setPosition(long value) {
        if (value < 0 || value > getLength()) {
            throw new IllegalArgumentException("position " + value + " outside 0.." + getLength());
        }
        position = origin + (int) value;
    }

    /** @return the next byte (0-255), or -1 at the end. */
    public int read() {
        return position < end ? buffer[position++] & 0xff : -1;
    }

    /** @return the number of bytes read, 0 when {@code count} is 0, or -1 at the end. */
    public int read(byte[] dest, int offset, int count) {
        if (offset < 0 || count < 0 || offset > dest.length - count) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return 0;
        }
        int n = Math.min(count, end - position);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(buffer, position, dest, offset, n);
        position += n;
        return n;
    }

    /** @return a copy of the bytes from the current position to the end; the position moves to the end. */
    public byte[] readRemaining() {
        byte[] rest = Arrays.copyOfRange(buffer, position, end);
        position = end;
        return rest;
    }

    /** @return a copy of all bytes of the stream (independent of the position). */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buffer, origin, end);
    }

    /** @return an InputStream reading from (and advancing) this stream's position. */
    public InputStream asInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                return MemoryStream.this.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return MemoryStream.this.read(b, off, len);
            }

            @Override
            public int available() {
                return end - position;
            }

            @Override
            public long skip(long n) {
                int k = (int) Math.max(0, Math.min(n, end - position));
                position += k;
                return k;
            }
        };
    }
}
