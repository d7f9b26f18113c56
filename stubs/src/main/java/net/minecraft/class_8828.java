// Part of the stand-in host: stands in for Minecraft PlainTextContent (a literal string).
package net.minecraft;

public record class_8828(String comp_737) implements class_7417 {
    @Override public String asString() { return comp_737; }
}
