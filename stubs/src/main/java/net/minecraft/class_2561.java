// Part of the stand-in host: stands in for Minecraft Text.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    class_7417 method_10851();
    class_2583 method_10866();
    List<class_2561> method_10855();

    /** The whole plain string: own content then siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851());
        copy.method_10862(method_10866());
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling);
        return copy;
    }

    /** The characters of the whole text with their styles (a sibling's own style where it has one). */
    default class_5481 method_30937() {
        return visitor -> {
            int[] index = {0};
            class_2583 style = method_10866();
            boolean going = method_10851().asString().codePoints().allMatch(c -> visitor.accept(index[0]++, style, c));
            for (class_2561 sibling : method_10855()) {
                if (!going) return false;
                // Siblings use only their own style here; Minecraft fills their unset parts from
                // the parent's style.
                class_2583 own = sibling.method_10866();
                going = sibling.getString().codePoints().allMatch(c -> visitor.accept(index[0]++, own, c));
            }
            return going;
        };
    }

    static class_5250 method_43470(String literal) { return new class_5250(new class_8828(literal)); }
    static class_5250 method_43473() { return new class_5250(new class_8828("")); }
    static class_5250 method_43471(String key) { return new class_5250(new class_2588(key)); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(new class_2588(key, args)); }
    static class_2561 method_30163(String literal) { return literal == null ? method_43473() : method_43470(literal); }
}
