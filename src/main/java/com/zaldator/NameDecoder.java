package com.zaldator;

/*
 * Stand-in for the decoder of this code's hidden class names, which this project does not decode.
 */
final class NameDecoder {

    static String decode(char[] chars, short salt, short first, short second) {
        throw new UnsupportedOperationException();
    }
}
