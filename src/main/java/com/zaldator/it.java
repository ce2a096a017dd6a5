/*
 * Decrypts encrypted char arrays into Strings and caches each result under its encrypted text. On
 * first use, initTables builds an AES-style S-box, four round tables, a 44-word expanded key and
 * four seed words, plus the stack depth of a frame whose class-and-method hash matches a constant,
 * and publishes them together in tables. decryptString seeds a 128-bit state from the hash of the
 * frame at that depth, the seed words and a salt, then repeatedly encrypts the state and XORs its
 * halves into the chars. The helper calls used during setup go through call sites that are linked
 * lazily and kept, successful or failed, in the eight slots of CallSiteLinkage.cells.
 */
package com.zaldator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import app.text.crypt.StringCache;

/*
 * Decrypts obfuscated string constants with an AES-style block cipher whose
 * key stream depends on the calling class and method.
 */
public class it {
	/**
	 * Slot layout: 0 S-box, 1 to 4 round tables, 5 expanded key, 6 seed words, 7 boxed stack
	 * depth; stays null until initTables assigns the finished array in one volatile write.
	 */
	private static volatile Object[] tables;
	/**
	 * Read and written only by decryptString, keyed by the encrypted text including its trailing
	 * salt char.
	 */
	private static volatile StringCache stringCache = new StringCache<>(96);

	/**
	 * Resolves the class by name and parses the descriptor with this class's loader, then picks a
	 * handle by the JVM opcode number in kind: 184 (invokestatic) uses findStatic, while 182
	 * (invokevirtual) and 185 (invokeinterface) use findVirtual. asType adapts the handle to the
	 * call site's type, and the ConstantCallSite keeps that target fixed. Any other kind, and any
	 * exception, ends in a BootstrapMethodError without a cause.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, int kind, String cls, String m, String desc) {
		Object ret = null;
		try {
			Class clazz = Class.forName(cls);
			MethodType mt = MethodType.fromMethodDescriptorString(desc, it.class.getClassLoader());
			MethodHandle handle;
			switch(kind) {
				case 184: handle = caller.findStatic(clazz, m, mt);
				break;
				case 182:
				case 185: handle = caller.findVirtual(clazz, m, mt);
				break;
				default: throw new BootstrapMethodError();
			}
			ret = handle.asType(type);
		} catch(Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite((MethodHandle)ret);
	}

	/**
	 * Java masks int shift counts to five bits, so for distance 8 the left shift is by 24 and the
	 * word rotates right by one byte, e.g. 0x11223344 becomes 0x44112233.
	 */
	private static final int rotateRight(int value, int distance) {
		return value << -distance | value >>> distance;
	}

	// Applies the S-box to each byte of a word.
	private static final int subWord(byte[] sbox, int word) {
		int fallback = sbox[10] << 16;
		try {
			// The top byte needs no 0xff mask because shifting left by 24 pushes its
			// sign-extension bits out of the int.
			return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
		} catch(Throwable e) {
			try {
				return sbox[word & 0x7f] >> 8;
			} catch(Throwable e2) {
				return fallback;
			}
		}
	}

	// Builds the S-box, the round tables and the expanded key.
	private static final void initTables() {
		// powers, sbox, the four tables and roundConstants are all local until the final
		// assignment to tables at the end.
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long maxLong = Long.MAX_VALUE;
		int value = 1;
		for(int i = 0; i < 256; i++) {
			powers[i] = value;
			// Multiplies by 3 in GF(2^8): value<<1, reduced by 283 (0x11B) when bit 7 was set, is
			// doubling, and XOR with value adds one more, so powers[i] is 3 to the power i.
			value ^= value << 1 ^ (value >>> 7) * 283;
		}
		// Zero has no multiplicative inverse, so its S-box entry is set directly to the affine
		// constant 0x63.
		sbox[0] = 99;
		int index = 0;
		try {
			for(; index < 255; index++) {
				// Since 3 to the power 255 is 1, powers[255 - index] is the inverse of
				// powers[index].
				int inverse = powers[255 - index];
				int spread = inverse | inverse << 8;
				// Affine transform of the inverse; for index 0 the inverse is 1, spread is 0x101,
				// the shifted XOR gives 0x1E, and 0x101 ^ 0x1E ^ 0x63 truncates to 0x7C.
				sbox[powers[index]] = (byte)(spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
			}
			for(int i = 0; i < 256; i++) {
				int entry = sbox[i] & 0xFF;
				// doubled stays within 8 bits because bit 8 of entry<<1 cancels against bit 8 of
				// 283.
				int doubled = entry << 1 ^ (entry >>> 7) * 283;
				// Packs the MixColumns column (2s, s, s, 3s) from low byte to high byte; table1 to
				// table3 are the same word rotated left by 8, 16 and 24 bits.
				int column = ((entry ^ doubled) << 24 ^ entry << 16 ^ entry << 8 ^ doubled) & 0xFFFFFFFF;
				table0[i] = column;
				table1[i] = column << 8 | column >>> -8;
				table2[i] = column << 16 | column >>> -16;
				table3[i] = column << 24 | column >>> -24;
			}
			int roundConstant = 1;
			for(int i = 0; i < 30; i++) {
				roundConstants[i] = roundConstant;
				// Produces 1, 2, 4 up to 0x80, then 0x1B, 0x36 and so on; key expansion reads only
				// the first ten.
				roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
			}
		} catch(Exception e) { }

		char[] dataChars = (char[])it.toChars("");
		byte[] data = new byte[dataChars.length * 2];
		// Splits each char into two bytes, low byte first, so the char 0x1234 becomes 0x34
		// followed by 0x12.
		for(int i = 0; i < dataChars.length; i++) {
			data[i * 2] = (byte)(dataChars[i] & 0xFF);
			data[i * 2 + 1] = (byte)((dataChars[i] & 0xFF00) >> 8);
		}

		char[] indexChars = (char[])it.toIndexChars("");
		byte[] indices = new byte[indexChars.length * 2];
		for(int i = 0; i < indexChars.length; i++) {
			indices[i * 2] = (byte)(indexChars[i] & 0xFF);
			indices[i * 2 + 1] = (byte)((indexChars[i] & 0xFF00) >> 8);
		}

		byte[] key = new byte[16];
		try {
			// Each key byte is read from data at a position given by a byte of indices; the 0xFF
			// mask keeps that position in 0 to 255.
			key[0] = data[indices[230] & 0xFF];
			key[1] = data[indices[195] & 0xFF];
			key[2] = data[indices[229] & 0xFF];
			key[3] = data[indices[60] & 0xFF];
			key[4] = data[indices[15] & 0xFF];
			key[5] = data[indices[99] & 0xFF];
			key[6] = data[indices[2] & 0xFF];
			key[7] = data[indices[188] & 0xFF];
		} catch(Exception e) { } finally {
			key[8] = data[indices[244] & 0xFF];
			key[9] = data[indices[85] & 0xFF];
			key[10] = data[indices[151] & 0xFF];
			key[11] = data[indices[23] & 0xFF];
			key[12] = data[indices[46] & 0xFF];
			key[13] = data[indices[226] & 0xFF];
			key[14] = data[indices[86] & 0xFF];
			key[15] = data[indices[78] & 0xFF];
		}

		int keyWords = 4;
		int rounds = keyWords + 6;
		// Four key words and ten rounds give (10 + 1) * 4 = 44 round-key words.
		int[] roundKeys = new int[(rounds + 1) * 4];
		try {
			int word = 0;
			int offset = 0;
			try {
				while(offset < 16) {
					// Because + binds tighter than &, the index is ((word >> 2) * 4 + word) & 3,
					// which for words 0 to 3 is simply word; bytes are packed little-endian.
					roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
					offset += 4;
					word++;
				}
			} catch(Exception e) { }

			int totalWords = rounds + 1 << 2;
			for(int i = keyWords; i < totalWords; i++) {
				int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
				// Every fourth word, starting at word 4, takes the previous word rotated one byte,
				// substituted through the S-box and XORed with roundConstants[i / 4 - 1], so words
				// 4, 8 and so on up to 40 use constants 0 to 9.
				if(i % keyWords == 0) {
					temp = it.invokeSubWord(sbox, it.invokeRotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
				} else if(keyWords > 6 && i % keyWords == 4) {
					temp = it.invokeSubWordForWideKey(sbox, temp);
				}
				// Each new word is the word four places earlier XORed with temp.
				roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
			}
		} catch(Exception e) { }

		int[] seed = new int[4];
		// Shift binds tighter than & and & tighter than ^, so the low bit of (Long.MAX_VALUE -
		// time) >> 63 is XORed in; for any non-negative time the difference is non-negative, the
		// bit is 0, and seed[0] is 1381046428.
		seed[0] = (int)(1381046428 ^ maxLong - it.invokeCurrentTimeMillis() >> 63 & 1L);
		seed[1] = 1746284647;
		seed[2] = 220033566;
		seed[3] = 953513934;
		Object[] built = new Object[8];
		built[0] = sbox;
		built[1] = table0;
		built[2] = table1;
		built[3] = table2;
		built[4] = table3;
		built[5] = roundKeys;
		built[6] = seed;
		// Slot 7 must be filled before publishing, because decryptString unboxes it on every call
		// that is not a cache hit.
		it.invokeFindCallerDepth(built);
		tables = built;
	}

	// Stores in slot 7 the stack depth of the frame whose class and method name match the expected hash.
	private static final void findCallerDepth(Object[] built) {
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			int length = stackTrace.length;
			int targetHash = 1441099068;
			for(int depth = 1; depth < length; depth++) {
				StringBuilder stringBuilder = new StringBuilder();
				try {
					stringBuilder = stringBuilder.append(stackTrace[depth].getClassName()).append(stackTrace[depth].getMethodName());
				} catch(Exception e) {
					built[7] = 4;
				} finally {
					if(stringBuilder.toString().hashCode() == targetHash) {
						built[7] = depth;
						return;
					}
				}
			}
		} catch(Exception e) {
			built[7] = 3;
		}
	}

	// Decrypts an obfuscated string constant; the last char holds part of the salt.
	static final String decryptString(Object encrypted, short salt, byte first, byte second) {
		StringCache cache = stringCache;
		// The key is built before decryption starts; the String constructor copies the chars, so
		// overwriting the array later does not change the key.
		String cacheKey = new String((char[])encrypted);
		if(cache.get(cacheKey) != null) {
			return (String)stringCache.get(cacheKey);
		}

		// salt is a short, so it is sign-extended before the OR: salt 5 with last char 0x0002
		// gives 0x00020005, but any negative salt sets all of the upper 16 bits and hides the
		// char.
		int blockSalt = ((char[])encrypted)[((char[])encrypted).length - 1] << 16 | salt;
		if(tables == null) {
			it.initTables();
		}
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// The hash depends on which frame sits at the stored depth in this call's own stack, so
		// the same input decrypts differently when reached through a different frame there.
		int callerHash = (stackTrace[((Integer)tables[7]).intValue()].getClassName()
				+ stackTrace[((Integer)tables[7]).intValue()].getMethodName()).hashCode();
		int[] seed = (int[])tables[6];
		int state0 = callerHash ^ seed[0];
		int state1 = callerHash ^ seed[1];
		int state2 = callerHash ^ seed[2] ^ blockSalt;
		int state3 = callerHash ^ seed[3];
		int[] roundKeys = (int[])tables[5];
		int[] table0 = (int[])tables[1];
		int[] table1 = (int[])tables[2];
		int[] table2 = (int[])tables[3];
		int[] table3 = (int[])tables[4];
		byte[] sbox = (byte[])tables[0];
		char[] chars = (char[])encrypted;
		try {
			// end excludes the trailing salt char, so that char is never XORed.
			int end = chars.length - 1;
			int index = 0;
			while(index < end) {
				// A fresh block is made before chars 0, 8, 16 and so on; with ten encrypted chars,
				// blocks are made at indices 0 and 8.
				if(index % 8 == 0) {
					// Encrypt the state block to produce the next 8 chars of key stream.
					int x0 = state0 ^ roundKeys[0];
					int x1 = state1 ^ roundKeys[1];
					int x2 = state2 ^ roundKeys[2];
					int x3 = state3 ^ roundKeys[3];
					int round;
					int next;
					// Each pass does two table rounds, using keys round..round+3 and
					// round+4..round+7; round takes the values 4, 12, 20 and 28, so four passes
					// cover eight rounds and the loop leaves round at 36.
					for(round = 4; round < 36; round = next + 4) {
						int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24] ^ roundKeys[round];
						int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
						int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
						int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
						next = round + 4;
						x0 = table0[y0 & 0xff] ^ table1[y1 >> 8 & 0xff] ^ table2[y2 >> 16 & 0xff] ^ table3[y3 >>> 24] ^ roundKeys[next];
						x1 = table0[y1 & 0xff] ^ table1[y2 >> 8 & 0xff] ^ table2[y3 >> 16 & 0xff] ^ table3[y0 >>> 24] ^ roundKeys[next + 1];
						x2 = table0[y2 & 0xff] ^ table1[y3 >> 8 & 0xff] ^ table2[y0 >> 16 & 0xff] ^ table3[y1 >>> 24] ^ roundKeys[next + 2];
						x3 = table0[y3 & 0xff] ^ table1[y0 >> 8 & 0xff] ^ table2[y1 >> 16 & 0xff] ^ table3[y2 >>> 24] ^ roundKeys[next + 3];
					}
					// Ninth full round, with roundKeys[36..39].
					int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24] ^ roundKeys[round];
					int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
					int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
					int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
					int last = round + 4;
					// Final round with S-box lookups only and roundKeys[40..43]. The output
					// replaces the state, so the next block encrypts the previous output.
					state0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[last + 0];
					state1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[last + 1];
					state2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[last + 2];
					state3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[last + 3];
				}
				try {
					// Each state word gives two chars, its high 16 bits for the even position and
					// its low 16 bits for the odd one; index 5, for example, uses the low half of
					// state2.
					switch(index % 8) {
						case 0:
							chars[index] = (char)(state0 >> 16 ^ chars[index]);
							break;
						case 1:
							chars[index] = (char)(state0 ^ chars[index]);
							break;
						case 2:
							chars[index] = (char)(state1 >> 16 ^ chars[index]);
							break;
						case 3:
							chars[index] = (char)(state1 ^ chars[index]);
							break;
						case 4:
							chars[index] = (char)(state2 >> 16 ^ chars[index]);
							break;
						case 5:
							chars[index] = (char)(state2 ^ chars[index]);
							break;
						case 6:
							chars[index] = (char)(state3 >> 16 ^ chars[index]);
							break;
						case 7:
							chars[index] = (char)(state3 ^ chars[index]);
							break;
						default:
							break;
					}
				} catch(Exception e) { }
				++index;
			}
		} catch(Exception e) { }
		// Drops the trailing salt char; an array of 11 chars yields a 10-char string.
		String str = new String(chars, 0, chars.length - 1);
		stringCache.put(cacheKey, str);
		return str;
	}

	/**
	 * Links call-site slot 0 on first use and then invokes its target with string; initTables
	 * casts the result to char[]. Here the arguments are passed as one prebuilt Object[], which
	 * varargs accepts as the argument list itself.
	 */
	private static Object toChars(Object string) {
		CallSiteLinkage site = CallSiteLinkage.cells.get(0);
		if(site == null) {
			try {
				site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapMethod(), new Object[]{MethodHandles.lookup(), "dxkvqErulwogs", objectMethodType(), Integer.valueOf(182), "java.lang.String", "toCharArray", ""}), null);
			} catch(LinkageError error) {
				site = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			return ((CallSite)site.get()).getTarget().invokeExact(string);
		} catch(Throwable thrown) {
			// pass rethrows the original throwable unchanged, checked or not.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Looks up a static method of this class with bootstrapType's signature and keeps it in slot
	 * 1; a ReflectiveOperationException is turned into a LinkageError by failure, and that error
	 * is kept and thrown again by get.
	 */
	private static MethodHandle bootstrapMethod() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1,
						MethodHandles.lookup().findStatic(it.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException cause) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
			} catch (LinkageError linkageError) {
				linked = CallSiteLinkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Integer.TYPE, String.class, String.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType objectMethodType() {
		Class<?>[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same linking and invocation as toChars, using slot 2 and spread varargs.
	 */
	private static Object toIndexChars(Object string) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.objectMethodType(), 182, "java.lang.String", "toCharArray", ""), null);
			} catch (LinkageError linkageError) {
				linked = CallSiteLinkage.keep(2, null, linkageError);
			}
		}
		try {
			return ((CallSite)linked.get()).getTarget().invokeExact(string);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 3 is linked with opcode 184 and type (byte[], int)int, which invokeExact must match
	 * exactly.
	 */
	private static int invokeSubWord(byte[] sbox, int word) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.bytesIntType(), 184, "com.zaldator.it", "", ""), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(3, null, linkageError);
			}
		}
		try {
			return (int)((CallSite)linkage.get()).getTarget().invokeExact(sbox, word);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType bytesIntType() {
		Class<?>[] parameters = new Class[]{byte[].class, Integer.TYPE};
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	/**
	 * Slot 4 is linked with opcode 184 and type (int, int)int.
	 */
	private static int invokeRotateRight(int value, int distance) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.intIntType(), 184, "com.zaldator.it", "", ""), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(4, null, linkageError);
			}
		}
		try {
			return (int)((CallSite)linkage.get()).getTarget().invokeExact(value, distance);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType intIntType() {
		Class<?>[] parameters = new Class[]{Integer.TYPE, Integer.TYPE};
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	/**
	 * Slot 5 has the same shape as slot 3 but is linked on its own.
	 */
	private static int invokeSubWordForWideKey(byte[] sbox, int word) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.bytesIntType(), 184, "com.zaldator.it", "", ""), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(5, null, linkageError);
			}
		}
		try {
			return (int)((CallSite)linkage.get()).getTarget().invokeExact(sbox, word);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 6 is linked with opcode 184 against System.currentTimeMillis with type ()long.
	 */
	private static long invokeCurrentTimeMillis() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.noArgLongType(), 184, "java.lang.System", "currentTimeMillis", ""), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(6, null, linkageError);
			}
		}
		try {
			return (long)((CallSite)linkage.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType noArgLongType() {
		Class<?>[] parameters = new Class[]{};
		return MethodType.methodType(Long.TYPE, parameters);
	}

	/**
	 * Slot 7 is linked with opcode 184 and type (Object[])void.
	 */
	private static void invokeFindCallerDepth(Object[] objectArray) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(it.bootstrapMethod(), MethodHandles.lookup(), "", it.objectArrayVoidType(), 184, "com.zaldator.it", "", "([Ljava/lang/Object;)V"), null);
			} catch (LinkageError linkageError) {
				linkage = CallSiteLinkage.keep(7, null, linkageError);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact(objectArray);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType objectArrayVoidType() {
		Class<?>[] parameters = new Class[]{Object[].class};
		return MethodType.methodType(Void.TYPE, parameters);
	}


	private static final class CallSiteLinkage {
		/**
		 * One slot per linked helper, indexed 0 to 7.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first stored outcome win, and reading the slot back makes every
		 * racing thread use that same outcome, even if its own attempt differed.
		 */
		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		/**
		 * A stored LinkageError is thrown again on each call, so a failed link fails every later
		 * use in the same way.
		 */
		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] must be the requested MethodType; the linked target's type has to equal it,
		 * otherwise a WrongMethodTypeException is thrown and then wrapped. Errors pass through
		 * unwrapped, and any other throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... arguments) {
			try {
				Object object = handle.invokeWithArguments(arguments);
				if(!(object instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite)object).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return object;
				}
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle handle, Object... arguments) {
			try {
				// Requires a handle with at least two parameters whose first is a Lookup; the
				// result then goes through identity on the Class in arguments[2], which converts
				// or checks it to that type.
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class)arguments[2]).invoke(handle.invokeWithArguments(arguments));
				}
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// Maps a reflective failure to a LinkageError: an existing LinkageError cause is
			// returned as is, otherwise the exception type picks IllegalAccessError,
			// NoSuchMethodError, NoSuchFieldError or, by default, IncompatibleClassChangeError.
			if(cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
				if(cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}

				if(cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}

				if(cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}

				// The new error's cause is the inner cause when there is one, else the reflective
				// exception itself.
				error.initCause(cause.getCause() == null?cause:cause.getCause());
				return error;
			}
		}

		/**
		 * The unchecked cast to T lets any throwable, checked ones included, leave without
		 * wrapping; the RuntimeException return type only lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			 throw (T) throwable;
		}

	}

}
