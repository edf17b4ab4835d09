/*
 * Builds an immutable, case-insensitive multimap from a flat name/value list. Names are matched
 * ignoring case, the first spelling seen becomes the key, values keep their order, and a trailing
 * unpaired name is ignored. For example, Set-Cookie=a followed by set-cookie=b yields Set-Cookie
 * -> [a, b].
 */
package com.fenmenia.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class HttpHeaders {

    private final Map<String, List<String>> map;

    HttpHeaders(List<String> l) {
        Map<String, List<String>> mp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i + 1 < l.size(); i += 2) {
            List<String> vl = mp.get(l.get(i));
            if (vl == null) {
                mp.put(l.get(i), vl = new ArrayList<>());
            }
            vl.add(l.get(i + 1));
        }
        for (Map.Entry<String, List<String>> ee : mp.entrySet()) {
            ee.setValue(Collections.unmodifiableList(ee.getValue()));
        }
        map = Collections.unmodifiableMap(mp);
    }

    /**
     * An unknown name gives an empty list, never null.
     */
    public List<String> values(String name) {
        List<String> v = map.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    public Optional<String> firstValue(String name) {
        List<String> v = map.get(name);
        return v == null || v.isEmpty() ? Optional.empty() : Optional.of(v.get(0));
    }

    public Map<String, List<String>> getMap() {
        return map;
    }

    @Override
    public String toString() {
        return "HttpHeaders " + map;
    }

}
