/*
 * Parses JSON text by recursive descent, with every reader method moving one shared cursor over
 * the same string. parse starts at value, which looks at the next non-space character and hands
 * off to the object, array, string, literal or number reader; objects and arrays call value again
 * for each member. Objects come back as insertion-ordered maps, arrays as lists and all numbers as
 * Double. The static as* helpers read those results and fall back to null or a default when the
 * type does not match.
 */
package com.fenmenia.motor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Reads JSON text into plain Java values: Map (objects, keys in order), List (arrays), String,
// Double (every number), Boolean and null. The as* helpers read those values back with a default.
final class JsonParser {

    private final String text;
    /**
     * Index of the next unread character; every reader advances it past what it consumed, and
     * error messages report it.
     */
    private int pos;

    private JsonParser(String text) {
        this.text = text;
    }

    // Parses a whole JSON document; throws IllegalArgumentException on malformed text.
    static Object parse(String text) {
        JsonParser p = new JsonParser(text);
        Object value = p.value();
        p.skipSpace();
        // Anything but whitespace after the first value is rejected, so "1 2" throws instead of
        // returning 1.
        if (p.pos < text.length()) throw p.error("texto de más");
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        // Null for any non-object, including JSON null, so callers must check before reading keys.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    static String asString(Object value, String def) {
        return value instanceof String ? (String) value : def;
    }

    // Numbers, and strings that hold a number, give their value.
    static double asDouble(Object value, double def) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        // A string such as " 2.5 " is trimmed and gives 2.5, while "abc" gives def.
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " en la posición " + pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * Skips whitespace and looks at the next character without consuming it; running out of text
     * throws here.
     */
    private char next() {
        skipSpace();
        if (pos >= text.length()) throw error("fin inesperado");
        return text.charAt(pos);
    }

    private Object value() {
        char c = next();
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            case 'n': return word("null", null);
            // Any other first character is left for number, which throws when it cannot read a
            // digit run.
            default: return number();
        }
    }

    private Object word(String word, Object value) {
        // Only the first letter was checked by value, so "nul" or "trap" fail here.
        if (!text.startsWith(word, pos)) throw error("valor desconocido");
        pos += word.length();
        return value;
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the '{' that value already saw.
        pos++;
        if (next() == '}') {
            pos++;
            return map;
        }
        while (true) {
            if (next() != '"') throw error("se esperaba una clave");
            String key = string();
            if (next() != ':') throw error("se esperaba ':'");
            pos++;
            // A repeated key keeps its first position in the map but takes the later value.
            map.put(key, value());
            char c = next();
            // The separator is consumed before it is checked, so a bad one is reported one
            // position past it.
            pos++;
            if (c == '}') return map;
            if (c != ',') throw error("se esperaba ',' o '}'");
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        if (next() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(value());
            char c = next();
            pos++;
            if (c == ']') return list;
            if (c != ',') throw error("se esperaba ',' o ']'");
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Steps over the opening quote.
        pos++;
        while (true) {
            if (pos >= text.length()) throw error("texto sin cerrar");
            char c = text.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) throw error("escape sin terminar");
            char e = text.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("escape sin terminar");
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Other escapes yield the escaped character itself, so \" gives ", \\ gives \ and
                // \/ gives /.
                default: sb.append(e);
            }
        }
    }

    private Double number() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        // Nothing matched, as with a stray letter, so this is not a value at all.
        if (start == pos) throw error("valor desconocido");
        try {
            // The run must also form a valid double: "1e5" gives 100000.0, while "1-2" fails
            // below.
            return Double.valueOf(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error("número mal escrito");
        }
    }
}
