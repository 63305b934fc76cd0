/*
 * Stand-in for DFU's RecordBuilder: only the base class that KJsonOps extends, with the members it
 * overrides. Nothing in this project encodes, so nothing drives a record builder yet.
 */
package com.mojang.serialization;

public interface RecordBuilder<T> {
    abstract class AbstractStringBuilder<T, R> implements RecordBuilder<T> {
        /** Takes the ops of the format built; nothing here builds yet, so it is not kept. */
        protected AbstractStringBuilder(DynamicOps<T> ops) {
        }

        protected abstract R initBuilder();

        protected abstract R append(String key, T value, R builder);

        protected abstract DataResult<T> build(R builder, T prefix);
    }
}
