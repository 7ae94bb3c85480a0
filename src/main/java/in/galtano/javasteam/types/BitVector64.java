/*
 * Wraps a mutable 64-bit value and reads or writes bit fields inside it, each field given by a
 * shift offset and a mask.
 */
package in.galtano.javasteam.types;

public final class BitVector64 {

    private long data;

    public BitVector64(long value) {
        this.data = value;
    }

    public final long getData() {
        return data;
    }

    public final void setData(long value) {
        this.data = value;
    }

    public final void setMask(int offset, long mask, long value) {
        // Clears the masked field, then ORs in the value truncated to the mask: offset 4, mask 0xF
        // and value 0x1A write 0xA into bits 4 to 7.
        data = (data & ~(mask << offset)) | ((value & mask) << offset);
    }

    public final long getMask(int offset, long mask) {
        // Because >> is an arithmetic shift, sign bits shifted in from a negative value are
        // removed only by the mask.
        return (data >> offset) & mask;
    }
}
