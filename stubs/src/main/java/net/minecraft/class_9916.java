// Part of the stand-in host: stands in for Minecraft's frame-graph RenderPass: a named pass with the resources it writes and its work.
package net.minecraft;

public class class_9916 {
    private final String name;
    private Runnable renderer = () -> { };

    class_9916(String name) { this.name = name; }

    public String name() { return name; }

    /** Transfers write access to a resource: the pass gets a new handle to the same resource. */
    public <T> class_9925<T> method_61933(class_9925<T> handle) {
        return handle::get;
    }

    public void method_61929(Runnable renderer) { this.renderer = renderer; }

    void run() { renderer.run(); }
}
