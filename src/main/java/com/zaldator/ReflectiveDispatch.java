package com.zaldator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectiveDispatch {

    private static final int xorKey;
    private static final int addKey;

    private static final Object[] memberCache;
    private static final Class[] classCache;

    private static final int[] memberHashes;

    // Picks the target class slot for a member index and loads it on first use.
    private static Class resolveClass(final int idx, int salt) {
        int slot = (((classIndexKeys[idx] & 0xFFFF) + salt) % 9);
        Class cls = classCache[slot];
        return cls != null ? cls : (classCache[slot] = loadClassAt(slot));
    }

    private static Class loadClassAt(int slot) {
        try {
            switch (slot) {
                case 0: {
                    char[] chars = "".toCharArray();
                    chars[3] ^= 0x5a77;
                    return Class.forName(NameDecoder.decode(chars, (short) 29133, (short) 1, (short) 3));
                }
                case 1: {
                    char[] chars = "".toCharArray();
                    chars[16] ^= 0x309;
                    return Class.forName(NameDecoder.decode(chars, (short) 26449, (short) 0, (short) 5));
                }
                case 2: {
                    char[] chars = "".toCharArray();
                    chars[11] ^= 0x522e;
                    return Class.forName(NameDecoder.decode(chars, (short) 12241, (short) 2, (short) 4));
                }
                case 3: {
                    char[] chars = "".toCharArray();
                    chars[9] ^= 0x13b0;
                    return Class.forName(NameDecoder.decode(chars, (short) 12948, (short) 0, (short) 5));
                }
                case 4: {
                    char[] chars = "".toCharArray();
                    chars[15] ^= 0x3b06;
                    return Class.forName(NameDecoder.decode(chars, (short) 18954, (short) 2, (short) 1));
                }
                case 5: {
                    char[] chars = "".toCharArray();
                    chars[1] ^= 0xe8;
                    return Class.forName(NameDecoder.decode(chars, (short) 5748, (short) 2, (short) 3));
                }
                case 6: {
                    char[] chars = "".toCharArray();
                    chars[4] ^= 0x7dad;
                    return Class.forName(NameDecoder.decode(chars, (short) 3386, (short) 0, (short) 1));
                }
                case 7: {
                    char[] chars = "".toCharArray();
                    chars[18] ^= 0x3d9b;
                    return Class.forName(NameDecoder.decode(chars, (short) 17634, (short) 5, (short) 1));
                }
                case 8: {
                    char[] chars = "".toCharArray();
                    chars[0] ^= 0x30c;
                    return Class.forName(NameDecoder.decode(chars, (short) 3026, (short) 4, (short) 4));
                }
            }
            throw new NoClassDefFoundError(Integer.toString(slot));
        } catch (Throwable t) { throw rethrow(t); }
    }

    static Method findMethod(int methodRef) {
        // upper 16 bits: hash salt, lower 16 bits: member index
        int decoded = ((methodRef - 1533817497 ^ xorKey) + 958526516 ^ 0xbcac8c2d) - addKey;
        int salt = decoded >>> 16;
        final int index = 0xFFFF & decoded;
        Method cached = (Method) memberCache[index];
        if (cached != null) return cached;
        Class cls = resolveClass(index, salt);
        Class base = cls;
        final int expectedHash = memberHashes[index];
        int paramHash, i;
        while (cls != null) {
            Method[] methods = cls.isInterface() ? cls.getMethods() : cls.getDeclaredMethods();
            for (Method method : methods) {
                paramHash = 31 * (salt * 31 + method.getName().hashCode()) + 40;
                Class[] params = method.getParameterTypes();
                for (i = 0; i < params.length; i++) {
                    Class param = params[i];
                    if (i != 0) paramHash = 31 * paramHash + 44;
                    paramHash = 31 * paramHash + param.getName().hashCode();
                }
                if (expectedHash == 31 * (31 * (31 * paramHash + 41) + method.getReturnType().getName().hashCode()) + salt) {
                    method.setAccessible(true);
                    memberCache[index] = method;
                    return method;
                }
            }
            cls = cls.getSuperclass();
        }
        cls = base;
        while (cls != null) {
            Class[] ifaces = cls.getInterfaces();
            for (Class iface : ifaces) {
                Method[] methods = iface.getMethods();
                for (Method method : methods) {
                    paramHash = 31 * (salt * 31 + method.getName().hashCode()) + 40;
                    Class[] params = method.getParameterTypes();
                    for (i = 0; i < params.length; i++) {
                        Class param = params[i];
                        if (i != 0) paramHash = 31 * paramHash + 44;
                        paramHash = 31 * paramHash + param.getName().hashCode();
                    }
                    if (expectedHash == 31 * (31 * (31 * paramHash + 41) + method.getReturnType().getName().hashCode()) + salt) {
                        method.setAccessible(true);
                        memberCache[index] = method;
                        return method;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    static Object invokeStatic(int methodRef, Object[] args) {
        try {
            try {
                Method m = findMethod(methodRef);
                if (m == null) throw new NoSuchMethodError(Integer.toString(methodRef));
                return m.invoke(null, args);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
        } catch (Throwable t) { throw rethrow(t); }
    }

    static Object invokeVirtual(Object target, int methodRef, Object[] args) {
        try {
            try {
                Method m = findMethod(methodRef);
                if (m == null) throw new NoSuchMethodError(Integer.toString(methodRef));
                return m.invoke(target, args);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
        } catch (Throwable t) { throw rethrow(t); }
    }

    static Object newInstance(int ctorRef, Object[] args) {
        try {
            try {
                int decoded = ((ctorRef - 1533817497 ^ xorKey) + 958526516 ^ 0xbcac8c2d) - addKey;
                int salt = decoded >>> 16;
                int idx = 0xFFFF & decoded;
                Class cls = resolveClass(idx, salt);
                Constructor ctor = (Constructor) memberCache[idx];
                int paramHash, i;
                if (ctor == null) {
                    final int expectedHash = memberHashes[idx];
                    for (Constructor c : cls.getDeclaredConstructors()) {
                        paramHash = salt * 31 + 40;
                        Class[] params = c.getParameterTypes();
                        for (i = 0; i < params.length; i++) {
                            Class p = params[i];
                            if (i != 0) paramHash = 31 * paramHash + 44;
                            paramHash = 31 * paramHash + p.getName().hashCode();
                        }
                        if (expectedHash == 31 * (31 * paramHash + 41) + salt) {
                            c.setAccessible(true);
                            memberCache[idx] = c;
                            ctor = c;
                            break;
                        }
                    }
                }
                if (ctor == null) throw new NoSuchMethodError(Integer.toString(idx));
                return ctor.newInstance(args);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
        } catch (Throwable t) { throw rethrow(t); }
    }

    private static Field findField(int fieldRef) throws Throwable {
        int decoded = ((fieldRef - 1533817497 ^ xorKey) + 958526516 ^ 0xbcac8c2d) - addKey;
        int salt = decoded >>> 16;
        final int index = 0xFFFF & decoded;
        Class cls = resolveClass(index, salt);
        Class classSnapshot = cls;
        Field cached = (Field) memberCache[index];
        if (cached != null) return cached;
        final int expectedHash = memberHashes[index];
        while (cls != null) {
            for (Field field : cls.getDeclaredFields()) {
                if (expectedHash == 31 * (31 * (31 * (31 * salt + field.getName().hashCode()) + 58) + field.getType().getName().hashCode()) + salt) {
                    field.setAccessible(true);
                    memberCache[index] = field;
                    return field;
                }
            }
            cls = cls.getSuperclass();
        }
        int len;
        for (cls = classSnapshot; cls != null; cls = cls.getSuperclass()) {
            Class[] ifaces = cls.getInterfaces();
            len = ifaces.length;
            for (int i = 0; i < len; i++) {
                for (Field field : ifaces[i].getFields()) {
                    if (expectedHash == 31 * (31 * (31 * (31 * salt + field.getName().hashCode()) + 58) + field.getType().getName().hashCode()) + salt) {
                        field.setAccessible(true);
                        memberCache[index] = field;
                        return field;
                    }
                }
            }
        }
        return null;
    }

    static Object getField(Object target, int fieldRef) {
        try {
            Field field = findField(fieldRef);
            if (field == null) throw new NoSuchFieldError(Integer.toString(fieldRef));
            return field.get(target);
        } catch (Throwable t) { throw rethrow(t); }
    }

    static void setField(Object target, int fieldRef, Object value) throws Throwable {
        Field field = findField(fieldRef);
        if (field == null) throw new NoSuchFieldError(Integer.toString(fieldRef));
        field.set(target, value);
    }

    static Object getStaticField(int fieldRef) {
        return getField(null, fieldRef);
    }

    static void setStaticField(int fieldRef, Object value) {
        try {
            setField(null, fieldRef, value);
        } catch (Throwable t) { throw rethrow(t); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final short[] classIndexKeys;

    static {
        char[] xorKeyChars = "".toCharArray();
        xorKeyChars[2] ^= 0x6d4;
        xorKey = Integer.parseInt(CharCipher.decode(xorKeyChars, (short) 758, (byte) 0, (short) 3));
        char[] addKeyChars = "".toCharArray();
        addKeyChars[2] ^= 0x15bc;
        addKey = Integer.parseInt(CharCipher.decode(addKeyChars, (short) 16497, (byte) 4, (short) 0));
        memberCache = new Object[15];
        classCache = new Class[9];
        memberHashes = new int[15];
        char[] typeData = "".toCharArray();
        typeData[5] ^= 0x6ab1;
        char[] chars = CharCipher.decode(typeData, (short) 13492, (byte) 5, (short) 1).toCharArray();
        for (int i = 0; i < 15; i++) {
            memberHashes[i] = chars[i * 2] | chars[i * 2 + 1] << 16;
        }

        classIndexKeys = new short[15];
        char[] classData = "".toCharArray();
        classData[6] ^= 0x1408;
        char[] classChars = CharCipher.decode(classData, (short) 25745, (byte) 2, (short) 2).toCharArray();
        for (int i = 0; i < 15; i++) {
            classIndexKeys[i] = (short) classChars[i];
        }
    }
}
