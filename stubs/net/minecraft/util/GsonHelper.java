// Stand-in for Minecraft 1.21.1's net.minecraft.util.GsonHelper (plain, working).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static String getAsString(JsonObject json, String member) {
        JsonElement element = json.get(member);
        if (element == null) {
            throw new JsonParseException("Missing " + member + ", expected to find a string");
        }
        // Refuses numbers and booleans, unlike Minecraft's GsonHelper, which reads any JSON
        // primitive as a string.
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new JsonParseException("Expected " + member + " to be a string, was " + element);
        }
        return primitive.getAsString();
    }

    public static String getAsString(JsonObject json, String member, String fallback) {
        return json.has(member) ? getAsString(json, member) : fallback;
    }
}
