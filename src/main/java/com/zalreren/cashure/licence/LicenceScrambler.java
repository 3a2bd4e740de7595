/*
 * XORs each byte with a keystream that depends only on its position and mask. Running transform
 * twice therefore restores the input, and the output always has the same length as the input.
 */
package com.zalreren.cashure.licence;

/**
 * A symmetric XOR-keystream scramble for licence bytes: applying it twice gives
 * back the input.
 */
public final class LicenceScrambler {

    /** Key words mixed into the keystream (placeholder values). */
    private static final int[] mask = new int[] {1, 2, 3, 4, 5, 6, 7, 8};

    public static byte[] transform(byte[] v) { return scramble(v); }

    /** Symmetric XOR-keystream pass, keyed by mask[]. */
    private static byte[] scramble(byte[] v) {
        byte[] o = new byte[v.length];
        long s = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < v.length; i++) {
            s = s * 6364136223846793005L + mask[i % mask.length];
            // Only the top byte of the state is used, XORed with a second mask word. The cast to
            // byte keeps only the low 8 bits of the combined value.
            o[i] = (byte) (v[i] ^ (s >>> 56) ^ mask[(i * 3 + 1) % mask.length]);
        }
        return o;
    }
}
