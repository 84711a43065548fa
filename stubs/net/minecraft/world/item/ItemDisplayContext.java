// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemDisplayContext (plain, working).
package net.minecraft.world.item;

/** Where an item is drawn. */
public enum ItemDisplayContext {
    /**
     * Vanilla also has HEAD, GROUND and FIXED.
     */
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, GUI;

    public boolean firstPerson() {
        return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
    }
}
