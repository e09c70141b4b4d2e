// Stand-in for Mojang's authlib, written for this project's build.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A profile's properties, several per name. */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }
}
