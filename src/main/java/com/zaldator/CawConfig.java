/*
 * Serves configuration values from two static Properties tables: resets, which wins for any key it
 * holds, and configs, which answers every other key. On first use of the class, the static
 * initializer hands resets and a reader over one file to a loading helper. It then picks a second
 * file, whose name a value in resets can replace, and hands configs and a reader over that file to
 * another helper. getJbossPath computes and caches a home path once, and every file path is built
 * by appending a relative part to it. Almost every operation goes through a private helper that
 * links a ConstantCallSite once via bootstrap and keeps the outcome in its own slot of
 * CallSiteLinkage.cache.
 */
package com.zaldator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Only static members. The first access runs the static initializer, which calls getJbossPath.
 * That is safe because jboss_home is declared earlier in the text, so its null initializer has
 * already run.
 */
public class CawConfig {

    /**
     * Cached home path; null means not yet computed. It is written only inside the synchronized
     * getJbossPath, and after set-up it holds the value returned by finishHome.
     */
    private static String jboss_home = null;

    /**
     * Returns the cached home text with relativePath appended. The lock on CawConfig.class lets
     * only one thread run the lazy set-up, so two first callers cannot both build jboss_home;
     * later calls go straight to the append.
     */
    public static synchronized String getJbossPath(String relativePath) {
        if (jboss_home == null) {
            // encoded text, decoded at runtime
            char[] homeChars = "".toCharArray();
            homeChars[8] ^= 0x3d1a;
            // The first home value comes from resolveHome over the text returned by
            // CharCipher.decode. It is stored at once and then read back through normalizeHome
            // before being replaced.
            jboss_home = resolveHome(CharCipher.decode(homeChars, (short) 26311, (byte) 2, (short) 1));
            // A new builder starts from the normalized home and gets a second piece through
            // appendHomeSuffix. finishHome turns the builder into the value kept for all later
            // calls.
            StringBuilder builder = new StringBuilder(normalizeHome(jboss_home));
            char[] suffixChars = "".toCharArray();
            suffixChars[0] ^= 0x360f;
            jboss_home = finishHome(appendHomeSuffix(builder,
                    CharCipher.decode(suffixChars, (short) 15791, (byte) 0, (short) 5)));
        }
        // A fresh builder per call leaves jboss_home unchanged, so calls with different
        // relativePath values never pile up on each other.
        return jbossPathText(appendRelativePath(new StringBuilder(homeText(jboss_home)), relativePath));
    }

    /**
     * Values from the main configuration file. getConfig reads them only when resets has no entry
     * for the key.
     */
    private static final Properties configs;
    /**
     * Override table, first filled from the reset file and later changed by resetConfig. Its
     * entries take priority over configs in getConfig.
     */
    private static final Properties resets;

    static {
        // Both tables are created first, so a failed read below leaves them empty rather than
        // null.
        configs = new Properties();
        resets = new Properties();
        char[] firstPathChars = "".toCharArray();
        firstPathChars[0] ^= 0x3bad;
        // The result is discarded: the call only runs the lazy home set-up, so jboss_home is
        // cached before the paths below are built.
        getJbossPath(CharCipher.decode(firstPathChars, (short) 29370, (byte) 1, (short) 1));
        // Any exception while reading the reset file, a missing file included, is swallowed.
        // resets is then left empty or partly filled, and initialization goes on to the main file.
        try {
            char[] resetPathChars = "".toCharArray();
            resetPathChars[13] ^= 0xd0f;
            File file = new File(getJbossPath(CharCipher.decode(resetPathChars, (short) 25410, (byte) 0, (short) 1)));
            // The stream is handed to the close helper in the finally block whether or not the
            // load throws. A failure inside that helper also lands in the empty catch.
            InputStream in = new FileInputStream(file);
            try {
                char[] charsetChars = "".toCharArray();
                charsetChars[0] ^= 0x4eac;
                loadProperties(resets, new InputStreamReader(in,
                        charsetFor(CharCipher.decode(charsetChars, (short) 4388, (byte) 3, (short) 4))));
            } finally {
                closeStream(in);
            }
        } catch (Exception e) {
        }
        char[] configPathChars = "".toCharArray();
        configPathChars[20] ^= 0xc7c;
        // Default location of the main file, relative to the home path.
        String cawConfigPath = getJbossPath(CharCipher.decode(configPathChars, (short) 19981, (byte) 1, (short) 3));
        char[] nameKeyChars = "".toCharArray();
        nameKeyChars[2] ^= 0x6a59;
        // A value stored in resets under a fixed key can redirect the main file. If present and
        // not empty, the path becomes a fixed directory prefix plus that value, still resolved
        // under the home path.
        String newName = readResetProperty(resets, CharCipher.decode(nameKeyChars, (short) 26386, (byte) 0, (short) 0));
        // The null test comes first, so the slot-5 helper is never asked about a missing entry.
        if (newName != null && !isEmpty(newName)) {
            char[] configDirChars = "".toCharArray();
            configDirChars[6] ^= 0x4506;
            cawConfigPath = getJbossPath(toStringValue(
                    append(new StringBuilder(CharCipher.decode(configDirChars, (short) 6611, (byte) 2, (short) 3)),
                            newName)));
        }
        // The chosen path and then its absolute form are passed with System.out to printing
        // helpers before the read. The output therefore names the file even when loading fails.
        PrintStream out = System.out;
        char[] readMessageChars = "".toCharArray();
        readMessageChars[1] ^= 0x166a;
        printLine(out, pathMessage(appendPath(
                new StringBuilder(CharCipher.decode(readMessageChars, (short) 15215, (byte) 1, (short) 2)),
                cawConfigPath)));
        // File only wraps the path; nothing touches the disk until FileInputStream opens it below.
        File cawpp = new File(cawConfigPath);
        PrintStream absoluteOut = System.out;
        char[] absoluteMessageChars = "".toCharArray();
        absoluteMessageChars[5] ^= 0x6068;
        printAbsolutePath(absoluteOut, absolutePathMessage(appendAbsolutePath(
                new StringBuilder(CharCipher.decode(absoluteMessageChars, (short) 11895, (byte) 3, (short) 0)),
                absolutePath(cawpp))));
        // Unlike the reset file, a failure here goes to the slot-18 helper rather than being
        // ignored. The class still finishes initializing, with configs empty or partly filled.
        try {
            InputStream in = new FileInputStream(cawpp);
            try {
                char[] configCharsetChars = "".toCharArray();
                configCharsetChars[2] ^= 0xb5;
                loadConfigProperties(configs, new InputStreamReader(in,
                        charsetForConfig(CharCipher.decode(configCharsetChars, (short) 23098, (byte) 1, (short) 2))));
            } finally {
                // Runs even when the load throws; an exception from this helper also reaches the
                // catch below.
                closeConfigStream(in);
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Looks a key up in two stages. Example: after resetConfig("port", "9090"), getConfig("port")
     * returns "9090" even if the main file maps port to 8080.
     */
    public static String getConfig(String key) {
        // Null and empty keys return the empty string without touching either table.
        if (key == null || isKeyEmpty(key)) {
            return "";
        }
        // This check comes before the special key below, so an override stored under that key is
        // still returned.
        if (containsKey(resets, key)) {
            return getProperty(resets, key);
        }
        char[] hiddenKeyChars = "".toCharArray();
        hiddenKeyChars[0] ^= 0x307f;
        // A key equal to the value from it.decryptString gets the empty string here, whatever
        // configs holds for it.
        if (equalsText(key, it.decryptString(hiddenKeyChars, (short) 25983, (byte) 3, (byte) 2))) {
            return "";
        }
        // For a key in neither table, the result is whatever the slot-30 helper returns for an
        // absent name.
        return getConfigProperty(configs, key);
    }

    /**
     * Puts an override into resets; only later getConfig calls see it, and nothing in this method
     * writes it to a file.
     */
    public static void resetConfig(String key, String value) {
        // Null and empty keys are ignored silently.
        if (key == null || isResetKeyEmpty(key)) {
            return;
        }
        setProperty(resets, key, value);
    }

    /**
     * Link-time resolver for every helper's call site. l is the caller's lookup; n is the site
     * name, parsed as a base-32 number and passed to ReflectiveDispatch.findMethod; t is the type
     * the site must have. The found method is unreflected, adapted with asType and wrapped in a
     * ConstantCallSite, so its target never changes after linking. Example: a name of "10" parses
     * to 32.
     */
    private static Object bootstrap(Object l, Object n, Object t) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            return new ConstantCallSite(((MethodHandles.Lookup) l)
                    .unreflect(ReflectiveDispatch.findMethod(Integer.valueOf((String) n, 32)))
                    .asType((MethodType) t));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Lookup and access failures become BootstrapMethodError, a LinkageError, so the
            // helpers' LinkageError catch caches them like any other link failure.
            throw new BootstrapMethodError(e);
        }
    }

    // Each helper below links its call site lazily through bootstrap and caches the result in its own cell.
    private static void loadProperties(Object properties, Object reader) {
        // Slot 0, call-site type (Object, Object) void; the static initializer passes it resets
        // and a reader over the reset file.
        CallSiteLinkage linked = CallSiteLinkage.cache.get(0);
        // A null slot means no link attempt has been stored yet. Two threads may both link here;
        // store keeps the first outcome and both continue with it.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwo()), null);
            } catch (LinkageError failure) {
                // A link failure is cached too, so every later call throws the same error without
                // linking again.
                linked = CallSiteLinkage.store(0, null, failure);
            }
        }
        // invokeExact needs the site type to match these static argument and result types exactly;
        // link has already checked the target type against the requested one.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(properties, reader);
        } catch (Throwable thrown) {
            // rethrow passes the thrown object on unchanged, checked exceptions included, although
            // this method declares none.
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to a static resolver in this class of type (Object, Object, Object)
     * Object. Every other helper fetches it before linking its own site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(CawConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures are turned into LinkageErrors so they fit in the cache and
                // can be thrown by get.
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(1, null, failure);
            }
        }
        // If the lookup failed, get throws the cached error here. The calling helper's
        // LinkageError catch then stores it in that helper's own slot as well.
        return (MethodHandle) linked.get();
    }

    /**
     * Three Object parameters and an Object result. Used both to find the resolver and as the site
     * type of the three-argument helper in slot 32.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Site type for two-argument helpers with no result: slots 0, 8, 11 and 15.
     */
    private static MethodType typeVoidOfTwo() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2, (Object) Charset; its result is the charset the reset file's reader decodes with.
     */
    private static Charset charsetFor(Object encoding) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCharsetOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(2, null, failure);
            }
        }
        try {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(encoding);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by slots 2 and 16.
     */
    private static MethodType typeCharsetOfOne() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Charset.class, parameters);
    }

    /**
     * Slot 3; called from the finally block with the reset file's stream.
     */
    private static void closeStream(Object stream) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(3, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Site type (Object) void, shared by slots 3, 17 and 18.
     */
    private static MethodType typeVoidOfOne() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4, (Object, Object) String. The initializer treats its result, which may be null, as
     * the name that can redirect the main file.
     */
    private static String readResetProperty(Object properties, Object name) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(properties, name);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by slots 4, 28 and 30.
     */
    private static MethodType typeStringOfTwo() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 5, (Object) boolean; the initializer consults it only after the null check.
     */
    private static boolean isEmpty(Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(5, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by slots 5, 26 and 31.
     */
    private static MethodType typeBooleanOfOne() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 6, (Object) String; turns the redirected-path builder into the argument for
     * getJbossPath.
     */
    private static String toStringValue(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by the one-argument String helpers in slots 6, 9, 12, 14, 19, 20, 21, 23 and 25.
     */
    private static MethodType typeStringOfOne() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 7, (Object, Object) StringBuilder; receives the directory-prefix builder and the name
     * taken from resets.
     */
    private static StringBuilder append(Object builder, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringBuilderOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(7, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by slots 7, 10, 13, 22 and 24.
     */
    private static MethodType typeStringBuilderOfTwo() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 8; receives System.out and the finished message about the chosen path.
     */
    private static void printLine(Object stream, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(8, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 9; converts the message builder before it goes to slot 8.
     */
    private static String pathMessage(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 10; receives the message-prefix builder and the config path.
     */
    private static StringBuilder appendPath(Object builder, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringBuilderOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(10, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 11 has the same shape as slot 8 but its own cache cell, so the two links succeed or
     * fail independently.
     */
    private static void printAbsolutePath(Object stream, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(11, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 12; converts the second message builder before it goes to slot 11.
     */
    private static String absolutePathMessage(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 13; receives the second message prefix and the text from slot 14.
     */
    private static StringBuilder appendAbsolutePath(Object builder, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringBuilderOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(13, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 14; receives the File for the main configuration, and its result goes into the second
     * message.
     */
    private static String absolutePath(Object file) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 15; receives configs and the reader over the main file.
     */
    private static void loadConfigProperties(Object properties, Object reader) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(15, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(properties, reader);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 16; its result is the charset for the main file's reader.
     */
    private static Charset charsetForConfig(Object encoding) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCharsetOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(16, null, failure);
            }
        }
        try {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(encoding);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 17; called from the finally block with the main file's stream.
     */
    private static void closeConfigStream(Object stream) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(17, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 18; receives the exception caught while reading the main file.
     */
    private static void printStackTrace(Object error) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(18, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(error);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 19; first step of the home set-up in getJbossPath.
     */
    private static String resolveHome(Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 20; its result seeds the builder that becomes the cached home.
     */
    private static String normalizeHome(Object home) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(home);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 21; its result is the value stored in jboss_home for all later calls.
     */
    private static String finishHome(Object home) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(home);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 22; receives the home builder and the second piece from CharCipher.decode.
     */
    private static StringBuilder appendHomeSuffix(Object builder, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringBuilderOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(22, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 23; its result is what getJbossPath returns.
     */
    private static String jbossPathText(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 24; receives the caller's relativePath exactly as passed.
     */
    private static StringBuilder appendRelativePath(Object builder, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(24, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringBuilderOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(24, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 25; turns the cached jboss_home into the seed of each per-call builder.
     */
    private static String homeText(Object home) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(25, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(25, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(home);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 26; decides whether getConfig treats a non-null key as empty.
     */
    private static boolean isKeyEmpty(Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(26, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(26, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 27; its answer decides whether resets overrides configs for a key.
     */
    private static boolean containsKey(Object properties, Object key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(27, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(27, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(properties, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Shared by slots 27 and 29.
     */
    private static MethodType typeBooleanOfTwo() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 28; reads the override once containsKey has confirmed it exists.
     */
    private static String getProperty(Object properties, Object name) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(28, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(28, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(properties, name);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 29; compares the key with the special value in getConfig.
     */
    private static boolean equalsText(Object left, Object right) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(29, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(29, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 30; the final lookup in configs.
     */
    private static String getConfigProperty(Object properties, Object name) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(30, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwo()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(30, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(properties, name);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 31; the empty-key test for resetConfig, kept in a separate cell from slot 26.
     */
    private static boolean isResetKeyEmpty(Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(31, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfOne()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(31, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 32 links with bootstrapType itself, so unlike the others it returns Object; resetConfig
     * discards that result.
     */
    private static Object setProperty(Object properties, Object name, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(32, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", bootstrapType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.store(32, null, failure);
            }
        }
        try {
            // No cast is needed because the declared result is Object, which already matches the
            // site type for invokeExact.
            return ((CallSite) linked.get()).getTarget().invokeExact(properties, name, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Holds one immutable outcome of a link attempt, either a value (a call site or handle) or the
     * LinkageError that stopped it, along with static helpers for linking and error conversion.
     */
    private static final class CallSiteLinkage {
        /**
         * 33 cells, indices 0 through 32, one per helper above. Two helpers given the same slot
         * number would share a single target.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cache = new AtomicReferenceArray<>(33);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int slot, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, so the first stored outcome is
            // permanent. A later store for that slot is dropped and the earlier entry is returned.
            cache.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cache.get(slot);
        }

        /**
         * Returns the value or throws the cached error; the same error instance is thrown on every
         * call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the resolver with (lookup, name, type) and checks the result before it is cached.
         * Example: if a helper asks for (Object) boolean and gets a site whose target is (Object)
         * String, a WrongMethodTypeException is thrown and wrapped into BootstrapMethodError
         * below.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the helper; the helper's invokeExact
                // depends on this equality.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and any other type becomes
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with message m and no
         * cause yields a NoSuchMethodError with message m, whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws any Throwable without the compiler demanding a throws clause for checked ones,
         * because T is inferred as an unchecked type at each call site. It never returns; the
         * RuntimeException result type only lets callers write throw rethrow(...).
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
