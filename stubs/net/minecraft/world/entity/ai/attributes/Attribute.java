// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attribute (plain, working).
package net.minecraft.world.entity.ai.attributes;

/** An attribute with a default value, kept within [min, max]. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    protected Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /**
     * Clamps like Minecraft's RangedAttribute; Minecraft's base Attribute returns the value
     * unchanged.
     */
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
