// Part of the stand-in host: stands in for Mojang DataFixerUpper's Codec: decodes a value from a data format.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
