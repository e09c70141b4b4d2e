// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization), written for this project's build.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** A decoded value, or the error that kept it from being read. */
public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public Optional<R> result() { return Optional.ofNullable(result); }
}
