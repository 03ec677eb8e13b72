// Computes the MD5 digest of a string and returns it as lowercase hex.
public class Md5Hasher {
    String hexDigits = "0123456789abcdef";

    // Writes the four bytes of a word as hex, lowest byte first.
    private String toHex(int value) {
        String hex = "";
        int idx = 0;
        while (idx <= 3) {
            String hi = new StringBuffer(String.valueOf(hex)).append(hexDigits.charAt(value >> (idx * 8 + 4) & 15)).toString();
            hex = new StringBuffer(String.valueOf(hi)).append(hexDigits.charAt(value >> idx * 8 & 15)).toString();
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
    private int safeAdd(int idx, int xIdx) {
        // The two low 31-bit parts are added, and the sign bits are xored onto bit 31. The result
        // equals a+b modulo 2^32, the same as a plain int add.
        return (idx & 2147483647) + (xIdx & 2147483647) ^ idx & 0x80000000 ^ xIdx & 0x80000000;
    }

    /**
     * The shifts used here are 4 to 23. A count of 0 or 32 would not rotate, since Java masks
     * shift counts to 5 bits.
     */
    private int rotateLeft(int value, int totalBits) {
        return value << totalBits | value >>> 32 - totalBits;
    }

    /**
     * Returns the fourth argument plus the result of rotating (second + first + fourth-from-last +
     * last) left by the fifth-from-last argument. The callers pass the mixed value first.
     */
    private int md5Common(int idx, int xIdx, int addend, int word, int safeMargin, int lastWordOffset) {
        return safeAdd(rotateLeft(safeAdd(safeAdd(xIdx, idx), safeAdd(word, lastWordOffset)), safeMargin), addend);
    }

    /**
     * Round 1 mixing takes bits of index where shiftMask is set and bits of i elsewhere.
     */
    private int md5FF(int lastWordOffset, int shiftMask, int index, int i, int increment, int wordsCount, int a) {
        return md5Common(shiftMask & index | ~shiftMask & i, lastWordOffset, shiftMask, increment, wordsCount, a);
    }

    /**
     * Round 2 mixing takes bits of shiftMask where i is set and bits of index where i is clear.
     */
    private int md5GG(int lastWordOffset, int shiftMask, int index, int i, int increment, int wordsCount, int a) {
        return md5Common(shiftMask & i | ~i & index, lastWordOffset, shiftMask, increment, wordsCount, a);
    }

    /**
     * Round 3 mixing xors the three words together.
     */
    private int md5HH(int lastWordOffset, int shiftMask, int index, int i, int increment, int wordsCount, int a) {
        return md5Common(shiftMask ^ index ^ i, lastWordOffset, shiftMask, increment, wordsCount, a);
    }

    /**
     * Round 4 mixing is index xor (shiftMask or not i).
     */
    private int md5II(int lastWordOffset, int shiftMask, int index, int i, int increment, int wordsCount, int a) {
        return md5Common(index ^ (shiftMask | ~i), lastWordOffset, shiftMask, increment, wordsCount, a);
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

        int lastWordOffset = 1732584193;
        int shiftMask = -271733879;
        int index = -1732584194;
        int i = 271733878;

        int blockIndex = 0;
        while (blockIndex < words.length) {
            // The state is saved so the block's result can be added back to it at the end.
            int lastWordOffsetOld = lastWordOffset;
            int shiftMaskOld = shiftMask;
            int indexOld = index;
            int iOld = i;

            // Each step updates one state word and passes the other three in rotated order.
            // Swapping the argument order or the word index changes the digest.
            lastWordOffset = md5FF(lastWordOffset, shiftMask, index, i, words[blockIndex + 0], 7, -680876936);
            i = md5FF(i, lastWordOffset, shiftMask, index, words[blockIndex + 1], 12, -389564586);
            index = md5FF(index, i, lastWordOffset, shiftMask, words[blockIndex + 2], 17, 606105819);
            shiftMask = md5FF(shiftMask, index, i, lastWordOffset, words[blockIndex + 3], 22, -1044525330);

            lastWordOffset = md5FF(lastWordOffset, shiftMask, index, i, words[blockIndex + 4], 7, -176418897);
            i = md5FF(i, lastWordOffset, shiftMask, index, words[blockIndex + 5], 12, 1200080426);
            index = md5FF(index, i, lastWordOffset, shiftMask, words[blockIndex + 6], 17, -1473231341);
            shiftMask = md5FF(shiftMask, index, i, lastWordOffset, words[blockIndex + 7], 22, -45705983);

            lastWordOffset = md5FF(lastWordOffset, shiftMask, index, i, words[blockIndex + 8], 7, 1770035416);
            i = md5FF(i, lastWordOffset, shiftMask, index, words[blockIndex + 9], 12, -1958414417);
            index = md5FF(index, i, lastWordOffset, shiftMask, words[blockIndex + 10], 17, -42063);
            shiftMask = md5FF(shiftMask, index, i, lastWordOffset, words[blockIndex + 11], 22, -1990404162);

            lastWordOffset = md5FF(lastWordOffset, shiftMask, index, i, words[blockIndex + 12], 7, 1804603682);
            i = md5FF(i, lastWordOffset, shiftMask, index, words[blockIndex + 13], 12, -40341101);
            index = md5FF(index, i, lastWordOffset, shiftMask, words[blockIndex + 14], 17, -1502002290);
            shiftMask = md5FF(shiftMask, index, i, lastWordOffset, words[blockIndex + 15], 22, 1236535329);

            lastWordOffset = md5GG(lastWordOffset, shiftMask, index, i, words[blockIndex + 1], 5, -165796510);
            i = md5GG(i, lastWordOffset, shiftMask, index, words[blockIndex + 6], 9, -1069501632);
            index = md5GG(index, i, lastWordOffset, shiftMask, words[blockIndex + 11], 14, 643717713);
            shiftMask = md5GG(shiftMask, index, i, lastWordOffset, words[blockIndex + 0], 20, -373897302);

            lastWordOffset = md5GG(lastWordOffset, shiftMask, index, i, words[blockIndex + 5], 5, -701558691);
            i = md5GG(i, lastWordOffset, shiftMask, index, words[blockIndex + 10], 9, 38016083);
            index = md5GG(index, i, lastWordOffset, shiftMask, words[blockIndex + 15], 14, -660478335);
            shiftMask = md5GG(shiftMask, index, i, lastWordOffset, words[blockIndex + 4], 20, -405537848);

            lastWordOffset = md5GG(lastWordOffset, shiftMask, index, i, words[blockIndex + 9], 5, 568446438);
            i = md5GG(i, lastWordOffset, shiftMask, index, words[blockIndex + 14], 9, -1019803690);
            index = md5GG(index, i, lastWordOffset, shiftMask, words[blockIndex + 3], 14, -187363961);
            shiftMask = md5GG(shiftMask, index, i, lastWordOffset, words[blockIndex + 8], 20, 1163531501);

            lastWordOffset = md5GG(lastWordOffset, shiftMask, index, i, words[blockIndex + 13], 5, -1444681467);
            i = md5GG(i, lastWordOffset, shiftMask, index, words[blockIndex + 2], 9, -51403784);
            index = md5GG(index, i, lastWordOffset, shiftMask, words[blockIndex + 7], 14, 1735328473);
            shiftMask = md5GG(shiftMask, index, i, lastWordOffset, words[blockIndex + 12], 20, -1926607734);

            lastWordOffset = md5HH(lastWordOffset, shiftMask, index, i, words[blockIndex + 5], 4, -378558);
            i = md5HH(i, lastWordOffset, shiftMask, index, words[blockIndex + 8], 11, -2022574463);
            index = md5HH(index, i, lastWordOffset, shiftMask, words[blockIndex + 11], 16, 1839030562);
            shiftMask = md5HH(shiftMask, index, i, lastWordOffset, words[blockIndex + 14], 23, -35309556);

            lastWordOffset = md5HH(lastWordOffset, shiftMask, index, i, words[blockIndex + 1], 4, -1530992060);
            i = md5HH(i, lastWordOffset, shiftMask, index, words[blockIndex + 4], 11, 1272893353);
            index = md5HH(index, i, lastWordOffset, shiftMask, words[blockIndex + 7], 16, -155497632);
            shiftMask = md5HH(shiftMask, index, i, lastWordOffset, words[blockIndex + 10], 23, -1094730640);

            lastWordOffset = md5HH(lastWordOffset, shiftMask, index, i, words[blockIndex + 13], 4, 681279174);
            i = md5HH(i, lastWordOffset, shiftMask, index, words[blockIndex + 0], 11, -358537222);
            index = md5HH(index, i, lastWordOffset, shiftMask, words[blockIndex + 3], 16, -722521979);
            shiftMask = md5HH(shiftMask, index, i, lastWordOffset, words[blockIndex + 6], 23, 76029189);

            lastWordOffset = md5HH(lastWordOffset, shiftMask, index, i, words[blockIndex + 9], 4, -640364487);
            i = md5HH(i, lastWordOffset, shiftMask, index, words[blockIndex + 12], 11, -421815835);
            index = md5HH(index, i, lastWordOffset, shiftMask, words[blockIndex + 15], 16, 530742520);
            shiftMask = md5HH(shiftMask, index, i, lastWordOffset, words[blockIndex + 2], 23, -995338651);

            lastWordOffset = md5II(lastWordOffset, shiftMask, index, i, words[blockIndex + 0], 6, -198630844);
            i = md5II(i, lastWordOffset, shiftMask, index, words[blockIndex + 7], 10, 1126891415);
            index = md5II(index, i, lastWordOffset, shiftMask, words[blockIndex + 14], 15, -1416354905);
            shiftMask = md5II(shiftMask, index, i, lastWordOffset, words[blockIndex + 5], 21, -57434055);

            lastWordOffset = md5II(lastWordOffset, shiftMask, index, i, words[blockIndex + 12], 6, 1700485571);
            i = md5II(i, lastWordOffset, shiftMask, index, words[blockIndex + 3], 10, -1894986606);
            index = md5II(index, i, lastWordOffset, shiftMask, words[blockIndex + 10], 15, -1051523);
            shiftMask = md5II(shiftMask, index, i, lastWordOffset, words[blockIndex + 1], 21, -2054922799);

            lastWordOffset = md5II(lastWordOffset, shiftMask, index, i, words[blockIndex + 8], 6, 1873313359);
            i = md5II(i, lastWordOffset, shiftMask, index, words[blockIndex + 15], 10, -30611744);
            index = md5II(index, i, lastWordOffset, shiftMask, words[blockIndex + 6], 15, -1560198380);
            shiftMask = md5II(shiftMask, index, i, lastWordOffset, words[blockIndex + 13], 21, 1309151649);

            lastWordOffset = md5II(lastWordOffset, shiftMask, index, i, words[blockIndex + 4], 6, -145523070);
            i = md5II(i, lastWordOffset, shiftMask, index, words[blockIndex + 11], 10, -1120210379);
            index = md5II(index, i, lastWordOffset, shiftMask, words[blockIndex + 2], 15, 718787259);
            shiftMask = md5II(shiftMask, index, i, lastWordOffset, words[blockIndex + 9], 21, -343485551);

            // The state at the start of the block is added back in. Without this, blocks would not
            // chain.
            lastWordOffset = safeAdd(lastWordOffset, lastWordOffsetOld);
            shiftMask = safeAdd(shiftMask, shiftMaskOld);
            index = safeAdd(index, indexOld);
            i = safeAdd(i, iOld);

            // One block is 16 words. toWords makes the length a multiple of 16, so every index in
            // the block stays in range.
            blockIndex += 16;
        }
        // The digest is the four state words in order, each written low byte first, giving 32 hex
        // characters.
        return new StringBuffer(String.valueOf(toHex(lastWordOffset))).append(toHex(shiftMask)).append(toHex(index)).append(toHex(i)).toString();
    }
}
