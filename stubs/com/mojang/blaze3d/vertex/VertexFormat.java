// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat (plain, working).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named list of vertex elements (names only: the plain renderer uploads nothing). */
public class VertexFormat {
    private final String name;
    private final List<String> elements;

    VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    public List<String> getElementAttributeNames() {
        return elements;
    }

    @Override
    public String toString() {
        return name + elements;
    }

    public enum Mode {
        QUADS
    }
}
