// Part of the stand-in host: stands in for Minecraft MutableText.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(class_7417 content) { this.content = content; }

    @Override public class_7417 method_10851() { return content; }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }
    public class_5250 method_27693(String literal) { return method_10852(class_2561.method_43470(literal)); }
    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_5250 method_54663(int rgb) { this.style = style.method_36139(rgb); return this; }

    /** Applies a colour, or the bold modifier. */
    public class_5250 method_27692(class_124 formatting) {
        // Any formatting without a colour sets bold here; the game applies the matching modifier,
        // such as italic or underline, or a reset.
        this.style = formatting.method_532() != null ? style.method_36139(formatting.method_532()) : style.method_10982(true);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) method_27692(formatting);
        return this;
    }

    @Override public String toString() { return getString(); }
}
