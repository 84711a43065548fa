/*
 * Builds and animates a single client-side entity model that holds one complete part tree for
 * every TacticalUnitEntity kind: helicopters, fixed-wing aircraft, drones, ground turrets, supply
 * crates, mines and missiles. layer() walks every enum value and hands each kind's group to a
 * builder method, which composes the shape from the box, rotated and rod helpers on a 512x512
 * texture. setupAnim first resets every part's pose, then shows only the entity's own kind group
 * and drives that group's named children from the entity's aim, firing state, stage and tick
 * count. The builders and setupAnim are coupled only through child names, so a part renamed in one
 * place must be renamed in the other.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class TacticalUnitModel extends EntityModel<TacticalUnitEntity> {
    /**
     * Layer key under which layer() is expected to be registered and baked; the baked root is then
     * passed to the constructor.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "tactical_units"), "main");
    /**
     * Baked root whose direct children are named after each Kind constant; setupAnim resolves them
     * with getChild(kind.name()), so the root must come from layer().
     */
    private final ModelPart root;

    public TacticalUnitModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Chooses one 128x128 tile of the 512x512 sheet from a tile index, four tiles per row. For
     * example, texture 9 gives u = (9 % 4) * 128 = 128 and v = (9 / 4) * 128 = 256, and texture 14
     * gives (256, 384). Indices 0 to 15 stay on the sheet.
     */
    private static CubeListBuilder cube(int texture, float x, float y, float z, float width, float height, float depth) {
        return CubeListBuilder.create().texOffs((texture % 4) * 128, (texture / 4) * 128)
                .addBox(x, y, z, width, height, depth);
    }

    /**
     * Adds an empty pivot node that carries only an offset, for grouping boxes or for parts that
     * setupAnim later rotates or hides.
     */
    private static PartDefinition part(PartDefinition parent, String name, float x, float y, float z) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    // Boxes too large for one 128x128 texture tile are split into panels.
    private static PartDefinition box(PartDefinition parent, String name, int texture, float x, float y, float z,
                                      float width, float height, float depth) {
        // A box's standard UV unwrap is 2*(width+depth) wide and height+depth tall, so it must
        // stay under 124 in both directions to fit one tile. For example, the 44x0.8x44 parachute
        // canopy has 2*(44+44) = 176 > 124 and is split into ceil(44/28) = 2 by 2 panels of
        // 22x0.8x22, each of which unwraps to 88 by 22.8.
        if (!(2.0F * (width + depth) > 124.0F) && !(height + depth > 124.0F)) {
            return parent.addOrReplaceChild(name, cube(texture, x, y, z, width, height, depth), PartPose.ZERO);
        }
        // The group sits at a zero offset, so each panel keeps the same absolute coordinates in
        // the parent's space as the undivided box would have.
        PartDefinition group = part(parent, name, 0.0F, 0.0F, 0.0F);
        // Width and depth are each cut into pieces of at most 28 units, but height is never
        // divided, so only the x and z extents shrink.
        int nx = (int) Math.ceil(width / 28.0F);
        int nz = (int) Math.ceil(depth / 28.0F);
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                // Recurses so a panel that is still too wide splits again. Panel names are only
                // unique inside their own group.
                box(group, "panel" + i + "_" + j, texture, x + i * width / nx, y, z + j * depth / nz,
                        width / nx, height, depth / nz);
            }
        }
        return group;
    }

    /**
     * Centres the cube on its pivot so that pitch, yaw and roll turn it about its own middle. Here
     * x, y, z are the centre position, not a corner.
     */
    private static void rotated(PartDefinition parent, String name, int texture, float x, float y, float z,
                                float width, float height, float depth, float pitch, float yaw, float roll) {
        parent.addOrReplaceChild(name, cube(texture, -width / 2.0F, -height / 2.0F, -depth / 2.0F, width, height, depth),
                PartPose.offsetAndRotation(x, y, z, pitch, yaw, roll));
    }

    /**
     * Lays a square bar of the given thickness from the start point to the end point. The cube
     * runs from the pivot along +Z for the full distance, and the rotation turns +Z toward the end
     * point: pitch from the rise dy over the horizontal run, yaw from dx against dz. For example,
     * the helicopter strut from (-4.5, -6, -8) to (-8, -1, -8) has length sqrt(3.5² + 5²) ≈ 6.10,
     * yaw atan2(-3.5, 0) = -π/2 and pitch -atan2(5, 3.5) ≈ -0.96.
     */
    private static void rod(PartDefinition parent, String name, int texture, float x, float y, float z,
                            float endX, float endY, float endZ, float thickness) {
        float dx = endX - x;
        float dy = endY - y;
        float dz = endZ - z;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        parent.addOrReplaceChild(name,
                cube(texture, -thickness / 2.0F, -thickness / 2.0F, 0.0F, thickness, thickness, len),
                PartPose.offsetAndRotation(x, y, z, (float) -Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)),
                        (float) Math.atan2(dx, dz), 0.0F));
    }

    /**
     * Builds every kind into the same mesh, so the baked model always contains all shapes.
     * Visibility is chosen per frame rather than per model instance.
     */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (TacticalUnitEntity.Kind kind : TacticalUnitEntity.Kind.values()) {
            // Each kind group is pivoted at y = 24, and its boxes use negative y, so with y
            // growing downward the shapes extend upward from the bottom of the model space.
            PartDefinition p = part(root, kind.name(), 0.0F, 24.0F, 0.0F);
            switch (kind) {
                // Groups that share a builder receive the kind, so the builder can pick dimensions
                // and extras for that kind.
                case OVERWATCH, CHOPPER, DELIVERY -> helicopter(p, kind);
                case BOMB_DRONE -> drone(p);
                case ADVANCED_UAV -> advancedDrone(p);
                case SAE, VTOL, UAV, GUNSHIP, STEALTH, PRECISION -> aircraft(p, kind);
                case WHEELSON, SENTRY -> turret(p, kind);
                case CRATE, JUGG_CRATE -> crate(p, kind);
                // Mines are built inline. CLUSTER adds a ring of charges to the same base shape as
                // MINE.
                case CLUSTER, MINE -> {
                    box(p, "base", 1, -3.0F, -2.0F, -3.0F, 6.0F, 2.0F, 6.0F);
                    box(p, "cap", 8, -2.0F, -3.0F, -2.0F, 4.0F, 1.0F, 4.0F);
                    box(p, "led", 7, -0.5F, -3.3F, -0.5F, 1.0F, 0.3F, 1.0F);
                    for (int i = 0; i < 4; i++) {
                        // Bit-like picks place the four bolts on the corners: i % 2 chooses x =
                        // -2.5 or 2.0, and i < 2 chooses z = -2.5 or 2.0. Together they give all
                        // four combinations.
                        box(p, "bolt" + i, 1, i % 2 == 0 ? -2.5F : 2.0F, -2.2F, i < 2 ? -2.5F : 2.0F, 0.5F, 0.3F, 0.5F);
                    }
                    if (kind == TacticalUnitEntity.Kind.CLUSTER) {
                        for (int i = 0; i < 5; i++) {
                            // Five charges are spaced 72 degrees apart on a circle of radius 3.
                            // Subtracting 0.8 centres each 1.6-wide box on its circle point.
                            float a = i * (float) Math.PI * 2.0F / 5.0F;
                            box(p, "charge" + i, 3, (float) Math.cos(a) * 3.0F - 0.8F, -1.4F,
                                    (float) Math.sin(a) * 3.0F - 0.8F, 1.6F, 1.0F, 1.6F);
                        }
                    }
                }
                case CRUISE, BOMB, ROCKET -> missile(p, kind);
            }
        }
        // Texture size 512 matches the 4x4 grid of 128-pixel tiles that cube() indexes.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Shared by OVERWATCH, CHOPPER and DELIVERY. It must create the children setupAnim looks up
     * for these kinds: rotor, tail_rotor, turret/barrel, drum for the non-cargo kinds and cable
     * for DELIVERY.
     */
    private static void helicopter(PartDefinition parent, TacticalUnitEntity.Kind kind) {
        boolean cargo = kind == TacticalUnitEntity.Kind.DELIVERY;
        boolean attack = kind == TacticalUnitEntity.Kind.CHOPPER;
        // DELIVERY is 32 long, CHOPPER 27 and OVERWATCH 29. CHOPPER is also narrower, 9 against
        // 14, so many later offsets derived from length/2 and width/2 shift with the kind.
        float length = cargo ? 32.0F : attack ? 27.0F : 29.0F;
        float width = attack ? 9.0F : 14.0F;
        box(parent, "fuselage", 0, -width / 2.0F, -15.0F, -length / 2.0F, width, 9.0F, length);
        box(parent, "belly", 8, -width / 2.0F + 0.8F, -6.0F, -length / 2.0F + 3.0F, width - 1.6F, 3.0F, length - 5.0F);
        box(parent, "nose", 0, -width / 2.0F + 1.0F, -11.0F, -length / 2.0F - 5.0F, width - 2.0F, 5.0F, 7.0F);
        // The attack kind gets a tandem canopy and a nose sensor. The others get split
        // windscreens, side doors and a roof sensor.
        if (attack) {
            rotated(parent, "pilot_glass", 2, 0.0F, -17.0F, -4.0F, 6.0F, 4.0F, 8.0F, 0.14F, 0.0F, 0.0F);
            rotated(parent, "gunner_glass", 2, 0.0F, -14.0F, -13.0F, 5.5F, 3.5F, 8.0F, 0.20F, 0.0F, 0.0F);
            box(parent, "canopy_frame", 1, -0.4F, -19.0F, -8.0F, 0.8F, 5.0F, 13.0F);
            box(parent, "nose_sensor", 9, -2.5F, -9.0F, -length / 2.0F - 6.0F, 5.0F, 4.0F, 3.0F);
            box(parent, "sensor_lens", 2, -1.2F, -8.3F, -length / 2.0F - 6.15F, 2.4F, 2.4F, 0.2F);
        } else {
            for (int s = 0; s < 2; s++) {
                // The two windscreen halves start at -5.8 and 0.4. Adding half of their 5.4 width
                // gives the centre that rotated() expects.
                float x = s == 0 ? -5.8F : 0.4F;
                rotated(parent, "windscreen" + s, 2, x + 2.7F, -13.0F, -length / 2.0F - 4.0F, 5.4F, 5.0F,
                        0.35F, -0.23F, 0.0F, 0.0F);
                box(parent, "door" + s, 8, s == 0 ? -width / 2.0F - 0.1F : width / 2.0F - 0.2F, -13.0F, -3.0F,
                        0.3F, 7.0F, 12.0F);
                box(parent, "door_glass" + s, 2, s == 0 ? -width / 2.0F - 0.15F : width / 2.0F - 0.1F,
                        -12.0F, -1.0F, 0.25F, 3.2F, 6.0F);
                box(parent, "door_handle" + s, 1, s == 0 ? -width / 2.0F - 0.3F : width / 2.0F,
                        -8.5F, 3.0F, 0.3F, 0.5F, 2.0F);
            }
            box(parent, "windshield_divider", 1, -0.4F, -16.0F, -length / 2.0F - 4.2F, 0.8F, 8.0F, 0.5F);
            box(parent, "roof_sensor", 9, -2.0F, -18.0F, -4.0F, 4.0F, 3.0F, 5.0F);
            box(parent, "roof_lens", 2, -1.2F, -17.4F, -4.2F, 2.4F, 1.5F, 0.3F);
        }
        // Both engines sit on the roof at x = -6 and x = 2, each 4 wide, so together they span x =
        // -6 to 6 around the centreline.
        for (int s = 0; s < 2; s++) {
            float x = s == 0 ? -6.0F : 2.0F;
            box(parent, "engine" + s, 9, x, -18.0F, 3.0F, 4.0F, 4.0F, 10.0F);
            box(parent, "intake" + s, 3, x + 0.4F, -17.6F, 2.75F, 3.2F, 3.1F, 0.35F);
            box(parent, "exhaust" + s, 1, x + 0.7F, -17.0F, 13.0F, 2.6F, 2.8F, 2.0F);
            box(parent, "exhaust_bore" + s, 3, x + 1.0F, -16.7F, 15.05F, 2.0F, 2.2F, 0.2F);
            for (int vent = 0; vent < 4; vent++) {
                box(parent, "engine_louvre" + s + "_" + vent, 1, x + 0.5F, -18.15F, 5.0F + vent * 1.5F,
                        3.0F, 0.2F, 0.45F);
            }
        }
        // The tail boom starts one unit inside the fuselage's rear face at length/2 and runs 23
        // units back. The tail tip, fin, stabilizer and tail rotor are placed relative to the same
        // length/2.
        box(parent, "tail", 0, -1.5F, -13.0F, length / 2.0F - 1.0F, 3.0F, 3.0F, 23.0F);
        box(parent, "tail_tip", 9, -1.0F, -13.0F, length / 2.0F + 19.0F, 2.0F, 4.0F, 5.0F);
        rotated(parent, "fin", 0, 0.0F, -16.0F, length / 2.0F + 21.0F, 1.7F, 12.0F, 7.0F, -0.28F, 0.0F, 0.0F);
        box(parent, "stabilizer", 0, -10.0F, -12.0F, length / 2.0F + 13.0F, 20.0F, 1.0F, 5.0F);
        // Each side's skid is joined to the hull by two rods, at z = -8 and z = 8. Each rod runs
        // from x = ±4.5 at the hull bottom out to the skid at x = ±8.
        for (int s = 0; s < 2; s++) {
            float x = s == 0 ? -8.0F : 8.0F;
            box(parent, "skid" + s, 1, x - 0.5F, -1.0F, -14.0F, 1.0F, 1.0F, 31.0F);
            rod(parent, "front_strut" + s, 1, s == 0 ? -4.5F : 4.5F, -6.0F, -8.0F, x, -1.0F, -8.0F, 0.9F);
            rod(parent, "rear_strut" + s, 1, s == 0 ? -4.5F : 4.5F, -6.0F, 8.0F, x, -1.0F, 8.0F, 0.9F);
            rotated(parent, "skid_tip" + s, 1, x, -1.5F, -15.0F, 0.9F, 1.0F, 5.0F, 0.22F, 0.0F, 0.0F);
        }
        box(parent, "rotor_shaft", 1, -0.8F, -22.0F, -0.8F, 1.6F, 5.0F, 1.6F);
        // The rotor is a separate pivot so setupAnim can spin its yRot. Each of the four blades is
        // a child turned a further 90 degrees, and its pieces run outward along +x from x = 1 to x
        // = 31.
        PartDefinition rotor = part(parent, "rotor", 0.0F, -22.0F, 0.0F);
        box(rotor, "hub", 9, -2.0F, -1.0F, -2.0F, 4.0F, 2.0F, 4.0F);
        for (int i = 0; i < 4; i++) {
            PartDefinition blade = rotor.addOrReplaceChild("blade" + i, CubeListBuilder.create(),
                    PartPose.rotation(0.0F, i * (float) Math.PI / 2.0F, 0.0F));
            box(blade, "root", 1, 1.0F, -0.15F, -1.0F, 8.0F, 0.35F, 2.0F);
            box(blade, "foil", 3, 9.0F, -0.15F, -1.6F, 19.0F, 0.30F, 3.2F);
            box(blade, "tip", 14, 28.0F, -0.15F, -1.4F, 3.0F, 0.30F, 2.8F);
        }
        // The tail rotor sits two units to the side of the boom. Its blades are rotated about X in
        // 90-degree steps, so spinning xRot in setupAnim turns them in the vertical plane.
        PartDefinition tail = part(parent, "tail_rotor", 2.0F, -13.0F, length / 2.0F + 21.0F);
        box(tail, "hub", 1, -1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F);
        for (int i = 0; i < 4; i++) {
            tail.addOrReplaceChild("blade" + i, cube(3, -0.25F, -0.6F, 1.0F, 0.5F, 1.2F, 7.0F),
                    PartPose.rotation(i * (float) Math.PI / 2.0F, 0.0F, 0.0F));
        }
        // The turret is pivoted under the nose at z = -length/2 so its yaw swings the gun around
        // that point. The barrel pivot inside it takes the pitch.
        PartDefinition turret = part(parent, "turret", 0.0F, -5.0F, -length / 2.0F);
        box(turret, "housing", 9, -2.4F, -2.0F, -2.4F, 4.8F, 4.0F, 4.8F);
        PartDefinition barrel = part(turret, "barrel", 0.0F, 0.0F, -2.0F);
        if (!cargo) {
            // The three tubes sit 120 degrees apart on a 0.8 radius around the drum pivot, so
            // spinning the drum's zRot while firing turns them like a rotary gun. The 0.35 offset
            // centres each 0.7 box.
            PartDefinition drum = part(barrel, "drum", 0.0F, 0.0F, -1.0F);
            for (int i = 0; i < 3; i++) {
                float a = i * (float) Math.PI * 2.0F / 3.0F;
                float x = (float) Math.cos(a) * 0.8F;
                float y = (float) Math.sin(a) * 0.8F;
                box(drum, "tube" + i, 1, x - 0.35F, y - 0.35F, -11.0F, 0.7F, 0.7F, 11.0F);
                box(drum, "bore" + i, 3, x - 0.25F, y - 0.25F, -11.1F, 0.5F, 0.5F, 0.15F);
            }
            box(barrel, "mount", 1, -1.6F, -1.6F, -2.0F, 3.2F, 3.2F, 2.0F);
        } else {
            // DELIVERY gets no gun, so it has no drum child. setupAnim skips the drum for this
            // kind.
            box(turret, "cargo_camera", 2, -1.4F, -1.0F, -2.5F, 2.8F, 2.0F, 0.3F);
            // The cable hangs 32 units down from under the hull, and setupAnim shows it only
            // during part of a repeating cycle.
            box(parent, "cable", 1, -0.1F, -3.0F, -0.1F, 0.2F, 32.0F, 0.2F);
            box(parent, "cargo_hatch", 9, -4.0F, -3.1F, -6.0F, 8.0F, 0.2F, 12.0F);
            rod(parent, "winch_support", 1, 6.0F, -12.0F, 5.0F, 10.0F, -12.0F, 5.0F, 0.8F);
            box(parent, "winch", 9, 8.5F, -13.0F, 4.0F, 3.0F, 2.0F, 2.0F);
        }
        if (attack) {
            // Pods hang at x = -13 and x = 8. Both are 5 wide, so they end at -8 and 13, mirroring
            // each other about the centreline.
            for (int s = 0; s < 2; s++) {
                float x = s == 0 ? -13.0F : 8.0F;
                box(parent, "rack" + s, 0, x, -8.0F, -2.0F, 5.0F, 1.5F, 10.0F);
                box(parent, "rocket_pod" + s, 9, x, -7.0F, -5.0F, 5.0F, 4.0F, 10.0F);
                // Each pod face gets a 2-row by 3-column grid of tube mouths, 1.3 apart
                // horizontally and 1.5 vertically, set just in front of the pod's front face at z
                // = -5.
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 3; col++) {
                        box(parent, "rocket_tube" + s + "_" + row + col, 3,
                                x + 0.6F + col * 1.3F, -6.5F + row * 1.5F, -5.15F, 0.8F, 0.8F, 0.3F);
                    }
                }
            }
        }
        box(parent, "light", 7, -width / 2.0F - 0.1F, -10.0F, -3.0F, 0.3F, 1.0F, 1.0F);
        box(parent, "light2", 6, width / 2.0F - 0.2F, -10.0F, -3.0F, 0.3F, 1.0F, 1.0F);
        box(parent, "tail_beacon", 6, -0.4F, -22.0F, length / 2.0F + 20.0F, 0.8F, 0.5F, 0.8F);
    }

    /**
     * Shared by SAE, VTOL, UAV, GUNSHIP, STEALTH and PRECISION. Flags pick the size, and later
     * blocks add kind-specific parts. Stealth skips the normal wings and tail and instead gets
     * stepped wing strips.
     */
    private static void aircraft(PartDefinition parent, TacticalUnitEntity.Kind kind) {
        boolean big = kind == TacticalUnitEntity.Kind.GUNSHIP;
        boolean stealth = kind == TacticalUnitEntity.Kind.STEALTH;
        boolean drone = kind == TacticalUnitEntity.Kind.UAV;
        // GUNSHIP is 62 long, STEALTH 34, UAV 27, and the rest 38. The 62-long, 12-wide gunship
        // body unwraps to 2*(12+62) = 148, so box() splits it into ceil(62/28) = 3 panels of about
        // 20.7 depth.
        float length = big ? 62.0F : stealth ? 34.0F : drone ? 27.0F : 38.0F;
        float width = big ? 12.0F : stealth ? 8.0F : 6.0F;
        box(parent, "body", stealth ? 9 : 0, -width / 2.0F, -13.0F, -length / 2.0F, width, big ? 9.0F : stealth ? 3.0F : 5.0F, length);
        box(parent, "nose", 0, -width / 2.0F + 1.0F, -12.0F, -length / 2.0F - 5.0F, width - 2.0F, big ? 6.0F : 2.6F, 6.0F);
        box(parent, "nose_tip", 9, -width / 2.0F + 2.0F, -11.5F, -length / 2.0F - 7.0F, width - 4.0F, big ? 4.8F : 1.6F, 2.0F);
        if (big) {
            box(parent, "cockpit", 2, -4.4F, -13.6F, -length / 2.0F - 1.0F, 8.8F, 3.0F, 5.0F);
            box(parent, "windscreen_frame", 1, -0.3F, -13.9F, -length / 2.0F - 1.2F, 0.6F, 3.5F, 5.5F);
        } else if (!drone) {
            rotated(parent, "canopy", 2, 0.0F, -14.4F, -length / 2.0F + 8.0F, 4.7F, 3.0F, 9.0F, -0.10F, 0.0F, 0.0F);
        }
        if (!stealth) {
            for (int s = 0; s < 2; s++) {
                int sign = s == 0 ? -1 : 1;
                float span = big ? 36.0F : drone ? 28.0F : 24.0F;
                // Each wing pivot sits on the fuselage side at ±width/2. The foil extends away
                // from the body, x from -span to 0 on the left and 0 to span on the right, and is
                // swept by sign*0.2 radians of yaw.
                PartDefinition wing = part(parent, "wing" + s, sign * width / 2.0F, -11.0F, -2.0F);
                // The foil is added with cube() directly rather than box(), so it is never split
                // into panels.
                wing.addOrReplaceChild("foil", cube(0, sign < 0 ? -span : 0.0F, 0.0F, -6.0F, span, 1.0F, 11.0F),
                        PartPose.rotation(0.0F, sign * 0.2F, 0.0F));
                box(wing, "edge", 9, sign < 0 ? -span : 0.0F, -0.1F, -6.0F, span, 0.35F, 0.5F);
                box(wing, "flap", 8, sign < 0 ? -span * 0.8F : 2.0F, 0.3F, 4.0F, span * 0.65F, 0.4F, 1.0F);
                if (big) {
                    for (int j = 0; j < 2; j++) {
                        // Gunship engines sit at x = ±14 and ±29 under each wing. They are added
                        // to the aircraft group, not to the wing, so they do not follow the foil's
                        // sweep.
                        float x = sign * (14 + j * 15);
                        box(parent, "engine" + s + j, 9, x - 2.4F, -10.5F, -11.0F, 4.8F, 5.0F, 17.0F);
                        box(parent, "intake" + s + j, 3, x - 1.8F, -9.9F, -11.2F, 3.6F, 3.8F, 0.3F);
                        box(parent, "exhaust" + s + j, 1, x - 1.6F, -9.5F, 6.0F, 3.2F, 3.0F, 2.0F);
                        // Props are named prop00, prop01, prop10 and prop11, which are exactly the
                        // names setupAnim spins for GUNSHIP. Blades are turned about Z so spinning
                        // zRot rotates them in the propeller plane.
                        PartDefinition prop = part(parent, "prop" + s + j, x, -8.0F, -12.0F);
                        box(prop, "hub", 1, -1.1F, -1.1F, -0.8F, 2.2F, 2.2F, 1.8F);
                        for (int blade = 0; blade < 4; blade++) {
                            prop.addOrReplaceChild("blade" + blade, cube(3, -0.55F, 1.0F, -0.3F, 1.1F, 8.0F, 0.6F),
                                    PartPose.rotation(0.0F, 0.0F, blade * (float) Math.PI / 2.0F));
                        }
                    }
                }
                if (kind == TacticalUnitEntity.Kind.VTOL) {
                    box(parent, "pod" + s, 9, sign * 6 - 2, -12.0F, 2.0F, 4.0F, 4.0F, 9.0F);
                    // The nozzle pivots are what setupAnim tilts for VTOL. The exhaust and bore
                    // boxes are built around each pivot so they swing with it.
                    PartDefinition nozzle = part(parent, "nozzle" + s, sign * 6, -10.0F, 8.0F);
                    box(nozzle, "exhaust", 1, -1.7F, -1.7F, -1.0F, 3.4F, 3.4F, 4.0F);
                    box(nozzle, "bore", 3, -1.3F, -1.3F, 3.05F, 2.6F, 2.6F, 0.2F);
                }
                // The lamp is placed at the wingtip: span plus half the body width out from the
                // centre. Using 6 on the left and 7 on the right selects different texture tiles.
                box(parent, "wing_lamp" + s, s == 0 ? 6 : 7, sign < 0 ? -span - width / 2.0F : span + width / 2.0F - 0.5F,
                        -11.1F, -3.0F, 0.5F, 0.5F, 0.8F);
            }
        }
        if (!stealth) {
            box(parent, "tail_wing", 0, -12.0F, -11.0F, length / 2.0F - 8.0F, 24.0F, 1.0F, 7.0F);
            rotated(parent, "fin", 0, 0.0F, -16.0F, length / 2.0F - 3.0F, 1.1F, 11.0F, 7.0F, -0.18F, 0.0F, 0.0F);
            box(parent, "rudder", 9, -0.65F, -20.0F, length / 2.0F - 1.0F, 1.3F, 8.0F, 2.0F);
        }
        if (drone) {
            box(parent, "sensor", 9, -2.0F, -8.0F, -9.0F, 4.0F, 3.0F, 4.0F);
            box(parent, "lens", 2, -1.2F, -7.2F, -9.2F, 2.4F, 1.8F, 0.3F);
            PartDefinition prop = part(parent, "prop", 0.0F, -11.0F, length / 2.0F + 1.0F);
            box(prop, "hub", 1, -0.6F, -0.6F, -0.6F, 1.2F, 1.2F, 1.2F);
            box(prop, "blade", 3, -8.0F, -0.5F, -0.3F, 16.0F, 1.0F, 0.6F);
            box(parent, "antenna", 1, -0.3F, -18.0F, 1.0F, 0.6F, 5.0F, 0.6F);
        }
        if (kind == TacticalUnitEntity.Kind.PRECISION) {
            for (int s = 0; s < 2; s++) {
                int sign = s == 0 ? -1 : 1;
                // The PRECISION turbofans and hardpoints mirror by sign. Hardpoints step outward
                // at 8, 13 and 18 units from the centreline.
                box(parent, "turbofan" + s, 9, sign * 6 - 2.6F, -17.0F, 8.0F, 5.2F, 6.0F, 14.0F);
                box(parent, "fan_intake" + s, 3, sign * 6 - 2.1F, -16.5F, 7.7F, 4.2F, 5.0F, 0.4F);
                for (int rib = 0; rib < 4; rib++) {
                    box(parent, "fan_blade" + s + rib, 1, sign * 6 - 1.8F + rib * 0.9F, -16.0F, 7.55F, 0.25F, 4.0F, 0.2F);
                }
                for (int j = 0; j < 3; j++) {
                    box(parent, "hardpoint" + s + j, 9, sign * (8 + j * 5) - 0.6F, -10.0F, -4.0F, 1.2F, 3.0F, 6.0F);
                    box(parent, "payload" + s + j, 1, sign * (8 + j * 5) - 0.9F, -7.0F, -5.0F, 1.8F, 1.8F, 8.0F);
                }
            }
            box(parent, "nose_cannon", 1, -0.65F, -10.0F, -length / 2.0F - 8.0F, 1.3F, 1.3F, 7.0F);
            box(parent, "cannon_bore", 3, -0.4F, -9.75F, -length / 2.0F - 8.15F, 0.8F, 0.8F, 0.2F);
        }
        // SAE and VTOL share side intakes, wingtip weapons and a dorsal spine. VTOL adds a lift
        // fan with five grille slats on top.
        if (kind == TacticalUnitEntity.Kind.SAE || kind == TacticalUnitEntity.Kind.VTOL) {
            for (int s = 0; s < 2; s++) {
                int sign = s == 0 ? -1 : 1;
                box(parent, "intake" + s, 9, sign * 4 - 1.2F, -13.0F, -10.0F, 2.4F, 3.0F, 9.0F);
                box(parent, "intake_bore" + s, 3, sign * 4 - 0.8F, -12.6F, -10.15F, 1.6F, 2.2F, 0.2F);
                box(parent, "wing_weapon" + s, 1, sign * 14 - 1, -10.0F, -5.0F, 2.0F, 2.0F, 12.0F);
                box(parent, "weapon_tip" + s, 9, sign * 14 - 0.7F, -9.7F, -7.0F, 1.4F, 1.4F, 2.0F);
            }
            box(parent, "spine", 8, -1.5F, -15.0F, 0.0F, 3.0F, 2.0F, 13.0F);
            if (kind == TacticalUnitEntity.Kind.VTOL) {
                box(parent, "lift_fan", 9, -3.5F, -15.3F, -2.0F, 7.0F, 0.4F, 7.0F);
                for (int i = 0; i < 5; i++) {
                    box(parent, "fan_grille" + i, 3, -3.0F, -15.4F, -1.5F + i * 1.1F, 6.0F, 0.2F, 0.45F);
                }
            }
        }
        if (stealth) {
            // The stealth wing is approximated by seven strips per side, each 5 wide. Each strip
            // starts 5 further out and 2.3 further back and is 2 units shorter than the last (24
            // down to 12). Left strip j covers x from -(8+5j) to -(3+5j), mirroring right strip j
            // at 3+5j to 8+5j.
            for (int s = 0; s < 2; s++) {
                for (int j = 0; j < 7; j++) {
                    int sign = s == 0 ? -1 : 1;
                    float x = sign < 0 ? -(8 + j * 5) : 3 + j * 5;
                    box(parent, "wing_taper" + s + j, 9, x, -11.0F, -16.0F + j * 2.3F, 5.0F, 1.1F, 24 - j * 2);
                    box(parent, "leading_edge" + s + j, 1, x, -11.1F, -16.0F + j * 2.3F, 5.0F, 0.3F, 0.45F);
                }
            }
            for (int s = 0; s < 2; s++) {
                float x = s == 0 ? -5.0F : 2.0F;
                box(parent, "inlet" + s, 3, x, -13.1F, -5.0F, 3.0F, 0.4F, 7.0F);
                box(parent, "exhaust_slot" + s, 3, x, -10.8F, 12.0F, 3.0F, 0.6F, 1.0F);
            }
            box(parent, "sensor", 2, -0.8F, -9.9F, -17.0F, 1.6F, 0.6F, 1.0F);
        }
        if (big) {
            // The three side cannons sit at z = -9, 0 and 9 with growing bores 1.1, 1.7 and 2.5.
            // Each is centred on y = -8 and its z by subtracting half the bore, and each is 2
            // units longer than the last.
            for (int i = 0; i < 3; i++) {
                float z = -9 + i * 9;
                float bore = i == 0 ? 1.1F : i == 1 ? 1.7F : 2.5F;
                box(parent, "gun_mount" + i, 9, -7.5F, -8.8F, z - 2.0F, 3.5F, 4.0F, 4.0F);
                box(parent, "cannon" + i, 1, -15 - i * 2, -8.0F - bore / 2.0F, z - bore / 2.0F,
                        9 + i * 2, bore, bore);
                box(parent, "cannon_bore" + i, 3, -15.1F - i * 2, -8.0F - bore * 0.34F, z - bore * 0.34F,
                        0.2F, bore * 0.68F, bore * 0.68F);
            }
            box(parent, "radome", 8, -3.0F, -18.0F, 4.0F, 6.0F, 5.0F, 8.0F);
            box(parent, "sensor_pod", 9, -3.0F, -5.0F, -21.0F, 6.0F, 3.0F, 7.0F);
            box(parent, "sensor_lens", 2, -2.0F, -3.8F, -21.2F, 4.0F, 1.5F, 0.3F);
            // Six window pairs run along both hull sides at z = -20, -13, ... 15, seven units
            // apart.
            for (int i = 0; i < 6; i++) {
                box(parent, "window_l" + i, 2, -6.1F, -12.7F, -20 + i * 7, 0.2F, 2.2F, 3.0F);
                box(parent, "window_r" + i, 2, 5.9F, -12.7F, -20 + i * 7, 0.2F, 2.2F, 3.0F);
            }
            box(parent, "ramp", 9, -5.0F, -6.0F, length / 2.0F - 1.0F, 10.0F, 2.0F, 1.0F);
            box(parent, "aerial", 1, -0.3F, -22.0F, 10.0F, 0.6F, 6.0F, 0.6F);
        }
        // This plain tail exhaust applies to SAE, VTOL and PRECISION, the kinds not flagged as
        // drone, stealth or gunship.
        if (!drone && !stealth && !big) {
            box(parent, "exhaust", 1, -2.0F, -12.0F, length / 2.0F, 4.0F, 3.0F, 1.5F);
            box(parent, "exhaust_bore", 3, -1.5F, -11.5F, length / 2.0F + 1.55F, 3.0F, 2.0F, 0.2F);
        }
    }

    /**
     * Flying-wing drone for ADVANCED_UAV, built from the same stepped-strip idea as the stealth
     * wing. It has no child pivots, so setupAnim animates it only with the generic airborne sway.
     */
    private static void advancedDrone(PartDefinition parent) {
        box(parent, "body", 9, -4.0F, -11.0F, -17.0F, 8.0F, 3.0F, 30.0F);
        box(parent, "sensor", 2, -2.0F, -8.0F, -13.0F, 4.0F, 2.0F, 4.0F);
        box(parent, "radar", 8, -3.0F, -13.0F, -3.0F, 6.0F, 2.0F, 12.0F);
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 8; i++) {
                int sign = s == 0 ? -1 : 1;
                // Eight strips per side, each 4 wide, stepping out by 4 and back by 2.1, with
                // depth shrinking from 22 to 8. Left strip i covers -(8+4i) to -(4+4i), mirroring
                // right strip i at 4+4i to 8+4i.
                float x = sign < 0 ? -(8 + i * 4) : 4 + i * 4;
                box(parent, "wing" + s + i, 9, x, -10.0F, -12.0F + i * 2.1F, 4.0F, 0.8F, 22 - i * 2);
                box(parent, "edge" + s + i, 1, x, -10.1F, -12.0F + i * 2.1F, 4.0F, 0.25F, 0.4F);
            }
        }
        box(parent, "exhaust", 3, -2.0F, -10.0F, 13.0F, 4.0F, 1.2F, 0.6F);
        box(parent, "light", 7, -0.5F, -13.2F, 1.0F, 1.0F, 0.3F, 1.0F);
    }

    /**
     * Quadcopter for BOMB_DRONE. Its four rotor pivots are the rotor0 to rotor3 children that
     * setupAnim spins.
     */
    private static void drone(PartDefinition parent) {
        box(parent, "frame", 9, -3.0F, -6.0F, -3.0F, 6.0F, 3.0F, 6.0F);
        box(parent, "c4", 0, -2.5F, -3.0F, -2.5F, 5.0F, 2.0F, 5.0F);
        box(parent, "camera_housing", 3, -1.4F, -5.4F, -4.2F, 2.8F, 2.2F, 1.6F);
        box(parent, "camera", 2, -0.8F, -4.9F, -4.35F, 1.6F, 1.2F, 0.2F);
        box(parent, "battery", 8, -2.0F, -7.0F, -2.0F, 4.0F, 1.0F, 4.0F);
        for (int i = 0; i < 4; i++) {
            // i % 2 chooses the x sign and i < 2 chooses the z sign, so the four arms reach (±6,
            // ±6). Each arm is a rod from the centre hub to its rotor.
            float x = (i % 2 == 0 ? -1 : 1) * 6;
            float z = (i < 2 ? -1 : 1) * 6;
            rod(parent, "arm" + i, 1, 0.0F, -5.0F, 0.0F, x, -5.0F, z, 0.85F);
            PartDefinition r = part(parent, "rotor" + i, x, -6.0F, z);
            box(r, "hub", 1, -0.7F, -0.5F, -0.7F, 1.4F, 1.0F, 1.4F);
            box(r, "blade", 3, -4.0F, -0.3F, -0.4F, 8.0F, 0.5F, 0.8F);
            box(parent, "leg" + i, 1, x - 0.25F, -4.0F, z - 0.25F, 0.5F, 4.0F, 0.5F);
        }
        box(parent, "detonator", 4, -0.9F, -2.6F, -2.8F, 1.8F, 1.2F, 0.4F);
        box(parent, "led", 7, -0.5F, -7.2F, -0.5F, 1.0F, 0.3F, 1.0F);
    }

    /**
     * Builds WHEELSON as a wheeled rover and SENTRY as a tripod. Both then share one turret child,
     * with a turret/barrel pair that setupAnim aims. The barrel shape differs by kind.
     */
    private static void turret(PartDefinition parent, TacticalUnitEntity.Kind kind) {
        boolean rover = kind == TacticalUnitEntity.Kind.WHEELSON;
        if (rover) {
            box(parent, "chassis", 0, -11.0F, -10.0F, -14.0F, 22.0F, 6.0F, 28.0F);
            box(parent, "belly", 9, -8.0F, -4.0F, -12.0F, 16.0F, 2.0F, 24.0F);
            box(parent, "bumper", 1, -12.0F, -5.0F, -16.0F, 24.0F, 3.0F, 3.0F);
            box(parent, "battery", 8, -8.0F, -13.0F, 3.0F, 16.0F, 3.0F, 9.0F);
            box(parent, "front_camera", 9, -3.0F, -9.0F, -14.3F, 6.0F, 3.0F, 0.5F);
            box(parent, "camera_lens", 2, -1.0F, -8.4F, -14.6F, 2.0F, 1.8F, 0.4F);
            for (int s = 0; s < 2; s++) {
                float sx = s == 0 ? -1.0F : 1.0F;
                box(parent, "fender" + s, 9, s == 0 ? -13.0F : 10.0F, -10.0F, -14.0F, 3.0F, 1.1F, 28.0F);
                box(parent, "side_rail" + s, 1, sx * 11.0F - 0.5F, -12.0F, -10.0F, 1.0F, 2.0F, 19.0F);
                for (int i = 0; i < 4; i++) {
                    // Four wheels per side are pivoted at z = -10, -3, 4 and 11 and x = ±12.
                    // setupAnim rolls each one through its xRot.
                    PartDefinition wheel = part(parent, "wheel" + s + i, sx * 12.0F, -4.0F, -10 + i * 7);
                    box(wheel, "tire", 3, -2.0F, -4.0F, -4.0F, 4.0F, 8.0F, 8.0F);
                    box(wheel, "hub", 1, s == 0 ? -2.1F : 1.1F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F);
                    for (int cleat = 0; cleat < 6; cleat++) {
                        // Six cleats are placed every 60 degrees on a 3.8 radius around the wheel
                        // pivot. Each cleat is turned by its own angle about X so it lies tangent
                        // to the tire.
                        rotated(wheel, "tread" + cleat, 11, 0.0F, (float) Math.cos(cleat * 2.0F * (float) Math.PI / 6.0F) * 3.8F,
                                (float) Math.sin(cleat * 2.0F * (float) Math.PI / 6.0F) * 3.8F, 4.2F, 0.8F, 1.8F,
                                cleat * 2.0F * (float) Math.PI / 6.0F, 0.0F, 0.0F);
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                box(parent, "rear_vent" + i, 3, -6.0F + i * 2.5F, -11.3F, 12.0F, 0.9F, 1.2F, 0.4F);
            }
            box(parent, "antenna", 1, 8.0F, -23.0F, 8.0F, 0.45F, 13.0F, 0.45F);
        } else {
            box(parent, "base", 9, -4.0F, -4.0F, -4.0F, 8.0F, 4.0F, 8.0F);
            box(parent, "stem", 0, -1.5F, -18.0F, -1.5F, 3.0F, 14.0F, 3.0F);
            box(parent, "height_collar", 1, -2.0F, -10.0F, -2.0F, 4.0F, 2.0F, 4.0F);
            // Tripod legs are spaced 120 degrees apart and run as rods from the stem base at y =
            // -5 out to feet on a radius of 11.
            for (int i = 0; i < 3; i++) {
                float a = i * (float) Math.PI * 2.0F / 3.0F;
                float x = (float) Math.sin(a) * 11.0F;
                float z = (float) Math.cos(a) * 11.0F;
                rod(parent, "leg" + i, 1, 0.0F, -5.0F, 0.0F, x, -0.5F, z, 1.6F);
                box(parent, "foot" + i, 3, x - 1.5F, -0.8F, z - 1.5F, 3.0F, 0.8F, 3.0F);
            }
        }
        // The turret pivot sits higher on the sentry (-21, above its 14-tall stem) than on the
        // rover (-15, above the battery).
        PartDefinition t = part(parent, "turret", 0.0F, rover ? -15.0F : -21.0F, 0.0F);
        box(t, "case", 0, -5.0F, -3.0F, -5.0F, 10.0F, 6.0F, 11.0F);
        box(t, "rear_motor", 9, -3.0F, -2.0F, 6.0F, 6.0F, 4.0F, 3.0F);
        box(t, "ammo", 8, 4.0F, -2.0F, 0.0F, 4.0F, 6.0F, 8.0F);
        box(t, "ammo_lid", 1, 4.0F, -2.3F, 0.0F, 4.0F, 0.5F, 8.0F);
        box(t, "sensor_housing", 3, -2.8F, -6.0F, -4.4F, 5.6F, 3.0F, 4.4F);
        box(t, "sensor", 2, -2.0F, -5.3F, -4.6F, 4.0F, 1.8F, 0.3F);
        box(t, "rangefinder", 2, 3.0F, -4.0F, -5.2F, 1.2F, 1.2F, 0.3F);
        box(t, "lamp", 7, -0.5F, -6.2F, -2.0F, 1.0F, 0.3F, 1.0F);
        PartDefinition b = part(t, "barrel", 0.0F, 0.0F, -5.0F);
        if (rover) {
            box(b, "breech", 9, -1.8F, -1.8F, -4.0F, 3.6F, 3.6F, 4.0F);
            box(b, "tube", 1, -1.0F, -1.0F, -15.0F, 2.0F, 2.0F, 11.0F);
            box(b, "muzzle", 1, -1.4F, -1.4F, -17.0F, 2.8F, 2.8F, 2.0F);
            box(b, "bore", 3, -0.8F, -0.8F, -17.1F, 1.6F, 1.6F, 0.2F);
            for (int i = 0; i < 3; i++) {
                box(b, "vent" + i, 3, -1.1F, -0.4F, -13 + i * 2, 0.2F, 0.8F, 1.0F);
            }
        } else {
            // The sentry barrel is a rotary cluster of six tubes 60 degrees apart on a 1.5 radius.
            // setupAnim spins the barrel's zRot while it fires.
            for (int i = 0; i < 6; i++) {
                float a = i * (float) Math.PI / 3.0F;
                float x = (float) Math.cos(a) * 1.5F;
                float y = (float) Math.sin(a) * 1.5F;
                box(b, "tube" + i, 1, x - 0.4F, y - 0.4F, -13.0F, 0.8F, 0.8F, 13.0F);
                box(b, "bore" + i, 3, x - 0.27F, y - 0.27F, -13.1F, 0.54F, 0.54F, 0.2F);
            }
            box(b, "brace", 1, -2.0F, -2.0F, -10.0F, 4.0F, 4.0F, 0.7F);
            box(b, "rear_brace", 9, -2.0F, -2.0F, -3.0F, 4.0F, 4.0F, 0.8F);
        }
        for (int i = 0; i < 5; i++) {
            box(t, "feed_link" + i, 1, 3.0F + i * 0.35F, 1.2F, 1.0F + i * 0.8F, 0.7F, 0.8F, 0.5F);
        }
    }

    /**
     * Supply crate for CRATE and JUGG_CRATE, which differ only in the body's texture tile. It has
     * a lid and a parachute that setupAnim opens and hides by stage.
     */
    private static void crate(PartDefinition parent, TacticalUnitEntity.Kind kind) {
        box(parent, "box", kind == TacticalUnitEntity.Kind.JUGG_CRATE ? 9 : 5,
                -10.0F, -16.0F, -9.0F, 20.0F, 16.0F, 18.0F);
        for (int i = 0; i < 2; i++) {
            float x = i == 0 ? -7.0F : 5.0F;
            box(parent, "strap" + i, 11, x, -16.2F, -9.2F, 2.0F, 16.4F, 18.4F);
        }
        box(parent, "latch", 1, -1.5F, -11.0F, -9.4F, 3.0F, 3.0F, 0.6F);
        box(parent, "handle", 1, -3.0F, -16.8F, -1.0F, 6.0F, 0.8F, 2.0F);
        for (int s = 0; s < 2; s++) {
            box(parent, "corner" + s, 1, s == 0 ? -10.15F : 8.9F, -16.15F, -9.15F, 1.3F, 16.3F, 1.3F);
            box(parent, "label" + s, 14, s == 0 ? -4.0F : 1.0F, -8.0F, -9.25F, 3.0F, 2.5F, 0.15F);
        }
        // The lid is pivoted on the crate's rear top edge (y = -16, z = 9), and its panel extends
        // forward 18 units. A negative xRot therefore swings it open about the hinge.
        PartDefinition lid = part(parent, "lid", 0.0F, -16.0F, 9.0F);
        box(lid, "panel", 0, -10.0F, -1.0F, -18.0F, 20.0F, 2.0F, 18.0F);
        box(lid, "hinge", 1, -6.0F, 0.6F, -0.8F, 12.0F, 1.2F, 1.2F);
        // The parachute group floats 52 units above the kind pivot. Its 44x44 canopy is split into
        // four panels by box(), and its four lines run from the canopy corners (±20, ±20) down to
        // (±8, ±7) at y = 34, which is 18 units above the pivot, just over the crate's top at -16.
        PartDefinition parachute = part(parent, "parachute", 0.0F, -52.0F, 0.0F);
        box(parachute, "canopy", 5, -22.0F, 0.0F, -22.0F, 44.0F, 0.8F, 44.0F);
        for (int i = 0; i < 4; i++) {
            rod(parachute, "line" + i, 11, i % 2 == 0 ? -20.0F : 20.0F, 0.8F,
                    i < 2 ? -20.0F : 20.0F, i % 2 == 0 ? -8.0F : 8.0F, 34.0F,
                    i < 2 ? -7.0F : 7.0F, 0.25F);
        }
    }

    /**
     * CRUISE, BOMB and ROCKET share one shape. CRUISE is 30 long with a 20-wide wing and an
     * intake, while the others are 14 long with an 8-wide wing. The tail exhaust and flame face
     * sit at +length/2.
     */
    private static void missile(PartDefinition parent, TacticalUnitEntity.Kind kind) {
        boolean cruise = kind == TacticalUnitEntity.Kind.CRUISE;
        float length = cruise ? 30.0F : 14.0F;
        box(parent, "body", cruise ? 0 : 1, -2.0F, -6.0F, -length / 2.0F, 4.0F, 4.0F, length);
        box(parent, "tip", 9, -1.4F, -5.4F, -length / 2.0F - 3.0F, 2.8F, 2.8F, 4.0F);
        box(parent, "nose", 1, -0.8F, -4.8F, -length / 2.0F - 4.0F, 1.6F, 1.6F, 1.5F);
        box(parent, "wing", 0, -(cruise ? 10 : 4), -4.5F, 1.0F, cruise ? 20.0F : 8.0F, 0.7F, 4.0F);
        box(parent, "fin", 0, -0.5F, -9.0F, cruise ? 10.0F : 4.0F, 1.0F, 6.0F, 4.0F);
        box(parent, "exhaust", 9, -1.7F, -5.7F, length / 2.0F - 1.0F, 3.4F, 3.4F, 2.0F);
        box(parent, "flame", 4, -1.0F, -5.0F, length / 2.0F + 1.05F, 2.0F, 2.0F, 0.2F);
        box(parent, "seam", 1, -2.05F, -6.05F, -2.0F, 4.1F, 4.1F, 0.45F);
        if (cruise) {
            box(parent, "intake", 3, -1.1F, -2.1F, -4.0F, 2.2F, 0.5F, 4.0F);
        }
    }

    @Override
    public void setupAnim(TacticalUnitEntity unit, float swing, float amount, float age, float yaw, float pitch) {
        // Every part goes back to its baked pose first, because the steps below set some values
        // and add to others. barrel.z += would otherwise accumulate recoil across frames, and
        // hidden children would stay hidden after a kind change.
        for (ModelPart part : root.getAllParts().toList()) {
            part.resetPose();
        }
        for (TacticalUnitEntity.Kind kind : TacticalUnitEntity.Kind.values()) {
            // Only the entity's own kind group stays visible. The other groups are still in the
            // tree but are not drawn.
            root.getChild(kind.name()).visible = kind == unit.kind();
        }
        ModelPart part = root.getChild(unit.kind().name());
        if (unit.kind() == TacticalUnitEntity.Kind.OVERWATCH
                || unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                || unit.kind() == TacticalUnitEntity.Kind.DELIVERY) {
            part.getChild("rotor").yRot = age * 1.35F;
            part.getChild("tail_rotor").xRot = age * 2.0F;
            // Turret yaw is the aim direction relative to the body, wrapped into [-180, 180)
            // degrees before conversion. For example, aimYaw 350 and body yaw 10 give 340, which
            // wraps to -20, or about -0.349 rad.
            part.getChild("turret").yRot = Mth.wrapDegrees(unit.aimYaw() - unit.getYRot()) * Mth.DEG_TO_RAD;
            ModelPart barrel = part.getChild("turret").getChild("barrel");
            barrel.xRot = unit.aimPitch() * Mth.DEG_TO_RAD;
            if (unit.kind() != TacticalUnitEntity.Kind.DELIVERY && unit.firing()) {
                barrel.getChild("drum").zRot = age * 1.2F;
                // Recoil shifts the barrel by a sine of age, ±0.25 units around its rest position,
                // on top of the reset pose.
                barrel.z += (float) Math.sin(age * 5.0F) * 0.25F;
            }
            if (unit.kind() == TacticalUnitEntity.Kind.DELIVERY) {
                // The cable is shown only in the middle of each 230-tick cycle, for tickCount %
                // 230 from 56 to 134, which is 79 ticks.
                part.getChild("cable").visible = unit.tickCount % 230 > 55 && unit.tickCount % 230 < 135;
            }
        }
        if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE) {
            for (int i = 0; i < 4; i++) part.getChild("rotor" + i).yRot = age * 2.4F;
        }
        if (unit.kind() == TacticalUnitEntity.Kind.UAV) {
            part.getChild("prop").zRot = age * 1.6F;
        }
        if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
            for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) part.getChild("prop" + i + j).zRot = age * 1.3F;
        }
        if (unit.kind() == TacticalUnitEntity.Kind.VTOL) {
            for (int i = 0; i < 2; i++) {
                // Stage 1 turns both lift nozzles -π/2 about X. Any other stage leaves them at
                // their built angle.
                part.getChild("nozzle" + i).xRot = unit.stage() == 1 ? -Mth.HALF_PI : 0.0F;
            }
        }
        if (unit.kind() == TacticalUnitEntity.Kind.SENTRY || unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
            // Recovers the partial tick from age, assuming age is the tick count plus the frame
            // fraction. For example, tickCount 100 and age 100.4 give 0.4. The clamp keeps the
            // interpolation factor within [0, 1].
            float partial = Mth.clamp(age - unit.tickCount, 0.0F, 1.0F);
            float body = Mth.rotLerp(partial, unit.yBodyRotO, unit.yBodyRot);
            ModelPart t = part.getChild("turret");
            // Turret yaw is the interpolated aim minus the interpolated body yaw, so the turret
            // points at the target independently of how the chassis is turned.
            t.yRot = Mth.wrapDegrees(unit.renderAimYaw(partial) - body) * Mth.DEG_TO_RAD;
            ModelPart barrel = t.getChild("barrel");
            barrel.xRot = unit.renderAimPitch(partial) * Mth.DEG_TO_RAD;
            if (unit.firing()) {
                if (unit.kind() == TacticalUnitEntity.Kind.SENTRY) {
                    barrel.zRot = age * 1.8F;
                    // The sentry spins its barrel cluster, and its recoil uses the absolute sine,
                    // so it moves only toward +z by up to 0.2. The rover's single barrel instead
                    // oscillates ±0.4.
                    barrel.z += Math.abs(Mth.sin(age * 5.0F)) * 0.2F;
                } else barrel.z += (float) Math.sin(age * 5.0F) * 0.4F;
            }
            if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                for (int s = 0; s < 2; s++) {
                    // Wheel roll follows the walk-animation swing value, so the wheels turn only
                    // as the rover moves.
                    for (int i = 0; i < 4; i++) part.getChild("wheel" + s + i).xRot = swing * 1.6F;
                }
            }
        }
        if (unit.kind() == TacticalUnitEntity.Kind.CRATE || unit.kind() == TacticalUnitEntity.Kind.JUGG_CRATE) {
            // Negative stages keep the lid shut and show the parachute. Positive stages open the
            // lid by 0.011 rad per stage unit, so stage 100 gives about -1.1 rad.
            part.getChild("lid").xRot = -Math.max(0, unit.stage()) * 0.011F;
            part.getChild("parachute").visible = unit.stage() < 0;
        }
        if (unit.kind() == TacticalUnitEntity.Kind.CRUISE || unit.kind() == TacticalUnitEntity.Kind.BOMB || unit.kind() == TacticalUnitEntity.Kind.ROCKET) {
            // Missiles pitch the whole group to the entity's pitch. Other kinds that are not
            // ground units get a slow roll sway of ±0.015 rad instead.
            part.xRot = unit.getXRot() * Mth.DEG_TO_RAD;
        } else if (!unit.groundUnit()) {
            part.zRot = (float) Math.sin(age * 0.10) * 0.015F;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        // Renders the whole tree. The hidden kind groups set in setupAnim are skipped, so only the
        // current kind is drawn.
        root.render(pose, consumer, light, overlay, color);
    }
}
