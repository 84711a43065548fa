// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (plain, working: reads the JSON, compiles nothing).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader: {@code assets/<ns>/shaders/core/<path>.json} is read and checked (its vertex and fragment programs
 * must exist too); the sampler names and the uniforms with their default values are kept, and samplers can be bound.
 */
public class ShaderInstance implements AutoCloseable {
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format)
            throws IOException {
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json");
        JsonObject root;
        try (InputStream input = provider.open(json);
                Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Invalid shader definition " + json, error);
        }
        for (String program : new String[] {"vertex", "fragment"}) {
            if (!root.has(program)) {
                throw new IOException("Shader " + json + " names no " + program + " program");
            }
            ResourceLocation programName = ResourceLocation.parse(root.get(program).getAsString());
            String extension = program.equals("vertex") ? ".vsh" : ".fsh";
            try (InputStream source = provider.open(ResourceLocation.fromNamespaceAndPath(
                    programName.getNamespace(), "shaders/core/" + programName.getPath() + extension))) {
                source.readAllBytes();
            }
        }
        if (root.has("samplers")) {
            for (JsonElement sampler : root.getAsJsonArray("samplers")) {
                samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
            }
        }
        if (root.has("uniforms")) {
            for (JsonElement element : root.getAsJsonArray("uniforms")) {
                JsonObject uniform = element.getAsJsonObject();
                JsonArray values = uniform.getAsJsonArray("values");
                float[] defaults = new float[uniform.has("count") ? uniform.get("count").getAsInt() : values.size()];
                for (int i = 0; i < defaults.length && i < values.size(); i++) {
                    defaults[i] = values.get(i).getAsFloat();
                }
                uniforms.put(uniform.get("name").getAsString(), defaults);
            }
        }
    }

    /** A shader that ships inside the game itself (no resource to read here). */
    ShaderInstance(String name, VertexFormat format) {
    }

    /** Binds a texture (an id or a texture object) to the named sampler. */
    public void setSampler(String name, Object texture) {
        samplers.put(name, texture);
    }

    @Override
    public void close() {
        samplers.clear();
    }
}
