// Part of the stand-in host: stands in for Minecraft ResourceManager: resources are read from the class path, under assets/<namespace>/<path>.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public interface class_3300 {
    class_3300 CLASSPATH = new class_3300() { };

    default InputStream open(class_2960 id) throws IOException {
        InputStream stream = class_3300.class.getClassLoader().getResourceAsStream("assets/" + id.method_12836() + "/" + id.method_12832());
        if (stream == null) throw new java.io.FileNotFoundException(id.toString());
        return stream;
    }
}
