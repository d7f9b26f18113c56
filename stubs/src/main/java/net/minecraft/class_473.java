// Part of the stand-in host: stands in for Minecraft BookEditScreen: a book's pages being typed.
package net.minecraft;

public class class_473 extends class_437 {
    public class_473() {
        super(class_2561.method_43471("book.edit.title"));
    }
}
