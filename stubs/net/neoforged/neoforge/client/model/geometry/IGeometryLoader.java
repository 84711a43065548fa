// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.IGeometryLoader (plain, working).
package net.neoforged.neoforge.client.model.geometry;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/** Reads a model JSON whose "loader" names it into geometry. */
@FunctionalInterface
public interface IGeometryLoader<T extends IUnbakedGeometry<T>> {
    T read(JsonObject jsonObject, JsonDeserializationContext deserializationContext) throws JsonParseException;
}
