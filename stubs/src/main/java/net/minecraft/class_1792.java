// Part of the stand-in host: stands in for Minecraft Item: an item kind with its id and stack size.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;
    private final int maxCount;

    public class_1792(class_2960 id, int maxCount) { this.id = id; this.maxCount = maxCount; }

    public class_2960 id() { return id; }
    public int method_7882() { return maxCount; }
    public class_2561 method_63680() { return class_2561.method_43471("item." + id.method_12836() + "." + id.method_12832()); }

    @Override public String toString() { return id.toString(); }
    private class_1839 useAction = class_1839.field_8952;
    private final java.util.Set<class_6862<class_1792>> tags = new java.util.HashSet<>();

    /** What using this item does (eat, drink, ...). */
    public class_1839 method_7853(class_1799 stack) { return useAction; }
    public class_1792 setUseAction(class_1839 useAction) { this.useAction = useAction; return this; }

    public boolean isIn(class_6862<class_1792> tag) { return tags.contains(tag); }
    public class_1792 addTag(class_6862<class_1792> tag) { tags.add(tag); return this; }
}
