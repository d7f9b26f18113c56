// Part of the stand-in host: stands in for Minecraft ServerInfo: the server the client is connected to.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;
    private class_643 resourcePackPolicy = class_643.field_3768;

    public class_642(String name, String address) { this.field_3752 = name; this.field_3761 = address; }

    public class_643 method_2990() { return resourcePackPolicy; }
    public void method_2995(class_643 policy) { this.resourcePackPolicy = policy; }
    public boolean method_52811() { return false; }

    public enum class_643 { field_3767, field_3764, field_3768 }
}
