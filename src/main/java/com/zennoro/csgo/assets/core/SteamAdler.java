package com.zennoro.csgo.assets.core;

/**
 * The Adler-32 variant Steam uses for chunk checksums: both sums start at zero and are reduced
 * modulo 65521 after every block of up to NMAX bytes.
 */
public final class SteamAdler {
    private static final int MOD = 65521;
    private static final int NMAX = 5552;

    private SteamAdler() {
    }

    public static int of(byte[] buf, int offset, int length) {
        long a = 0;
        long b = 0;
        int pos = offset;
        int end = offset + length;
        while (pos < end) {
            // With NMAX = 5552, b stays under 2^32 before the modulo even when every byte is 0xFF.
            int block = Math.min(NMAX, end - pos);
            for (int i = 0; i < block; i++) {
                a += buf[pos] & 0xFF;
                b += a;
                pos++;
            }
            a %= MOD;
            b %= MOD;
        }
        // b goes in the high 16 bits and a in the low 16. Both are under 65521 after the last
        // block, so they never overlap.
        return (int) ((b << 16) | a);
    }
}
