// Part of the stand-in host: stands in for Mojang DataFixerUpper's DynamicOps: a data format codecs read and write.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
