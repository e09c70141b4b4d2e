// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization), written for this project's build.
package com.mojang.serialization;

/** Reads a value from data in some format. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
