// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NumericTag (plain, working).
package net.minecraft.nbt;

/** A tag holding a number. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * Gives the plain number; Minecraft adds SNBT suffixes such as 1b or 1.5f.
     */
    @Override
    public String getAsString() {
        return getAsNumber().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.getId() == getId() && tag.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
