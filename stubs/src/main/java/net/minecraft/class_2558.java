// Part of the stand-in host: stands in for Minecraft ClickEvent: what clicking a piece of chat text does.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Opens the link. */
    record class_10608(URI uri) implements class_2558 {
    }
}
