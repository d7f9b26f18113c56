// Part of the stand-in host: stands in for Minecraft NbtList: a list of NBT values.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> elements = new ArrayList<>();

    @Override public class_2520 get(int index) { return elements.get(index); }
    @Override public int size() { return elements.size(); }
    @Override public void add(int index, class_2520 element) { elements.add(index, element); }

    public class_2487 method_68582(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2487 compound ? compound : new class_2487();
    }
}
