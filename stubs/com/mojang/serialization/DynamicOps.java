// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization), written for this project's build.
package com.mojang.serialization;

/** A serialization format (JSON here). */
public interface DynamicOps<T> {
}
