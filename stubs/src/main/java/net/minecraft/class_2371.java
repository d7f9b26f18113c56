// Part of the stand-in host: stands in for Minecraft DefaultedList: a list with a default element (fixed size), or a growable one.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> delegate;

    private class_2371(List<E> delegate) { this.delegate = delegate; }

    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Object[] elements = new Object[size];
        Arrays.fill(elements, defaultValue);
        return new class_2371<>((List<E>) Arrays.asList(elements));
    }

    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>()); }

    @Override public E get(int index) { return delegate.get(index); }
    @Override public E set(int index, E value) { return delegate.set(index, value); }
    @Override public void add(int index, E value) { delegate.add(index, value); }
    @Override public E remove(int index) { return delegate.remove(index); }
    @Override public int size() { return delegate.size(); }
}
