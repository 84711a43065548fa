// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.IModelBuilder (plain, working).
package net.neoforged.neoforge.client.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;

/** Collects baked faces into a {@link BakedModel}. */
public interface IModelBuilder<T extends IModelBuilder<T>> {
    /** A builder of a plain model. */
    static IModelBuilder<?> of() {
        return new Simple();
    }

    T addCulledFace(Direction facing, BakedQuad quad);

    T addUnculledFace(BakedQuad quad);

    BakedModel build();

    class Simple implements IModelBuilder<Simple> {
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);

        @Override
        public Simple addCulledFace(Direction facing, BakedQuad quad) {
            culled.computeIfAbsent(facing, side -> new ArrayList<>()).add(quad);
            return this;
        }

        @Override
        public Simple addUnculledFace(BakedQuad quad) {
            unculled.add(quad);
            return this;
        }

        @Override
        public BakedModel build() {
            List<BakedQuad> general = List.copyOf(unculled);
            Map<Direction, List<BakedQuad>> sides = new EnumMap<>(Direction.class);
            culled.forEach((side, quads) -> sides.put(side, List.copyOf(quads)));
            return (state, side, random) -> side == null ? general : sides.getOrDefault(side, List.of());
        }
    }
}
