/*
 * Computes the chunk radius requested for the remote camera. Non-aerial modes get a small
 * horizontal cap. Gunship, precision and cruise stretch the radius by the eye's height above the
 * world floor. The cruise result is cached per level and entity until reset clears it.
 */
package net.zalvinex.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Client-only, bounded in-flight ground streaming envelope for aerial remote vision. */
public final class RemoteTerrainRange {
    private static ClientLevel cruiseWorld;
    private static int cruiseEntity = -1;
    private static int cruiseRange;
    private RemoteTerrainRange() {}
    public static void reset() { cruiseWorld = null; cruiseEntity = -1; cruiseRange = 0; }

    public static int effective(int serverDistance) {
        String mode = TacticalClient.state.mode();
        boolean cruise = mode.equals("cruise");
        boolean precision = mode.equals("precision");
        boolean aerial = mode.equals("gunship") || precision || cruise;
        // The server distance is capped at 16 for aerial modes and 8 otherwise, and 8 is used when
        // no distance is given. Precision instead takes the server distance plus 24, kept in
        // 48..64.
        int horizontal = Math.min(aerial ? 16 : 8, serverDistance > 0 ? serverDistance : 8);
        if (precision) horizontal = Math.clamp((serverDistance > 0 ? serverDistance : 24) + 24, 48, 64);
        if (!aerial) return horizontal;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return horizontal;
        if (cruise && cruiseWorld == mc.level && cruiseEntity == TacticalClient.state.entityId()
                && cruiseRange > 0) return cruiseRange;
        Entity unit = mc.level.getEntity(TacticalClient.state.entityId());
        double eye = unit != null ? unit.getEyePosition().y
                : mc.player != null ? mc.player.getY() + (cruise ? 424.0 : 128.0) + 2.0
                : mc.level.getMaxBuildHeight();
        double vertical = Math.max(0.0, (eye - mc.level.getMinBuildHeight() + (cruise ? 16 : 0)) / 16.0);
        // Example for a gunship at server distance 12 with the eye at y 200 over a floor of -64.
        // Vertical is 16.5, and hypot(12, 16.5) rounds up to 21. Adding one gives 22, which lies
        // inside the 12..32 bounds.
        int range = Mth.clamp(Mth.ceil(Math.hypot(horizontal, vertical)) + 1, horizontal,
                precision ? 72 : cruise ? 48 : 32);
        if (cruise) { cruiseWorld = mc.level; cruiseEntity = TacticalClient.state.entityId(); cruiseRange = range; }
        return range;
    }
}
