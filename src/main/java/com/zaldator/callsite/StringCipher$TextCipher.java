package com.zaldator.callsite;

/*
 * Stand-in for the decoder of this code's hidden texts, which this project does not decode.
 */
final class StringCipher$TextCipher {

  static String decrypt(char[] chars, short salt, byte first, int second) {
    throw new UnsupportedOperationException();
  }
}
