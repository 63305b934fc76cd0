/*
 * Stand-in for DFU's DataResult: a success holding a value, or an error holding a message and,
 * where there is one, a partial result. Only the members this project calls.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    /** The result on success; the partial result (or null) on error. */
    private final R value;
    /** Null on success. */
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return success(result);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(partialResult, message);
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isError() ? Optional.empty() : Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial() {
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        if (isError()) {
            throw new IllegalStateException(message.get());
        }
        return value;
    }

    /** On error the partial result, if any, is mapped too. */
    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(value == null ? null : function.apply(value), message);
    }

    /** On error with a partial result the function still runs, and both messages are kept. */
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (value == null) {
            return new DataResult<>(null, message);
        }
        DataResult<T> next = function.apply(value);
        if (message == null || next.message == null) {
            return new DataResult<>(next.value, message == null ? next.message : message);
        }
        return new DataResult<>(next.value, () -> message.get() + "; " + next.message.get());
    }

    /** Combines this result with another: an error in either makes the combination an error. */
    public <R2, S> DataResult<S> apply2stable(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return flatMap(first -> second.map(other -> function.apply(first, other)));
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        return isError() ? new DataResult<>(value, () -> function.apply(message.get())) : this;
    }
}
