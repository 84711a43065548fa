/*
 * Carries one entity's tactical view state (mode, timers, weapon selection, health, counts, aim
 * angles, speed and per-weapon reload and ammo arrays) as a custom payload, with a stream codec
 * that writes and reads the fields in one fixed order. The overloads feed into each other and end
 * in the canonical constructor, filling absent values with zeros, fresh three-slot reload arrays,
 * the default magazine table and zero capabilities. The compact constructor's three-slot rule is
 * what lets the codec send the arrays without a length prefix.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tactical view state sent to the client, including the weapon index and the three
 * per-weapon reload timers and ammo counts.
 */
public record TacticalViewPayload(int entityId, String mode, int remaining,
		int weapon, int health, boolean thermal, int rockets, int flares,
		float yaw, float pitch, int cooldown, int rocketCooldown, float speed,
		int[] reloads, int[] ammo, int capabilities) implements CustomPacketPayload {
	/**
	 * The client matches incoming packets by this id, so both sides need the same namespace and
	 * path.
	 */
	public static final Type<TacticalViewPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "view_v2"));
	/**
	 * The decoder reads fields in exactly this write order; moving, adding or removing a field on
	 * one side only shifts every later read.
	 */
	public static final StreamCodec<ByteBuf, TacticalViewPayload> STREAM_CODEC = StreamCodec.of((b,p)-> {
		b.writeInt(p.entityId); ByteBufCodecs.STRING_UTF8.encode(b,p.mode); b.writeInt(p.remaining); b.writeInt(p.weapon); b.writeInt(p.health);
		b.writeBoolean(p.thermal); b.writeInt(p.rockets); b.writeInt(p.flares); b.writeFloat(p.yaw); b.writeFloat(p.pitch);
		b.writeInt(p.cooldown); b.writeInt(p.rocketCooldown); b.writeFloat(p.speed);
		// No length is written, so the decoder's fixed three reads per array depend on the compact
		// constructor having rejected any other length.
		for (int value : p.reloads) b.writeInt(value);
		for (int value : p.ammo) b.writeInt(value);
		b.writeInt(p.capabilities);
	},
		b -> {
			// The value read as ticks is the remaining field.
			int id = b.readInt(); String mode = ByteBufCodecs.STRING_UTF8.decode(b); int ticks = b.readInt(); int weapon = b.readInt(); int health = b.readInt();
			boolean thermal = b.readBoolean(); int rockets = b.readInt(); int flares = b.readInt(); float yaw = b.readFloat(); float pitch = b.readFloat();
			// Reading exactly three ints for each array, then capabilities, mirrors the encoder's
			// layout.
			int cooldown = b.readInt(); int rocketCooldown = b.readInt(); float speed = b.readFloat(); int[] reloads={b.readInt(),b.readInt(),b.readInt()}; int[] ammo={b.readInt(),b.readInt(),b.readInt()}; int capabilities=b.readInt();
			return new TacticalViewPayload(id,mode,ticks,weapon,health,thermal,rockets,flares,yaw,pitch,cooldown,rocketCooldown,speed,reloads,ammo,capabilities);
		});
	/** Constructor without capabilities; they default to 0. */
	public TacticalViewPayload(int entityId,String mode,int remaining,int weapon,int health,boolean thermal,int rockets,int flares,float yaw,float pitch,int cooldown,int rocketCooldown,float speed,int[] reloads,int[] ammo){
		this(entityId,mode,remaining,weapon,health,thermal,rockets,flares,yaw,pitch,cooldown,rocketCooldown,speed,reloads,ammo,0);
	}
	/** Constructor that fills ammo with the default magazine sizes. */
	public TacticalViewPayload(int entityId,String mode,int remaining,int weapon,int health,boolean thermal,int rockets,int flares,float yaw,float pitch,int cooldown,int rocketCooldown,float speed,int[] reloads){
		// The magazine table goes through the canonical constructor, so it must hold three entries
		// or construction throws, and the record keeps its own clone of it.
		this(entityId,mode,remaining,weapon,health,thermal,rockets,flares,yaw,pitch,cooldown,rocketCooldown,speed,reloads,StreakWeaponProfiles.MAGAZINE);
	}
	/** Constructor for minimal thermal/health view snapshots. */
	public TacticalViewPayload(int entityId,String mode,int remaining,int weapon,int health,boolean thermal){
		// A new zeroed three-slot array means no weapon is shown reloading.
		this(entityId,mode,remaining,weapon,health,thermal,0,0,0,0,0,0,0,new int[3]);
	}
	/** Constructor for snapshots with rocket and flare counts only. */
	public TacticalViewPayload(int entityId,String mode,int remaining,int weapon,int health,boolean thermal,int rockets,int flares){
		this(entityId,mode,remaining,weapon,health,thermal,rockets,flares,0,0,0,0,0,new int[3]);
	}
	/**
	 * Every constructor path ends here, so a payload always has three-slot arrays and a weapon
	 * between 0 and 4; for example weapon 5 throws. Cloning keeps later edits to the caller's
	 * arrays from changing a payload that has been built or queued.
	 */
	public TacticalViewPayload{ if(reloads.length!=3||ammo.length!=3||weapon<0||weapon>4) throw new IllegalArgumentException("Three gunship weapons required"); reloads=reloads.clone(); ammo=ammo.clone(); }
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
