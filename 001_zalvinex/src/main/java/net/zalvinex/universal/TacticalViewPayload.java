/*
 * Carries a snapshot of one tactical unit's view state to the client: the entity id, a mode
 * string, a remaining count, the selected weapon, health, the thermal flag, rocket and flare
 * counts, yaw and pitch, two cooldowns, speed, and a reload and ammo value for each of three
 * weapons. The codec writes the fields in a fixed order and reads them back in the same order.
 * Neither array has its length written, so both sides rely on the compact constructor's rule of
 * exactly three entries.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TacticalViewPayload(int entityId, String mode, int remaining, int weapon, int health,
                                  boolean thermal, int rockets, int flares, float yaw, float pitch,
                                  int cooldown, int rocketCooldown, float speed, int[] reloads, int[] ammo)
        implements CustomPacketPayload {
    public static final Type<TacticalViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "view"));
    /**
     * The encoder writes every array element, and the decoder reads exactly three ints per array.
     * These match only because the compact constructor rejects any other length.
     */
    public static final StreamCodec<ByteBuf, TacticalViewPayload> STREAM_CODEC = StreamCodec.of(
            (b,p)->{
                b.writeInt(p.entityId); ByteBufCodecs.STRING_UTF8.encode(b,p.mode); b.writeInt(p.remaining);
                b.writeInt(p.weapon); b.writeInt(p.health); b.writeBoolean(p.thermal); b.writeInt(p.rockets);
                b.writeInt(p.flares); b.writeFloat(p.yaw); b.writeFloat(p.pitch); b.writeInt(p.cooldown);
                b.writeInt(p.rocketCooldown); b.writeFloat(p.speed); for (int v: p.reloads) b.writeInt(v);
                for (int v: p.ammo) b.writeInt(v);
            },
            b->new TacticalViewPayload(b.readInt(), ByteBufCodecs.STRING_UTF8.decode(b), b.readInt(),
                    b.readInt(), b.readInt(), b.readBoolean(), b.readInt(), b.readInt(), b.readFloat(),
                    b.readFloat(), b.readInt(), b.readInt(), b.readFloat(),
                    new int[]{b.readInt(),b.readInt(),b.readInt()}, new int[]{b.readInt(),b.readInt(),b.readInt()}));
    /**
     * Fills ammo with StreakWeaponProfiles.MAGAZINE. The compact constructor copies that array, so
     * the payload never holds the shared array itself.
     */
    public TacticalViewPayload(int entityId, String mode, int remaining, int weapon, int health,
                               boolean thermal, int rockets, int flares, float yaw,
                               float pitch, int cooldown, int rocketCooldown, float speed, int[] reloads) {
        this(entityId,mode,remaining,weapon,health,thermal,rockets,flares,yaw,pitch,
                cooldown,rocketCooldown,speed,reloads,StreakWeaponProfiles.MAGAZINE);
    }
    /**
     * These shorter forms zero every numeric field they omit and pass new int[3] as reloads. For
     * example, (id, "x", 40, 1, 20, false) gives remaining 40, rockets 0, flares 0 and reloads
     * {0,0,0}, then falls through to the magazine default for ammo.
     */
    public TacticalViewPayload(int id,String mode,int ticks,int weapon,int health,boolean thermal){this(id,mode,ticks,weapon,health,thermal,0,0,0,0,0,0,0,new int[3]);}    public TacticalViewPayload(int id, String mode, int ticks, int weapon, int health, boolean thermal, int rockets, int flares){this(id,mode,ticks,weapon,health,thermal,rockets,flares,0,0,0,0,0,new int[3]);}
    /**
     * Checks both lengths before cloning, so a wrong length fails here rather than being cut short
     * or over-read by the codec. The clones keep later changes to the caller's arrays out of the
     * payload.
     */
    public TacticalViewPayload { if(reloads.length!=3||ammo.length!=3) throw new IllegalArgumentException("Three gunship weapons required"); reloads=reloads.clone(); ammo=ammo.clone(); }
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
