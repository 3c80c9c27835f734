/*
 * Batches per-tick missile state for one dimension so clients can render missiles. The payload
 * holds a server tick number, a list of missile states and a list of removed missile UUIDs. The
 * record constructor copies both lists and caps them at 128 states and 4096 removals. read checks
 * each count against the same caps before allocating. On the client, handle gives the whole batch
 * to MathematicalMissileVisuals.accept.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.MathematicalMissileVisuals;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * MAX_STATES (128) is enforced both when building a payload and when decoding one, so a sender has
 * to split larger batches across several packets.
 */
public record MathematicalMissilePayload(ResourceLocation dimension, long tick, List<State> states, List<UUID> removed) implements CustomPacketPayload { public static final int MAX_STATES = 128;
 /**
  * Previous and current position and rotation let the client interpolate between ticks. The three
  * engine ages are doubles. Every scale passes through MianbaoRackScale.clamp, including decoded
  * ones. The shorter constructor uses a scale of 1F.
  */
 public record State(UUID id, ResourceLocation type, Vec3 previous, Vec3 position, Vec3 velocity, float yaw, float pitch, float previousYaw, float previousPitch, int age, double airEngineAge, double groundEngineAge, double cruiseEngineAge, float scale) { public State { scale = MianbaoRackScale.clamp(scale); } public State(UUID id, ResourceLocation type, Vec3 previous, Vec3 position, Vec3 velocity, float yaw, float pitch, float previousYaw, float previousPitch, int age, double airEngineAge, double groundEngineAge, double cruiseEngineAge) { this(id, type, previous, position, velocity, yaw, pitch, previousYaw, previousPitch, age, airEngineAge, groundEngineAge, cruiseEngineAge, 1F); } }
 /**
  * List.copyOf makes both lists immutable snapshots and rejects null elements. A caller passing
  * 129 states or 4097 removals gets an IllegalArgumentException before anything is sent.
  */
 public MathematicalMissilePayload { states = List.copyOf(states); removed = List.copyOf(removed); if (states.size() > MAX_STATES || removed.size() > 4096) throw new IllegalArgumentException("Missile packet too large"); }
 public static final Type<MathematicalMissilePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "mathematical_missiles")); public static final StreamCodec<RegistryFriendlyByteBuf, MathematicalMissilePayload> STREAM_CODEC = StreamCodec.of(MathematicalMissilePayload::write, MathematicalMissilePayload::read);
 /**
  * Each state is written field by field. The removed UUIDs follow after their own VarInt count.
  * count() rejects negative or over-limit sizes before any ArrayList is sized from them. For
  * example, a decoded state count of 200 throws "Invalid missile count" instead of reading 200
  * entries.
  */
 private static void write(RegistryFriendlyByteBuf b, MathematicalMissilePayload p){b.writeResourceLocation(p.dimension);b.writeLong(p.tick);b.writeVarInt(p.states.size()); for(State s:p.states){b.writeUUID(s.id);b.writeResourceLocation(s.type);vec(b,s.previous);vec(b,s.position);vec(b,s.velocity);b.writeFloat(s.yaw);b.writeFloat(s.pitch);b.writeFloat(s.previousYaw);b.writeFloat(s.previousPitch);b.writeVarInt(s.age);b.writeDouble(s.airEngineAge);b.writeDouble(s.groundEngineAge);b.writeDouble(s.cruiseEngineAge);b.writeFloat(s.scale);}b.writeVarInt(p.removed.size());p.removed.forEach(b::writeUUID);} private static MathematicalMissilePayload read(RegistryFriendlyByteBuf b){var d=b.readResourceLocation();var t=b.readLong();int n=count(b,MAX_STATES);var list=new ArrayList<State>(n); for(int i=0;i<n;i++)list.add(new State(b.readUUID(),b.readResourceLocation(),vec(b),vec(b),vec(b),b.readFloat(),b.readFloat(),b.readFloat(),b.readFloat(),b.readVarInt(),b.readDouble(),b.readDouble(),b.readDouble(),b.readFloat()));n=count(b,4096);var rem=new ArrayList<UUID>(n);for(int i=0;i<n;i++)rem.add(b.readUUID());return new MathematicalMissilePayload(d,t,list,rem);} private static int count(RegistryFriendlyByteBuf b,int max){int n=b.readVarInt();if(n<0||n>max)throw new IllegalArgumentException("Invalid missile count");return n;} private static void vec(RegistryFriendlyByteBuf b,Vec3 v){b.writeDouble(v.x);b.writeDouble(v.y);b.writeDouble(v.z);} private static Vec3 vec(RegistryFriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());} @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
 /**
  * The dist check runs inside the queued task, so on a dedicated server the work is queued and
  * then does nothing.
  */
 public static void handle(MathematicalMissilePayload payload, IPayloadContext context){context.enqueueWork(()->{if(FMLEnvironment.dist==Dist.CLIENT)MathematicalMissileVisuals.accept(payload);});}}
