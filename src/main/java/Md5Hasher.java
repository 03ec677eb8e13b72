// Computes the MD5 digest of a string and returns it as lowercase hex.
public class Md5Hasher {
    String hexDigits = "0123456789abcdef";

    // Writes the four bytes of a word as hex, lowest byte first.
    private String toHex(int value) {
        String hex = "";
        int idx = 0;
        while (idx <= 3) {
            hex = new StringBuffer(String.valueOf(hex)).append(hexDigits.charAt(value >> (idx * 8 + 4) & 15)).toString();
            hex = new StringBuffer(String.valueOf(hex)).append(hexDigits.charAt(value >> idx * 8 & 15)).toString();
            idx++;
        }
        return hex;
    }

    // Packs the bytes little-endian into 32-bit words, appends the 0x80 padding byte
    // and stores the bit length in the second-to-last word.
    private int[] toWords(byte[] bytes) {
        // Reserves room for the data, the 0x80 byte and the 8-byte length, rounded up to
        // 64-byte blocks: length 3 gives 1 block, and length 56 gives (64>>6)+1 = 2.
        int blockCount = (bytes.length + 8 >> 6) + 1;
        // Each block is 16 ints, so 4 bytes go into each word.
        int[] words = new int[blockCount * 16];
        int idx = 0;
        while (idx < words.length) {
            words[idx] = 0;
            idx++;
        }
        idx = 0;
        while (idx < bytes.length) {
            // Byte idx goes into word idx/4 at byte idx%4, so the first byte is the lowest.
            words[idx >> 2] |= (bytes[idx] & 255) << idx % 4 * 8;
            idx++;
        }
        // The padding marker lands in the byte right after the last byte. Empty input puts it
        // in byte 0 of word 0.
        words[idx >> 2] |= 128 << idx % 4 * 8;
        // The bit count, length*8, fills only the low length word. The last word stays 0.
        words[blockCount * 16 - 2] = bytes.length * 8;
        return words;
    }

    // 32-bit wrapping addition done on the low 31 bits, with the sign bits folded in by xor.
    private int safeAdd(int a, int b) {
        // The two low 31-bit parts are added, and the sign bits are xored onto bit 31. The result
        // equals a+b modulo 2^32, the same as a plain int add.
        return (a & 2147483647) + (b & 2147483647) ^ a & 0x80000000 ^ b & 0x80000000;
    }

    /**
     * The shifts used here are 4 to 23. A count of 0 or 32 would not rotate, since Java masks
     * shift counts to 5 bits.
     */
    private int rotateLeft(int value, int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Returns the third argument plus the result of rotating (second + first + fourth + sixth)
     * left by the fifth argument. The callers pass the mixed value first.
     */
    private int md5Common(int mixed, int a, int addend, int word, int shift, int constant) {
        return safeAdd(rotateLeft(safeAdd(safeAdd(a, mixed), safeAdd(word, constant)), shift), addend);
    }

    /**
     * Round 1 mixing takes bits of c where b is set and bits of d elsewhere.
     */
    private int md5FF(int a, int b, int c, int d, int word, int shift, int constant) {
        return md5Common(b & c | ~b & d, a, b, word, shift, constant);
    }

    /**
     * Round 2 mixing takes bits of b where d is set and bits of c where d is clear.
     */
    private int md5GG(int a, int b, int c, int d, int word, int shift, int constant) {
        return md5Common(b & d | ~d & c, a, b, word, shift, constant);
    }

    /**
     * Round 3 mixing xors the three words together.
     */
    private int md5HH(int a, int b, int c, int d, int word, int shift, int constant) {
        return md5Common(b ^ c ^ d, a, b, word, shift, constant);
    }

    /**
     * Round 4 mixing is c xor (b or not d).
     */
    private int md5II(int a, int b, int c, int d, int word, int shift, int constant) {
        return md5Common(c ^ (b | ~d), a, b, word, shift, constant);
    }

    /**
     * Hashes the string's UTF-8 bytes one 16-word block at a time. The four state words start at
     * the fixed values below and carry over from block to block.
     */
    public String md5Hex(String str) {
        byte[] data;
        try {
            data = str.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            data = str.getBytes();
        }
        int[] words = toWords(data);

        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;

        int blockIndex = 0;
        while (blockIndex < words.length) {
            // The state is saved so the block's result can be added back to it at the end.
            int aOld = a;
            int bOld = b;
            int cOld = c;
            int dOld = d;

            // Each step updates one state word and passes the other three in rotated order.
            // Swapping the argument order or the word index changes the digest.
            a = md5FF(a, b, c, d, words[blockIndex + 0], 7, -680876936);
            d = md5FF(d, a, b, c, words[blockIndex + 1], 12, -389564586);
            c = md5FF(c, d, a, b, words[blockIndex + 2], 17, 606105819);
            b = md5FF(b, c, d, a, words[blockIndex + 3], 22, -1044525330);

            a = md5FF(a, b, c, d, words[blockIndex + 4], 7, -176418897);
            d = md5FF(d, a, b, c, words[blockIndex + 5], 12, 1200080426);
            c = md5FF(c, d, a, b, words[blockIndex + 6], 17, -1473231341);
            b = md5FF(b, c, d, a, words[blockIndex + 7], 22, -45705983);

            a = md5FF(a, b, c, d, words[blockIndex + 8], 7, 1770035416);
            d = md5FF(d, a, b, c, words[blockIndex + 9], 12, -1958414417);
            c = md5FF(c, d, a, b, words[blockIndex + 10], 17, -42063);
            b = md5FF(b, c, d, a, words[blockIndex + 11], 22, -1990404162);

            a = md5FF(a, b, c, d, words[blockIndex + 12], 7, 1804603682);
            d = md5FF(d, a, b, c, words[blockIndex + 13], 12, -40341101);
            c = md5FF(c, d, a, b, words[blockIndex + 14], 17, -1502002290);
            b = md5FF(b, c, d, a, words[blockIndex + 15], 22, 1236535329);

            a = md5GG(a, b, c, d, words[blockIndex + 1], 5, -165796510);
            d = md5GG(d, a, b, c, words[blockIndex + 6], 9, -1069501632);
            c = md5GG(c, d, a, b, words[blockIndex + 11], 14, 643717713);
            b = md5GG(b, c, d, a, words[blockIndex + 0], 20, -373897302);

            a = md5GG(a, b, c, d, words[blockIndex + 5], 5, -701558691);
            d = md5GG(d, a, b, c, words[blockIndex + 10], 9, 38016083);
            c = md5GG(c, d, a, b, words[blockIndex + 15], 14, -660478335);
            b = md5GG(b, c, d, a, words[blockIndex + 4], 20, -405537848);

            a = md5GG(a, b, c, d, words[blockIndex + 9], 5, 568446438);
            d = md5GG(d, a, b, c, words[blockIndex + 14], 9, -1019803690);
            c = md5GG(c, d, a, b, words[blockIndex + 3], 14, -187363961);
            b = md5GG(b, c, d, a, words[blockIndex + 8], 20, 1163531501);

            a = md5GG(a, b, c, d, words[blockIndex + 13], 5, -1444681467);
            d = md5GG(d, a, b, c, words[blockIndex + 2], 9, -51403784);
            c = md5GG(c, d, a, b, words[blockIndex + 7], 14, 1735328473);
            b = md5GG(b, c, d, a, words[blockIndex + 12], 20, -1926607734);

            a = md5HH(a, b, c, d, words[blockIndex + 5], 4, -378558);
            d = md5HH(d, a, b, c, words[blockIndex + 8], 11, -2022574463);
            c = md5HH(c, d, a, b, words[blockIndex + 11], 16, 1839030562);
            b = md5HH(b, c, d, a, words[blockIndex + 14], 23, -35309556);

            a = md5HH(a, b, c, d, words[blockIndex + 1], 4, -1530992060);
            d = md5HH(d, a, b, c, words[blockIndex + 4], 11, 1272893353);
            c = md5HH(c, d, a, b, words[blockIndex + 7], 16, -155497632);
            b = md5HH(b, c, d, a, words[blockIndex + 10], 23, -1094730640);

            a = md5HH(a, b, c, d, words[blockIndex + 13], 4, 681279174);
            d = md5HH(d, a, b, c, words[blockIndex + 0], 11, -358537222);
            c = md5HH(c, d, a, b, words[blockIndex + 3], 16, -722521979);
            b = md5HH(b, c, d, a, words[blockIndex + 6], 23, 76029189);

            a = md5HH(a, b, c, d, words[blockIndex + 9], 4, -640364487);
            d = md5HH(d, a, b, c, words[blockIndex + 12], 11, -421815835);
            c = md5HH(c, d, a, b, words[blockIndex + 15], 16, 530742520);
            b = md5HH(b, c, d, a, words[blockIndex + 2], 23, -995338651);

            a = md5II(a, b, c, d, words[blockIndex + 0], 6, -198630844);
            d = md5II(d, a, b, c, words[blockIndex + 7], 10, 1126891415);
            c = md5II(c, d, a, b, words[blockIndex + 14], 15, -1416354905);
            b = md5II(b, c, d, a, words[blockIndex + 5], 21, -57434055);

            a = md5II(a, b, c, d, words[blockIndex + 12], 6, 1700485571);
            d = md5II(d, a, b, c, words[blockIndex + 3], 10, -1894986606);
            c = md5II(c, d, a, b, words[blockIndex + 10], 15, -1051523);
            b = md5II(b, c, d, a, words[blockIndex + 1], 21, -2054922799);

            a = md5II(a, b, c, d, words[blockIndex + 8], 6, 1873313359);
            d = md5II(d, a, b, c, words[blockIndex + 15], 10, -30611744);
            c = md5II(c, d, a, b, words[blockIndex + 6], 15, -1560198380);
            b = md5II(b, c, d, a, words[blockIndex + 13], 21, 1309151649);

            a = md5II(a, b, c, d, words[blockIndex + 4], 6, -145523070);
            d = md5II(d, a, b, c, words[blockIndex + 11], 10, -1120210379);
            c = md5II(c, d, a, b, words[blockIndex + 2], 15, 718787259);
            b = md5II(b, c, d, a, words[blockIndex + 9], 21, -343485551);

            // The state at the start of the block is added back in. Without this, blocks would not
            // chain.
            a = safeAdd(a, aOld);
            b = safeAdd(b, bOld);
            c = safeAdd(c, cOld);
            d = safeAdd(d, dOld);

            // One block is 16 words. toWords makes the length a multiple of 16, so every index in
            // the block stays in range.
            blockIndex += 16;
        }
        // The digest is the four state words in order, each written low byte first, giving 32 hex
        // characters.
        return new StringBuffer(String.valueOf(toHex(a))).append(toHex(b)).append(toHex(c)).append(toHex(d)).toString();
    }
}
