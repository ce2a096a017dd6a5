/*
 * Resolves classes, methods, constructors and fields at run time from a single int id, then
 * invokes, constructs, reads or writes them by reflection. Each entry point turns the id into a
 * shift and a slot with the same arithmetic. The slot picks a class offset and a stored signature,
 * and the shift is added to the offset and mixed into every candidate hash. Resolved classes go
 * into classCache, and matched members go into memberCache, so later calls with the same slot skip
 * the search. Failures, including those thrown by the target itself, reach the caller unwrapped
 * through sneakyThrow.
 */
package com.zaldator.callsite;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectBridge {

  /**
   * One cache shared by methods, constructors and fields, indexed by slot, so a slot must be below
   * 112 and each slot should only ever hold one kind of member, because readers cast the entry to
   * the kind they expect.
   */
  private static final Object[] memberCache = new Object[112];
  /**
   * Holds resolved classes by class index 0..39, which matches the modulus used in resolveClass
   * and the cases in loadClassByIndex.
   */
  private static final Class[] classCache = new Class[40];
  /**
   * Expected member hash per slot, filled in the static block from pairs of chars.
   */
  private static final int[] signatures;
  /**
   * Per-slot base class index, masked back to an unsigned value in resolveClass before use.
   */
  private static final short[] classOffsets;
  /**
   * These two keys are parsed from decrypted text in the static block and undo part of the id
   * scrambling applied in every lookup.
   */
  private static final int keyXor;
  private static final int keyOffset;

  /**
   * Returns the class for a slot, loading it on first use; there is no locking, so two threads may
   * both load it and the later write wins with the same Class.
   */
  private static Class resolveClass(int memberIndex, int shift) {
    // The mask makes the short non-negative, so the sum is never negative and the result stays in
    // 0..39; for example, offset 38 with shift 3 gives 41 % 40 = 1.
    int classIndex = ((classOffsets[memberIndex] & 65535) + shift) % 40;
    Class cached = classCache[classIndex];
    if (cached != null) {
      return cached;
    } else {
      cached = loadClassByIndex(classIndex);
      classCache[classIndex] = cached;
      return cached;
    }
  }

  /**
   * Each case produces a class name through StringCipher$TextCipher.decrypt with its own arguments
   * and hands it to Class.forName.
   */
  private static Class loadClassByIndex(int classIndex) {
    try {
      char[] chars;
      String className;
      switch(classIndex) {
        case 0:
          chars = "".toCharArray();
          chars[5] ^= 0x6916;
          className = StringCipher$TextCipher.decrypt(chars, (short) 30853, (byte) 0, 3);
          break;
        case 1:
          chars = "".toCharArray();
          chars[2] ^= 0x6415;
          className = StringCipher$TextCipher.decrypt(chars, (short) 17753, (byte) 4, 5);
          break;
        case 2:
          chars = "".toCharArray();
          chars[3] ^= 0x6ab7;
          className = StringCipher$TextCipher.decrypt(chars, (short) 20762, (byte) 0, 0);
          break;
        case 3:
          chars = "".toCharArray();
          chars[29] ^= 0x1fe3;
          className = StringCipher$TextCipher.decrypt(chars, (short) 25792, (byte) 4, 0);
          break;
        case 4:
          chars = "".toCharArray();
          chars[0] ^= 0x2d28;
          className = StringCipher$TextCipher.decrypt(chars, (short) 27161, (byte) 1, 3);
          break;
        case 5:
          chars = "".toCharArray();
          chars[10] ^= 0x5e6a;
          className = StringCipher$TextCipher.decrypt(chars, (short) 29353, (byte) 3, 0);
          break;
        case 6:
          chars = "".toCharArray();
          chars[21] ^= 0x3129;
          className = StringCipher$TextCipher.decrypt(chars, (short) 4775, (byte) 1, 2);
          break;
        case 7:
          chars = "".toCharArray();
          chars[18] ^= 0x441c;
          className = StringCipher$TextCipher.decrypt(chars, (short) 25761, (byte) 1, 3);
          break;
        case 8:
          chars = "".toCharArray();
          chars[10] ^= 0x657d;
          className = StringCipher$TextCipher.decrypt(chars, (short) 1687, (byte) 3, 5);
          break;
        case 9:
          chars = "".toCharArray();
          chars[1] ^= 0x7268;
          className = StringCipher$TextCipher.decrypt(chars, (short) 10082, (byte) 3, 0);
          break;
        case 10:
          chars = "".toCharArray();
          chars[9] ^= 0x64f5;
          className = StringCipher$TextCipher.decrypt(chars, (short) 28169, (byte) 2, 5);
          break;
        case 11:
          chars = "".toCharArray();
          chars[6] ^= 0x7be7;
          className = StringCipher$TextCipher.decrypt(chars, (short) 23510, (byte) 0, 3);
          break;
        case 12:
          chars = "".toCharArray();
          chars[22] ^= 0x608e;
          className = StringCipher$TextCipher.decrypt(chars, (short) 344, (byte) 4, 0);
          break;
        case 13:
          chars = "".toCharArray();
          chars[17] ^= 0x5b88;
          className = StringCipher$TextCipher.decrypt(chars, (short) 334, (byte) 4, 4);
          break;
        case 14:
          chars = "".toCharArray();
          chars[9] ^= 0x70f8;
          className = StringCipher$TextCipher.decrypt(chars, (short) 3223, (byte) 5, 4);
          break;
        case 15:
          chars = "".toCharArray();
          chars[24] ^= 0x6a21;
          className = StringCipher$TextCipher.decrypt(chars, (short) 3681, (byte) 4, 1);
          break;
        case 16:
          chars = "".toCharArray();
          chars[14] ^= 0x24a2;
          className = StringCipher$TextCipher.decrypt(chars, (short) 16045, (byte) 0, 4);
          break;
        case 17:
          chars = "".toCharArray();
          chars[1] ^= 0x2bb4;
          className = StringCipher$TextCipher.decrypt(chars, (short) 30850, (byte) 2, 0);
          break;
        case 18:
          chars = "".toCharArray();
          chars[7] ^= 0x5a51;
          className = StringCipher$TextCipher.decrypt(chars, (short) 17351, (byte) 1, 1);
          break;
        case 19:
          chars = "".toCharArray();
          chars[15] ^= 0x1a76;
          className = StringCipher$TextCipher.decrypt(chars, (short) 20676, (byte) 3, 0);
          break;
        case 20:
          chars = "".toCharArray();
          chars[6] ^= 0x392;
          className = StringCipher$TextCipher.decrypt(chars, (short) 28908, (byte) 1, 3);
          break;
        case 21:
          chars = "".toCharArray();
          chars[7] ^= 0x4ec1;
          className = StringCipher$TextCipher.decrypt(chars, (short) 3240, (byte) 3, 5);
          break;
        case 22:
          chars = "".toCharArray();
          chars[10] ^= 0x1e6d;
          className = StringCipher$TextCipher.decrypt(chars, (short) 1561, (byte) 0, 2);
          break;
        case 23:
          chars = "".toCharArray();
          chars[18] ^= 0x5756;
          className = StringCipher$TextCipher.decrypt(chars, (short) 30225, (byte) 3, 5);
          break;
        case 24:
          chars = "".toCharArray();
          chars[10] ^= 0x25d5;
          className = StringCipher$TextCipher.decrypt(chars, (short) 31573, (byte) 2, 5);
          break;
        case 25:
          chars = "".toCharArray();
          chars[23] ^= 0x60a4;
          className = StringCipher$TextCipher.decrypt(chars, (short) 3028, (byte) 3, 0);
          break;
        case 26:
          chars = "".toCharArray();
          chars[20] ^= 0x39a;
          className = StringCipher$TextCipher.decrypt(chars, (short) 6460, (byte) 0, 4);
          break;
        case 27:
          chars = "".toCharArray();
          chars[9] ^= 0x1bc7;
          className = StringCipher$TextCipher.decrypt(chars, (short) 11300, (byte) 2, 5);
          break;
        case 28:
          chars = "".toCharArray();
          chars[4] ^= 0x3689;
          className = StringCipher$TextCipher.decrypt(chars, (short) 4808, (byte) 1, 0);
          break;
        case 29:
          chars = "".toCharArray();
          chars[2] ^= 0x5288;
          className = StringCipher$TextCipher.decrypt(chars, (short) 6118, (byte) 3, 4);
          break;
        case 30:
          chars = "".toCharArray();
          chars[20] ^= 0xcc2;
          className = StringCipher$TextCipher.decrypt(chars, (short) 8844, (byte) 0, 3);
          break;
        case 31:
          chars = "".toCharArray();
          chars[1] ^= 0x36f7;
          className = StringCipher$TextCipher.decrypt(chars, (short) 26728, (byte) 4, 5);
          break;
        case 32:
          chars = "".toCharArray();
          chars[16] ^= 0x5931;
          className = StringCipher$TextCipher.decrypt(chars, (short) 30263, (byte) 5, 5);
          break;
        case 33:
          chars = "".toCharArray();
          chars[13] ^= 0x6bc8;
          className = StringCipher$TextCipher.decrypt(chars, (short) 10394, (byte) 0, 1);
          break;
        case 34:
          chars = "".toCharArray();
          chars[14] ^= 0x7385;
          className = StringCipher$TextCipher.decrypt(chars, (short) 21816, (byte) 2, 1);
          break;
        case 35:
          chars = "".toCharArray();
          chars[9] ^= 0x7690;
          className = StringCipher$TextCipher.decrypt(chars, (short) 28146, (byte) 5, 4);
          break;
        case 36:
          chars = "".toCharArray();
          chars[14] ^= 0x3d0a;
          className = StringCipher$TextCipher.decrypt(chars, (short) 16412, (byte) 3, 3);
          break;
        case 37:
          chars = "".toCharArray();
          chars[5] ^= 0x6dad;
          className = StringCipher$TextCipher.decrypt(chars, (short) 29519, (byte) 1, 4);
          break;
        case 38:
          chars = "".toCharArray();
          chars[12] ^= 0x4b28;
          className = StringCipher$TextCipher.decrypt(chars, (short) 30022, (byte) 2, 0);
          break;
        case 39:
          chars = "".toCharArray();
          chars[8] ^= 0x3d94;
          className = StringCipher$TextCipher.decrypt(chars, (short) 6134, (byte) 2, 0);
          break;
        default:
          // Unreachable from resolveClass, whose index is always in 0..39, but any other caller
          // gets the index back in the error.
          throw new NoClassDefFoundError(Integer.toString(classIndex));
      }

      // Uses the caller's class loader; a missing class raises ClassNotFoundException, which the
      // catch below rethrows unchanged.
      return Class.forName(className);
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Returns the method for id, or null if no candidate's hash equals the stored signature; a hit
   * is made accessible and cached under its slot.
   */
  static Method findMethod(int id) {
    // Decode the id into a class shift (high half) and a member slot (low half).
    int key = id - 2099674277;
    key ^= keyXor;
    key += 523497439;
    key ^= 0xbb6ff688;
    key -= keyOffset;

    // For example, a decoded key of 0x00030005 gives shift 3 and slot 5.
    int shift = key >>> 16;
    int slot = key & 0xFFFF;
    // The cache is checked before the class is resolved, so a cached method costs one array read.
    Method cached = (Method)memberCache[slot];
    if (cached != null) {
      return cached;
    } else {
      Class owner = resolveClass(slot, shift);
      Class startClass = owner;
      // Throws ArrayIndexOutOfBoundsException for a slot of 112 or more, since the arrays have 112
      // entries.
      int expected = signatures[slot];

      // Members are matched by a hash of the shift, name, parameter types and return type.
      while(owner != null) {
        // Interfaces are searched with getMethods, which lists public members including inherited
        // ones, while classes use getDeclaredMethods one level at a time as the loop climbs
        // getSuperclass.
        if (owner.isInterface()) {
          Method[] methods = owner.getMethods();

          for(int m = 0; m < methods.length; ++m) {
            Method candidate = methods[m];
            Class[] parameterTypes = candidate.getParameterTypes();
            // The shift is hashed in both first and last, so the same member yields a different
            // hash under a different shift; with shift 2 the name contributes 31 * (62 + name
            // hash) + 40.
            int hash = 31 * (shift * 31 + candidate.getName().hashCode()) + 40;

            for(int p = 0; p < parameterTypes.length; ++p) {
              if (p != 0) {
                hash = 31 * hash + 44;
              }

              hash = 31 * hash + parameterTypes[p].getName().hashCode();
            }

            // The return type name is folded in after the parameters, so overloads that differ
            // only in return type still hash apart.
            hash = 31 * (31 * (31 * hash + 41) + candidate.getReturnType().getName().hashCode()) + shift;
            if (expected == hash) {
              // Needed so private or otherwise inaccessible members can be invoked later without
              // an IllegalAccessException.
              candidate.setAccessible(true);
              memberCache[slot] = candidate;
              return candidate;
            }
          }
        } else {
          Method[] methods = owner.getDeclaredMethods();

          for(int m = 0; m < methods.length; ++m) {
            Method candidate = methods[m];
            Class[] parameterTypes = candidate.getParameterTypes();
            int hash = 31 * (shift * 31 + candidate.getName().hashCode()) + 40;

            for(int p = 0; p < parameterTypes.length; ++p) {
              if (p != 0) {
                hash = 31 * hash + 44;
              }

              hash = 31 * hash + parameterTypes[p].getName().hashCode();
            }

            hash = 31 * (31 * (31 * hash + 41) + candidate.getReturnType().getName().hashCode()) + shift;
            if (expected == hash) {
              candidate.setAccessible(true);
              memberCache[slot] = candidate;
              return candidate;
            }
          }
        }

        // An interface's getSuperclass is null, so for an interface this loop ends after one pass.
        owner = owner.getSuperclass();
      }

      // Second pass: only reached when no class in the chain matched, it tries each directly
      // implemented interface at every level, starting from the resolved class.
      for(Class searchClass = startClass; searchClass != null; searchClass = searchClass.getSuperclass()) {
        Class[] interfaces = searchClass.getInterfaces();
        int interfaceCount = interfaces.length;

        for(int i = 0; i < interfaceCount; ++i) {
          Method[] methods = interfaces[i].getMethods();

          for(int m = 0; m < methods.length; ++m) {
            Method candidate = methods[m];
            Class[] parameterTypes = candidate.getParameterTypes();
            int hash = 31 * (shift * 31 + candidate.getName().hashCode()) + 40;

            for(int p = 0; p < parameterTypes.length; ++p) {
              if (p != 0) {
                hash = 31 * hash + 44;
              }

              hash = 31 * hash + parameterTypes[p].getName().hashCode();
            }

            hash = 31 * (31 * (31 * hash + 41) + candidate.getReturnType().getName().hashCode()) + shift;
            if (expected == hash) {
              candidate.setAccessible(true);
              memberCache[slot] = candidate;
              return candidate;
            }
          }
        }
      }

      // A miss is not cached, so every later call with this id repeats the full search.
      return null;
    }
  }

  /**
   * The method must be static; a null target with an instance method makes invoke throw
   * NullPointerException, which is rethrown as is.
   */
  static Object invokeStatic(int id, Object[] args) {
    try {
      Method method = findMethod(id);
      if (method == null) {
        throw new NoSuchMethodError(Integer.toString(id));
      } else {
        return method.invoke(null, args);
      }
    } catch (InvocationTargetException ex) {
      throw sneakyThrow(ex.getTargetException());
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Same lookup as invokeStatic, but invoked on target, so the method must be applicable to
   * target's class.
   */
  static Object invokeInstance(Object target, int id, Object[] args) {
    try {
      Method method = findMethod(id);
      if (method == null) {
        throw new NoSuchMethodError(Integer.toString(id));
      } else {
        return method.invoke(target, args);
      }
    } catch (InvocationTargetException ex) {
      throw sneakyThrow(ex.getTargetException());
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Builds an object from the constructor whose parameter-type hash matches the slot's signature.
   */
  static Object newInstance(int id, Object[] args) {
    try {
      int key = id - 2099674277;
      key ^= keyXor;
      key += 523497439;
      key ^= 0xbb6ff688;
      key -= keyOffset;

      int shift = key >>> 16;
      int slot = key & 0xFFFF;
      // Unlike findMethod, the class is resolved before the cache check, so the class load happens
      // even on a cache hit.
      Class owner = resolveClass(slot, shift);
      // A cached entry here must be a Constructor; if the slot holds another member kind, the cast
      // throws ClassCastException.
      Constructor constructor = (Constructor)memberCache[slot];
      if (constructor == null) {
        int expected = signatures[slot];
        Constructor[] constructors = owner.getDeclaredConstructors();
        int constructorCount = constructors.length;

        for(int c = 0; c < constructorCount; ++c) {
          Constructor candidate = constructors[c];
          Class[] parameterTypes = candidate.getParameterTypes();
          // Constructor hashes skip the name and return type: seed 40 + 31 * shift, then the
          // parameter names, then 41 and the shift.
          int hash = 40 + 31 * shift;

          for(int p = 0; p < parameterTypes.length; ++p) {
            if (p != 0) {
              hash = 44 + 31 * hash;
            }

            String parameterName = parameterTypes[p].getName();
            hash = parameterName.hashCode() + 31 * hash;
          }

          // With no parameters, the result is shift + 31 * (41 + 31 * (40 + 31 * shift)).
          hash = 41 + 31 * hash;
          hash = shift + 31 * hash;
          if (expected == hash) {
            constructor = candidate;
            candidate.setAccessible(true);
            memberCache[slot] = candidate;
            break;
          }
        }
      }

      // The error reports the slot, not the original id as the other lookups do.
      if (constructor == null) {
        throw new NoSuchMethodError(Integer.toString(slot));
      } else {
        return constructor.newInstance(args);
      }
    } catch (InvocationTargetException ex) {
      throw sneakyThrow(ex.getTargetException());
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Returns the field for id, or null; like findMethod it walks declared members up the superclass
   * chain and then the interfaces.
   */
  private static Field findField(int id) throws Throwable {
    int key = id - 2099674277;
    key ^= keyXor;
    key += 523497439;
    key ^= 0xbb6ff688;
    key -= keyOffset;

    int shift = key >>> 16;
    int slot = key & 0xFFFF;
    // Resolved before the cache check, as in newInstance.
    Class owner = resolveClass(slot, shift);
    Class startClass = owner;
    Field cached = (Field)memberCache[slot];
    if (cached != null) {
      return cached;
    } else {
      int expected = signatures[slot];

      while(owner != null) {
        // getDeclaredFields covers private fields at each level, and walking getSuperclass reaches
        // inherited ones.
        Field[] fields = owner.getDeclaredFields();
        int fieldCount = fields.length;

        for(int f = 0; f < fieldCount; ++f) {
          Field candidate = fields[f];
          // Field hashes mix shift, name, separator 58 and type name, then add the shift again;
          // there are no parameter terms.
          int hash = 31 * (31 * shift + candidate.getName().hashCode()) + 58;
          String typeName = candidate.getType().getName();
          hash = 31 * (31 * hash + typeName.hashCode());
          hash += shift;
          if (expected == hash) {
            candidate.setAccessible(true);
            memberCache[slot] = candidate;
            return candidate;
          }
        }

        owner = owner.getSuperclass();
      }

      for(Class searchClass = startClass; searchClass != null; searchClass = searchClass.getSuperclass()) {
        Class[] interfaces = searchClass.getInterfaces();
        int interfaceCount = interfaces.length;

        for(int i = 0; i < interfaceCount; ++i) {
          // Interface fields are public static constants, so getFields finds them including those
          // from super-interfaces.
          Field[] fields = interfaces[i].getFields();
          int fieldCount = fields.length;

          for(int f = 0; f < fieldCount; ++f) {
            Field candidate = fields[f];
            int hash = 31 * (31 * shift + candidate.getName().hashCode()) + 58;
            String typeName = candidate.getType().getName();
            hash = 31 * (31 * hash + typeName.hashCode());
            hash += shift;
            if (expected == hash) {
              candidate.setAccessible(true);
              memberCache[slot] = candidate;
              return candidate;
            }
          }
        }
      }

      // Misses are not cached here either.
      return null;
    }
  }

  /**
   * Reads the field from target, which should be null for static fields; primitives come back
   * boxed.
   */
  static Object getFieldValue(Object target, int id) {
    try {
      Field field = findField(id);
      if (field == null) {
        throw new NoSuchFieldError(Integer.toString(id));
      } else {
        return field.get(target);
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Declares Throwable, so failures escape directly; setStaticField is the variant that rethrows
   * through sneakyThrow.
   */
  static void setFieldValue(Object target, int id, Object value) throws Throwable {
    Field field = findField(id);
    if (field == null) {
      throw new NoSuchFieldError(Integer.toString(id));
    } else {
      field.set(target, value);
    }
  }

  /**
   * A null target works only for static fields; Field.get on an instance field with null throws
   * NullPointerException.
   */
  static Object getStaticField(int id) {
    return getFieldValue(null, id);
  }

  static void setStaticField(int id, Object value) {
    try {
      setFieldValue(null, id, value);
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * The unchecked cast to T is erased, so any Throwable, including checked ones, leaves the method
   * undeclared; the RuntimeException return type only lets callers write throw and satisfy flow
   * analysis, and the method never actually returns.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    char[] xorChars = "".toCharArray();
    xorChars[1] ^= 0x1fcf;
    // keyXor and keyOffset must be set before any lookup, which static initialization guarantees
    // on first access to the class.
    keyXor = Integer.parseInt(StringCipher$TextCipher.decrypt(xorChars, (short) 3163, (byte) 0, 3));
    char[] offsetChars = "".toCharArray();
    offsetChars[3] ^= 0x14d2;
    keyOffset = Integer.parseInt(StringCipher$TextCipher.decrypt(offsetChars, (short) 16734, (byte) 2, 0));

    char[] signatureSource = "".toCharArray();
    signatureSource[37] ^= 2334;
    // The decrypted text must hold at least 224 chars, two per signature.
    char[] signatureChars = StringCipher$TextCipher.decrypt(signatureSource, (short) 10191, (byte) 3, 5).toCharArray();
    signatures = new int[112];

    for(int i = 0; i < 112; ++i) {
      // Char 2i supplies the low 16 bits and char 2i+1 the high 16 bits; for example, chars 0x1234
      // and 0xABCD give 0xABCD1234.
      signatures[i] = signatureChars[i * 2] | signatureChars[i * 2 + 1] << 16;
    }

    char[] offsetSource = "".toCharArray();
    offsetSource[66] ^= 12938;
    // One char per slot, so at least 112 chars are needed.
    char[] offsetValues = StringCipher$TextCipher.decrypt(offsetSource, (short) 3372, (byte) 1, 5).toCharArray();
    classOffsets = new short[112];

    for(int i = 0; i < 112; ++i) {
      // The narrowing cast can make large values negative, which the & 65535 mask in resolveClass
      // reverses.
      classOffsets[i] = (short)offsetValues[i];
    }
  }
}
