package com.zaldator;

/*
 * Stand-in for the decoder of this code's hidden texts, which this project does not decode.
 */
final class CharCipher {

    static String decode(char[] chars, short salt, byte first, short second) {
        throw new UnsupportedOperationException();
    }
}
