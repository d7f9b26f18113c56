// Part of the stand-in host: stands in for Minecraft Team (a scoreboard team): its name and the prefix shown before members' names.
package net.minecraft;

public class class_268 {
    private final String name;
    private class_2561 prefix = class_2561.method_43473();

    public class_268(String name) { this.name = name; }

    public String method_1197() { return name; }
    public class_2561 method_1144() { return prefix; }
    public void method_1138(class_2561 prefix) { this.prefix = prefix == null ? class_2561.method_43473() : prefix; }
}
