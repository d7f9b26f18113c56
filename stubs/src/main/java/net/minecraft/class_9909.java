// Part of the stand-in host: stands in for Minecraft FrameGraphBuilder: a frame's passes, run in the order they were added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_9909 {
    private final List<class_9916> passes = new ArrayList<>();

    public class_9916 method_61911(String name) {
        class_9916 pass = new class_9916(name);
        passes.add(pass);
        return pass;
    }

    /** Runs every pass (the stand-in allocates nothing, so the allocator is unused). */
    public void method_61909(class_9922 allocator) {
        passes.forEach(class_9916::run);
    }

    public List<String> passNames() { return passes.stream().map(class_9916::name).toList(); }
}
