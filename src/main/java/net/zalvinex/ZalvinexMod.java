/*
 * Sets up the mod when it loads: the constructor registers the client and server configs, attaches
 * every deferred register and the network and attribute listeners to the mod event bus, and puts
 * KillstreakService on the game event bus. The static fields only declare entity types and items
 * as suppliers, which build the objects once their register is attached to the bus. Packets sent
 * by the client are passed onto the main server thread and routed to the research, whitelist,
 * tactical and killstreak services, each with the sending ServerPlayer. Once registration is done,
 * registerEntityAttributes resolves the entity holders to give each living entity its attribute
 * set.
 */
package net.zalvinex;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.NativeVoiceFinishedPayload;
import net.zalvinex.audio.NativeVoicePayload;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.audio.SupportAudioPayload;
import net.zalvinex.audio.SupportSoundPayload;
import net.zalvinex.killstreaks.ArmorKit;
import net.zalvinex.killstreaks.KillstreakControllerItem;
import net.zalvinex.killstreaks.MinigunItem;
import net.zalvinex.killstreaks.RewardCardItem;
import net.zalvinex.killstreaks.SentryTurretItem;
import net.zalvinex.killstreaks.SupportHelicopterEntity;
import net.zalvinex.killstreaks.TacticalEquipmentItem;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.killstreaks.WheelsonControllerItem;
import net.zalvinex.killstreaks.WheelsonEntity;
import net.zalvinex.universal.AircraftCrashPayload;
import net.zalvinex.universal.BonusStatePayload;
import net.zalvinex.universal.FriendlyPlayers;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.KillstreakService;
import net.zalvinex.universal.MgbCountdownPayload;
import net.zalvinex.universal.MgbEffectPayload;
import net.zalvinex.universal.NativeFxPayload;
import net.zalvinex.universal.NativePresentationConfig;
import net.zalvinex.universal.RadarPayload;
import net.zalvinex.universal.RequestTerminalStatePayload;
import net.zalvinex.universal.RequestWhitelistPayload;
import net.zalvinex.universal.ResearchActionPayload;
import net.zalvinex.universal.ResearchStatePayload;
import net.zalvinex.universal.ResearchSystem;
import net.zalvinex.universal.SaveKillstreakLoadoutPayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.StreakImpactPayload;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.StreakServerConfig;
import net.zalvinex.universal.TacticalMapContactsPayload;
import net.zalvinex.universal.TacticalMapPayload;
import net.zalvinex.universal.TacticalRuntime;
import net.zalvinex.universal.TacticalTargetResultPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.TerminalStatePayload;
import net.zalvinex.universal.TracerPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import net.zalvinex.universal.WhitelistActionPayload;
import net.zalvinex.universal.WhitelistStatePayload;
import net.zalvinex.universal.compat.OptionalIntegrations;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod entry point, found through the MODID given in the annotation and built once by the loader,
 * which passes in the mod bus and container.
 */
@Mod(ZalvinexMod.MODID)
public class ZalvinexMod {
    /**
     * Namespace for every register here, the prefix of the built entity ids and the stem of the
     * server config file name, so changing it renames all registered content.
     */
    public static final String MODID = "zalvinex";
    /**
     * Version string handed to the payload registrar, so it should change whenever a payload or
     * its codec changes, letting builds with different network formats be told apart.
     */
    public static final String NETWORK_VERSION = "1.0.0";
    /**
     * Holds entity type suppliers until the constructor attaches this register to the mod bus; no
     * type exists before then.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    /**
     * Ground unit in the CREATURE category with a 1.3 by 0.9 block hitbox, tracked for clients
     * within 10 chunks and synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WheelsonEntity>> WHEELSON = ENTITY_TYPES.register(
            "wheelson",
            () -> EntityType.Builder
                    .of(WheelsonEntity::new, MobCategory.CREATURE)
                    .sized(1.3F, 0.9F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(MODID + ":wheelson"));
    /**
     * Large 3.6 by 2.4 block MISC entity, tracked out to 12 chunks and synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SupportHelicopterEntity>> SUPPORT_HELICOPTER = ENTITY_TYPES.register(
            "support_helicopter",
            () -> EntityType.Builder
                    .of(SupportHelicopterEntity::new, MobCategory.MISC)
                    .sized(3.6F, 2.4F)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .build(MODID + ":support_helicopter"));
    /**
     * Declared between entity fields, but field order does not matter, because the item suppliers
     * run only when the register fires.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    /**
     * Tracked farther than the other types (32 chunks) and synced every tick, for smoother
     * movement at range; its attributes are built in registerEntityAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TacticalUnitEntity>> TACTICAL_UNIT = ENTITY_TYPES.register(
            "tactical_unit",
            () -> EntityType.Builder.of(TacticalUnitEntity::new, MobCategory.MISC)
                    .sized(2.0F, 1.0F)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(MODID + ":tactical_unit")
    );
    /**
     * Limited to one per stack, unlike the sentry, wheelson controller and minigun below, which
     * keep the default stack size.
     */
    public static final DeferredItem<Item> CONTROLLER = ITEMS.register("killstreak_controller",
            () -> new KillstreakControllerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SENTRY_GUN = ITEMS.register("sentry_gun",
            () -> new SentryTurretItem(new Item.Properties()));
    public static final DeferredItem<Item> WHEELSON_CONTROLLER = ITEMS.register("wheelson_controller",
            () -> new WheelsonControllerItem(new Item.Properties()));
    public static final DeferredItem<Item> M134_MINIGUN = ITEMS.register("m134_minigun",
            () -> new MinigunItem(new Item.Properties()));
    /**
     * Reward cards stack to one, so each card stays its own stack.
     */
    public static final DeferredItem<Item> CARE_PACKAGE_REWARD = ITEMS.register("care_package_reward",
            () -> new RewardCardItem(new Item.Properties().stacksTo(1)));
    /**
     * These three items share the TacticalEquipmentItem class and differ only by the string
     * passed, which matches each registry name.
     */
    public static final DeferredItem<Item> DESIGNATOR = ITEMS.register("designator",
            () -> new TacticalEquipmentItem(new Item.Properties(), "designator"));
    public static final DeferredItem<Item> DROP_MARKER = ITEMS.register("drop_marker",
            () -> new TacticalEquipmentItem(new Item.Properties(), "drop_marker"));
    public static final DeferredItem<Item> CLUSTER_MINE = ITEMS.register("cluster_mine",
            () -> new TacticalEquipmentItem(new Item.Properties(), "cluster_mine"));

    /**
     * Order matters only in that every register and listener must be attached here, before the mod
     * bus posts its registration events; anything attached later would miss them.
     */
    public ZalvinexMod(IEventBus modEventBus, ModContainer container) {
        // The client config uses the default file name, while the server config is given an
        // explicit name built from MODID, which comes out as zalvinex-server.toml.
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.CLIENT, NativePresentationConfig.SPEC);
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER, StreakServerConfig.SPEC, MODID+"-server.toml");
        // Added to the mod bus, where config load events are posted, so StreakServerConfig can
        // refresh its values when the file is read or changed.
        modEventBus.addListener(StreakServerConfig::reloaded);
        // init is called before the MATERIALS register is attached, so anything it sets up exists
        // before that register fires.
        ArmorKit.init();
        ArmorKit.MATERIALS.register(modEventBus);
        KillstreakContent.register(modEventBus);
        NativeAudio.init();
        // Two statements share this line: sounds are attached first, then items.
        StreakSounds.REGISTER.register(modEventBus); ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        // Both are mod bus events: payload registration happens during network setup, and
        // attribute creation happens once the entity types exist.
        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::registerEntityAttributes);
        // Game bus, not the mod bus, so this instance's handlers receive in-game events; the
        // payload handlers below call KillstreakService's static methods separately.
        NeoForge.EVENT_BUS.register(new KillstreakService());
        OptionalIntegrations.register();
    }

    /**
     * Declares every server-bound packet with a handler and, on a dedicated server, the
     * client-bound packets with empty handlers.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar uses NETWORK_VERSION.
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        // Each server-bound handler uses enqueueWork so the service call runs on the main server
        // thread and not the network thread; the instanceof test skips a null or non-server
        // player, so nothing runs for it.
        registrar.playToServer(ResearchActionPayload.TYPE, ResearchActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) ResearchSystem.action(serverPlayer, payload);
                }));
        registrar.playToServer(RequestWhitelistPayload.TYPE, RequestWhitelistPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) FriendlyPlayers.uiRequest(serverPlayer, payload);
                }));
        registrar.playToServer(WhitelistActionPayload.TYPE, WhitelistActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) FriendlyPlayers.uiAction(serverPlayer, payload);
                }));
        // Only the gate value from the payload is passed on; TacticalRuntime receives it with the
        // player who sent it.
        registrar.playToServer(NativeVoiceFinishedPayload.TYPE, NativeVoiceFinishedPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                        TacticalRuntime.voiceFinished(serverPlayer, payload.gate());
                }));
        // The slot number is passed from the client packet as received.
        registrar.playToServer(UseKillstreakPayload.TYPE, UseKillstreakPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                        KillstreakService.useSlot(serverPlayer, payload.slot());
                }));
        // These tactical payloads are written with their full names because they are not imported
        // above.
        registrar.playToServer(net.zalvinex.universal.TacticalControlPayload.TYPE,
                net.zalvinex.universal.TacticalControlPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer sp)
                        TacticalRuntime.control(sp, payload);
                }));
        registrar.playToServer(net.zalvinex.universal.TacticalTargetPayload.TYPE,
                net.zalvinex.universal.TacticalTargetPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer sp)
                        TacticalRuntime.target(sp, payload);
                }));
        // openScreen tells the service whether the client asked for the terminal screen to open,
        // or only for the state.
        registrar.playToServer(RequestTerminalStatePayload.TYPE, RequestTerminalStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                        KillstreakService.sendTerminalState(serverPlayer, payload.openScreen());
                }));
        registrar.playToServer(SaveKillstreakLoadoutPayload.TYPE, SaveKillstreakLoadoutPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                        KillstreakService.saveTerminalSelection(serverPlayer, payload);
                }));
        // On a dedicated server these client-bound types are still registered so the server knows
        // each type and codec when sending them; the handlers are empty because such a server
        // never receives them.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            registrar.playToClient(ResearchStatePayload.TYPE, ResearchStatePayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(WhitelistStatePayload.TYPE, WhitelistStatePayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(NativeFxPayload.TYPE, NativeFxPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(AircraftCrashPayload.TYPE, AircraftCrashPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(NativeVoicePayload.TYPE, NativeVoicePayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TerminalStatePayload.TYPE, TerminalStatePayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TacticalViewPayload.TYPE, TacticalViewPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TacticalMapPayload.TYPE, TacticalMapPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(RadarPayload.TYPE, RadarPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(BonusStatePayload.TYPE, BonusStatePayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(StreakImpactPayload.TYPE, StreakImpactPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(StreakEarnedPayload.TYPE, StreakEarnedPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TacticalTargetResultPayload.TYPE, TacticalTargetResultPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TacticalMapContactsPayload.TYPE, TacticalMapContactsPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(MgbEffectPayload.TYPE, MgbEffectPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(MgbCountdownPayload.TYPE, MgbCountdownPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(StreakPresentationPayload.TYPE, StreakPresentationPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(SupportAudioPayload.TYPE, SupportAudioPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(SupportSoundPayload.TYPE, SupportSoundPayload.STREAM_CODEC, (payload, context) -> {});
            registrar.playToClient(TracerPayload.TYPE, TracerPayload.STREAM_CODEC, (payload, context) -> {});
        }
    }

    /**
     * Runs after the entity types are registered, which is why get() can be called on the holders
     * here.
     */
    private void registerEntityAttributes(EntityAttributeCreationEvent event) {
        // Starts from the base mob attributes and adds 100 health, 0.25 speed, a 160-block follow
        // range, full knockback resistance and a one-block step height.
        event.put(TACTICAL_UNIT.get(), Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 160D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .build());
        // Wheelson supplies its own attribute builder instead of one built inline.
        event.put(WHEELSON.get(), WheelsonEntity.createAttributes().build());
        // The helicopter gets the base mob attributes with no changes, so its values are the
        // standard defaults.
        event.put(SUPPORT_HELICOPTER.get(), Mob.createMobAttributes().build());
    }
}
