// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization), written for this project's build.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Gson's JSON tree as a format. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}
}
