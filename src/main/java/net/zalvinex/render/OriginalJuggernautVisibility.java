/*
 * Wraps the draw of a humanoid base model so vanilla parts covered by worn juggernaut kit pieces
 * are hidden while it runs, then restored. Hiding happens only when the imported chest mesh is
 * loaded, the same check the armour layer makes before drawing. It is skipped for invisible or
 * spectator entities and for non-humanoid models, which are drawn unchanged.
 */
package net.zalvinex.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.zalvinex.killstreaks.ArmorKit;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class OriginalJuggernautVisibility {
    private OriginalJuggernautVisibility() {
    }

    public static void renderBase(EntityModel<?> base, LivingEntity entity, Runnable draw) {
        if (!(base instanceof HumanoidModel<?> model) || entity.isInvisible()
                        || entity.isSpectator()) {
            draw.run();
            return;
        }

        boolean head = entity.getItemBySlot(EquipmentSlot.HEAD).is(ArmorKit.HELMET.get());
        boolean chest = entity.getItemBySlot(EquipmentSlot.CHEST).is(ArmorKit.CHEST.get());
        // Leg parts are hidden only when leggings and boots are both worn; either one alone leaves
        // the legs drawn.
        boolean legs = entity.getItemBySlot(EquipmentSlot.LEGS).is(ArmorKit.LEGS.get())
                        && entity.getItemBySlot(EquipmentSlot.FEET).is(ArmorKit.BOOTS.get());
        if (!head && !chest && !legs) {
            draw.run();
            return;
        }

        if (ImportedCastModel.get("jugger22_chest_base") == null) {
            // Do not make an equipped player invisible if the asset is absent.
            draw.run();
            return;
        }

        // Keyed by object identity, so each ModelPart's flag is stored once. Because hide uses
        // putIfAbsent, a part hidden twice keeps its first, true original value.
        Map<ModelPart, Boolean> state = new IdentityHashMap<>();
        if (head) {
            hide(state, model.head);
            hide(state, model.hat);
        }
        if (chest) {
            hide(state, model.body);
            hide(state, model.leftArm);
            hide(state, model.rightArm);
        }
        if (legs) {
            hide(state, model.leftLeg);
            hide(state, model.rightLeg);
        }

        // Player models also carry outer skin layers, which are hidden together with the parts
        // beneath them.
        if (model instanceof PlayerModel<?> player) {
            if (chest) {
                hide(state, player.jacket);
                hide(state, player.leftSleeve);
                hide(state, player.rightSleeve);
            }
            if (legs) {
                hide(state, player.leftPants);
                hide(state, player.rightPants);
            }
        }

        try {
            draw.run();
        } finally {
            // Restoring in finally puts every flag back even if draw throws, because later renders
            // reuse the same model parts.
            state.forEach((part, visible) -> part.visible = visible);
        }
    }

    private static void hide(Map<ModelPart, Boolean> state, ModelPart part) {
        state.putIfAbsent(part, part.visible);
        part.visible = false;
    }
}
