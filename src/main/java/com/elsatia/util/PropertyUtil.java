package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * {@link Properties} helpers.
 * <p>
 * A list is stored as indexed entries under a prefix plus a size entry: {@code <prefix>.size=N},
 * then {@code <prefix>.<i>} for a list of values or {@code <prefix>.<i>.<subKey>} for a list of
 * property sets (i from 0).
 */
public final class PropertyUtil {

    private static final String SIZE_SUFFIX = ".size";

    private PropertyUtil() {
    }

    public static boolean getBooleanProperty(Properties props, String key, boolean def) {
        return NumberUtil.toBoolean(props.getProperty(key), def);
    }

    public static long getLongProperty(Properties props, String key, long def) {
        return NumberUtil.toLong(props.getProperty(key), def);
    }

    public static <E extends Enum<E>> E getEnumProperty(Class<E> enumClass, Properties props, String key, E def) {
        return NumberUtil.toEnum(enumClass, props.getProperty(key), def);
    }

    /** @return the key of the size entry of the list stored under prefix */
    public static String getListPropertySizeName(String prefix) {
        return prefix + SIZE_SUFFIX;
    }

    /** @return the values of the list stored under key, never null */
    public static List<String> getListProperty(Properties props, String key) {
        int size = NumberUtil.toInteger(props.getProperty(getListPropertySizeName(key)), 0);
        List<String> values = new ArrayList<String>(Math.max(size, 0));
        for (int i = 0; i < size; i++) {
            String value = props.getProperty(key + "." + i);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** Replaces the list stored under key with the values. */
    public static void setListProperty(Properties props, String key, Collection<String> values) {
        removeList(props, key);
        int i = 0;
        for (String value : values) {
            props.setProperty(key + "." + i++, value);
        }
        props.setProperty(getListPropertySizeName(key), String.valueOf(i));
    }

    /**
     * @return one Properties per list entry under prefix, holding the given sub-keys; never null
     */
    public static List<Properties> getListProperties(Properties props, String prefix, String[] keys) {
        return getListProperties(props, prefix, keys, new String[0]);
    }

    /**
     * As {@link #getListProperties(Properties, String, String[])}; each of listKeys is itself a
     * list, copied into the entry under its sub-key (read it with {@link #getListProperty}).
     */
    public static List<Properties> getListProperties(Properties props, String prefix, String[] keys,
            String[] listKeys) {
        int size = NumberUtil.toInteger(props.getProperty(getListPropertySizeName(prefix)), 0);
        List<Properties> list = new ArrayList<Properties>(Math.max(size, 0));
        for (int i = 0; i < size; i++) {
            String entryPrefix = prefix + "." + i + ".";
            Properties entry = new Properties();
            for (String key : keys) {
                String value = props.getProperty(entryPrefix + key);
                if (value != null) {
                    entry.setProperty(key, value);
                }
            }
            for (String listKey : listKeys) {
                if (props.getProperty(getListPropertySizeName(entryPrefix + listKey)) != null) {
                    setListProperty(entry, listKey, getListProperty(props, entryPrefix + listKey));
                }
            }
            list.add(entry);
        }
        return list;
    }

    /** Replaces the list stored under prefix with the entries. */
    public static void setListProperties(Properties props, String prefix, List<Properties> entries) {
        removeList(props, prefix);
        int i = 0;
        for (Properties entry : entries) {
            for (String key : entry.stringPropertyNames()) {
                props.setProperty(prefix + "." + i + "." + key, entry.getProperty(key));
            }
            i++;
        }
        props.setProperty(getListPropertySizeName(prefix), String.valueOf(i));
    }

    private static void removeList(Properties props, String prefix) {
        String start = prefix + ".";
        for (Object k : new ArrayList<Object>(props.keySet())) {
            if (k instanceof String && ((String) k).startsWith(start)) {
                String rest = ((String) k).substring(start.length());
                int digits = 0;
                while (digits < rest.length() && Character.isDigit(rest.charAt(digits))) {
                    digits++;
                }
                if (rest.equals("size")
                        || (digits > 0 && (digits == rest.length() || rest.charAt(digits) == '.'))) {
                    props.remove(k);
                }
            }
        }
    }

    /**
     * @return a new Properties with the entries (defaults included) whose keys start with prefix,
     *         with the prefix removed from the keys
     */
    public static Properties getPropertiesStartingWith(Properties props, String prefix) {
        Properties result = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                result.setProperty(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        return result;
    }

    /** @return a snapshot of the string entries, defaults included */
    public static Iterable<Map.Entry<String, String>> entries(Properties props) {
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
        for (String key : props.stringPropertyNames()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<String, String>(key, props.getProperty(key)));
        }
        return entries;
    }

    /** Loads the file into props. */
    public static void load(File file, Properties props) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    /** Loads and closes the stream. */
    public static Properties load(InputStream in) throws IOException {
        Properties props = new Properties();
        try (InputStream is = in) {
            props.load(is);
        }
        return props;
    }

    public static void store(File file, Properties props, boolean doSync) throws IOException {
        store(file, props, null, doSync);
    }

    /** Writes props to the file in place, syncing it to disk if doSync. */
    public static void store(File file, Properties props, String comment, boolean doSync) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        write(file, props, comment, doSync);
    }

    /**
     * Writes props to a temporary file next to the target and renames it over the target, so
     * readers see the old or the new content, never a partial file.
     */
    public static void storeAtomic(File file, Properties props, String comment, boolean doSync) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File tmp = File.createTempFile(file.getName(), ".tmp", parent);
        try {
            write(tmp, props, comment, doSync);
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private static void write(File file, Properties props, String comment, boolean doSync) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
            out.flush();
            if (doSync) {
                out.getFD().sync();
            }
        }
    }
}
