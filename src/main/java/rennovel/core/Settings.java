/*
 * A typed key-value store with fixed capacity, kept in parallel arrays where each key holds
 * exactly one type at a time. toBytes writes one UTF-8 line per entry in the form type, key,
 * value, separated by spaces. fromBytes parses those lines back through the put methods, so
 * loading merges into the existing entries instead of replacing them. The string escaping keeps
 * newlines inside values from splitting an entry.
 */
package rennovel.core;

import java.io.UnsupportedEncodingException;

public final class Settings {

    private final String[] keys;
    /**
     * Holds 'i', 'b', 'f' or 's'. Booleans are stored in ints as 1 or 0.
     */
    private final char[] types;
    private final int[] ints;
    private final float[] floats;
    private final String[] strings;
    private int count;

    public Settings(int capacity) {
        keys = new String[capacity];
        types = new char[capacity];
        ints = new int[capacity];
        floats = new float[capacity];
        strings = new String[capacity];
    }

    public int size() {
        return count;
    }

    private int find(String key) {
        for (int i = 0; i < count; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys with white space are rejected because the serialized form splits its fields on spaces.
     * Returns -1 only when the key is new and the table is full. Rewriting an existing key changes
     * its type, and the old value is left behind in the other array.
     */
    private int slot(String key, char type) {
        for (int i = 0; i < key.length(); i++) {
            if (Character.isWhitespace(key.charAt(i))) {
                throw new IllegalArgumentException(
                        "key must not contain white space: '" + key + "'");
            }
        }
        if (key.length() == 0) {
            throw new IllegalArgumentException("empty key");
        }
        int idx = find(key);
        if (idx < 0) {
            if (count == keys.length) {
                return -1;
            }
            idx = count++;
            keys[idx] = key;
        }
        types[idx] = type;
        return idx;
    }

    /**
     * Returns false only when the table is full and the key is new.
     */
    public boolean putInt(String key, int value) {
        int idx = slot(key, 'i');
        if (idx < 0) {
            return false;
        }
        ints[idx] = value;
        return true;
    }

    public boolean putBoolean(String key, boolean value) {
        int idx = slot(key, 'b');
        if (idx < 0) {
            return false;
        }
        ints[idx] = value ? 1 : 0;
        return true;
    }

    public boolean putFloat(String key, float value) {
        int idx = slot(key, 'f');
        if (idx < 0) {
            return false;
        }
        floats[idx] = value;
        return true;
    }

    public boolean putString(String key, String value) {
        int idx = slot(key, 's');
        if (idx < 0) {
            return false;
        }
        strings[idx] = value;
        return true;
    }

    /**
     * Returns def when the key is missing or was stored under another type. Example: after
     * putBoolean("x", true), getInt("x", 5) returns 5.
     */
    public int getInt(String key, int def) {
        int idx = find(key);
        return idx >= 0 && types[idx] == 'i' ? ints[idx] : def;
    }

    public boolean getBoolean(String key, boolean def) {
        int idx = find(key);
        return idx >= 0 && types[idx] == 'b' ? ints[idx] != 0 : def;
    }

    public float getFloat(String key, float def) {
        int idx = find(key);
        return idx >= 0 && types[idx] == 'f' ? floats[idx] : def;
    }

    public String getString(String key, String def) {
        int idx = find(key);
        return idx >= 0 && types[idx] == 's' ? strings[idx] : def;
    }

    public boolean contains(String key) {
        return find(key) >= 0;
    }

    /**
     * Keys and strings are nulled to drop their references. Numeric values stay in place but
     * cannot be reached once count is 0.
     */
    public void clear() {
        for (int i = 0; i < count; i++) {
            keys[i] = null;
            strings[i] = null;
        }
        count = 0;
    }

    /**
     * Example line: "i volume 7". Floats are written with Float.toString, which parseFloat reads
     * back.
     */
    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(types[i]).append(' ').append(keys[i]).append(' ');
            switch (types[i]) {
                case 'i':
                case 'b':
                    sb.append(ints[i]);
                    break;
                case 'f':
                    sb.append(floats[i]);
                    break;
                default:
                    // A null string is written as empty text, so after a reload it comes back as
                    // "" rather than null.
                    sb.append(escape(strings[i]));
            }
            sb.append('\n');
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
    }

    /**
     * Returns the number of entries stored. Splitting with a limit of 3 keeps the spaces inside
     * string values, so "s name a b" stores "a b".
     */
    public int fromBytes(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
        int loaded = 0;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] p = lines[i].split(" ", 3);
            // Blank lines, lines with fewer than two fields and lines whose type field is longer
            // than one character are all skipped.
            if (p.length < 2 || p[0].length() != 1) {
                continue;
            }
            // A missing value becomes empty text. For 'i' this fails to parse, for 'b' it reads as
            // true and for 's' it stores "".
            String rest = p.length > 2 ? p[2] : "";
            try {
                switch (p[0].charAt(0)) {
                    case 'i':
                        loaded += putInt(p[1], Integer.parseInt(rest)) ? 1 : 0;
                        break;
                    case 'b':
                        // Any value other than "0" reads as true.
                        loaded += putBoolean(p[1], !rest.equals("0")) ? 1 : 0;
                        break;
                    case 'f':
                        loaded += putFloat(p[1], Float.parseFloat(rest)) ? 1 : 0;
                        break;
                    case 's':
                        loaded += putString(p[1], unescape(rest)) ? 1 : 0;
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                // lines with malformed numbers or keys are skipped
            }
        }
        return loaded;
    }

    public boolean save(Storage storage, String path) {
        return storage.save(path, toBytes());
    }

    /**
     * Returns true even when no line parses. It returns false only when storage supplies no data.
     */
    public boolean load(Storage storage, String path) {
        byte[] data = storage.load(path);
        if (data == null) {
            return false;
        }
        fromBytes(data);
        return true;
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again.
     * Example: a line break becomes a backslash followed by n.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A trailing lone backslash is kept as it is, and any other escaped character stands for
     * itself, so two backslashes become one.
     */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
