package com.quabelor.customerconfig.client.constants;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * How a related object is to appear in a listing; EXPANDED asks for it in full.
 */
public enum Presence {

    EXPANDED;

    /**
     * Keys whose presence is null are left out, e.g. {instance=EXPANDED, dbrepgroup=null} gives
     * "?instance=expanded"; no key left gives "".
     */
    public static String getQueryStringFromPresenceMap(Map<String, Presence> presenceMap) {
        String query = presenceMap.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue()))
                .map(entry -> entry.getKey() + "=" + entry.getValue().name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining("&"));
        return query.isEmpty() ? "" : "?" + query;
    }

}
