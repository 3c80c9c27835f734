/*
 * Converts engine control settings between their in-memory record, a network byte buffer and a
 * saved NBT compound. write and read must visit the fields in exactly the same order, because the
 * buffer carries no field names. read rejects behavior counts outside 1 to 64 and chord sizes
 * outside 0 to 8. load reads each stored float through value, which clamps it to a range and falls
 * back to a default when it is missing or not finite. When the behavior list is absent, load
 * rebuilds behaviors from per-direction keys through migrate and legacy, and redstone channels
 * travel as two optional item stacks in both forms.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;
import com.ralnevan.stabilizedturret.content.turbine.EngineDriveBehavior;
import com.ralnevan.stabilizedturret.content.turbine.EngineRedstoneChannel;
import com.ralnevan.stabilizedturret.content.turbine.EngineTransitionRule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class EngineSettingsCodec {
  private EngineSettingsCodec() {}

  /**
   * Fields go out in a fixed order that read mirrors. Adding or reordering a field here needs the
   * same change in read, or every later value is misread. The 64-character limit on key strings
   * matches readUtf(64) on the reading side.
   */
  public static void write(RegistryFriendlyByteBuf buffer, EngineControlSettings settings) {
    buffer.writeFloat(settings.soundVolume());
    buffer.writeUtf(settings.engineToggleKey(), 64);
    buffer.writeBoolean(settings.soundRpmEnabled());
    buffer.writeFloat(settings.soundRpmAcceleration());
    buffer.writeFloat(settings.soundRpmDeceleration());
    buffer.writeFloat(settings.soundMaxRpm());
    // The count comes before the entries so read knows how many to decode. read accepts only 1 to
    // 64 behaviors and 0 to 8 keys per behavior.
    buffer.writeVarInt(settings.behaviors().size());
    for (EngineDriveBehavior behavior : settings.behaviors()) {
      buffer.writeVarInt(behavior.keys().size());
      for (String key : behavior.keys()) buffer.writeUtf(key, 64);
      buffer.writeFloat(behavior.leftSpeed());
      buffer.writeFloat(behavior.leftAcceleration());
      buffer.writeFloat(behavior.leftDeceleration());
      buffer.writeFloat(behavior.rightSpeed());
      buffer.writeFloat(behavior.rightAcceleration());
      buffer.writeFloat(behavior.rightDeceleration());
      // Transition rules travel as enum ordinals and read maps them back through
      // EngineTransitionRule.network, so the order of the enum constants is part of the wire
      // format.
      buffer.writeVarInt(behavior.enteringRates().ordinal());
      buffer.writeVarInt(behavior.leavingRates().ordinal());
      writeChannel(buffer, behavior.redstoneChannel());
    }
    // The toggle channel goes after all behaviors, matching the final readChannel call in read.
    writeChannel(buffer, settings.toggleChannel());
  }

  public static EngineControlSettings read(RegistryFriendlyByteBuf buffer) {
    float volume = buffer.readFloat();
    String toggle = buffer.readUtf(64);
    boolean soundRpmEnabled = buffer.readBoolean();
    float soundRpmAcceleration = buffer.readFloat();
    float soundRpmDeceleration = buffer.readFloat();
    float soundMaxRpm = buffer.readFloat();
    int count = buffer.readVarInt();
    // Both bounds are checked before any list is allocated, so a count of 0 or 65 throws
    // immediately.
    if (count < 1 || count > 64) throw new IllegalArgumentException("Invalid engine behavior count");
    var behaviors = new java.util.ArrayList<EngineDriveBehavior>(count);
    for (int i = 0; i < count; i++) {
      int keyCount = buffer.readVarInt();
      if (keyCount < 0 || keyCount > 8) throw new IllegalArgumentException("Invalid engine chord size");
      var keys = new java.util.ArrayList<String>(keyCount);
      for (int k = 0; k < keyCount; k++) keys.add(buffer.readUtf(64));
      // Java evaluates constructor arguments left to right, so the six floats are consumed as left
      // speed, acceleration and deceleration, then the right side, which is the order write emits
      // them. The two rule ordinals and the behavior's channel follow.
      behaviors.add(new EngineDriveBehavior(keys, buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
          EngineTransitionRule.network(buffer.readVarInt()), EngineTransitionRule.network(buffer.readVarInt()), readChannel(buffer)));
    }
    // This readChannel runs after the loop and so picks up the toggle channel written last.
    return new EngineControlSettings(volume, toggle, behaviors, soundRpmEnabled, soundRpmAcceleration, soundRpmDeceleration, soundMaxRpm, readChannel(buffer));
  }

  /**
   * Uses RegistryAccess.EMPTY as the lookup provider for serializing the channel item stacks.
   */
  public static void save(CompoundTag tag, EngineControlSettings settings) {
    save(tag, settings, net.minecraft.core.RegistryAccess.EMPTY);
  }

  public static void save(CompoundTag tag, EngineControlSettings settings, net.minecraft.core.HolderLookup.Provider registries) {
    tag.putFloat("SoundVolume", settings.soundVolume());
    tag.putString("EngineToggleKey", settings.engineToggleKey());
    tag.putBoolean("SoundRpmEnabled", settings.soundRpmEnabled());
    tag.putFloat("SoundRpmAcceleration", settings.soundRpmAcceleration());
    tag.putFloat("SoundRpmDeceleration", settings.soundRpmDeceleration());
    // load uses SoundRpmRate only as the fallback for the two split rates. Removing it means a tag
    // that is saved into again carries only the split values.
    tag.remove("SoundRpmRate");
    tag.putFloat("SoundMaxRpm", settings.soundMaxRpm());
    saveChannel(tag, "EngineToggleChannel", settings.toggleChannel(), registries);
    var behaviors = new ListTag();
    for (EngineDriveBehavior behavior : settings.behaviors()) {
      var entry = new CompoundTag();
      var keys = new ListTag();
      for (String key : behavior.keys()) keys.add(StringTag.valueOf(key));
      entry.put("Keys", keys);
      entry.putFloat("LeftSpeed", behavior.leftSpeed());
      entry.putFloat("LeftAcceleration", behavior.leftAcceleration());
      entry.putFloat("LeftDeceleration", behavior.leftDeceleration());
      entry.putFloat("RightSpeed", behavior.rightSpeed());
      entry.putFloat("RightAcceleration", behavior.rightAcceleration());
      entry.putFloat("RightDeceleration", behavior.rightDeceleration());
      // Rules are stored as int ordinals, and load turns them back through
      // EngineTransitionRule.stored.
      entry.putInt("EnteringRates", behavior.enteringRates().ordinal());
      entry.putInt("LeavingRates", behavior.leavingRates().ordinal());
      // saveChannel removes this key instead of writing it when the channel is not configured.
      saveChannel(entry, "RedstoneChannel", behavior.redstoneChannel(), registries);
      behaviors.add(entry);
    }
    tag.put("EngineBehaviors", behaviors);
  }

  public static EngineControlSettings load(CompoundTag tag) {
    return load(tag, net.minecraft.core.RegistryAccess.EMPTY);
  }

  /**
   * The numbers passed to contains and getList are NBT type ids: 8 for string, 9 for list, 10 for
   * compound and 99 for any numeric type.
   */
  public static EngineControlSettings load(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    // Volume defaults to 150 and is clamped to 0..300, so a stored 450 loads as 300.
    float volume = value(tag, "SoundVolume", 150F, 0F, 300F);
    // Without a list under EngineBehaviors, the tag is read in the per-direction key layout that
    // migrate understands.
    if (!tag.contains("EngineBehaviors", 9)) return migrate(tag, volume);
    var entries = tag.getList("EngineBehaviors", 10);
    var behaviors = new java.util.ArrayList<EngineDriveBehavior>();
    // At most 64 entries are read, which is the same cap read enforces on the network.
    for (int i = 0; i < Math.min(entries.size(), 64); i++) {
      var entry = entries.getCompound(i);
      var storedKeys = entry.getList("Keys", 8);
      var keys = new java.util.ArrayList<String>();
      // Only the first 8 stored keys are looked at. Empty keys, keys over 64 characters and
      // repeated keys are dropped, so ["W", "", "W", "A"] loads as ["W", "A"].
      for (int k = 0; k < Math.min(storedKeys.size(), 8); k++) {
        String key = storedKeys.getString(k);
        if (!key.isEmpty() && key.length() <= 64 && !keys.contains(key)) keys.add(key);
      }
      // Speeds default to 256 within -1024..1024, and rates default to 128 within 0..1024.
      behaviors.add(new EngineDriveBehavior(keys,
          value(entry, "LeftSpeed", 256F, -1024F, 1024F), value(entry, "LeftAcceleration", 128F, 0F, 1024F), value(entry, "LeftDeceleration", 128F, 0F, 1024F),
          value(entry, "RightSpeed", 256F, -1024F, 1024F), value(entry, "RightAcceleration", 128F, 0F, 1024F), value(entry, "RightDeceleration", 128F, 0F, 1024F),
          EngineTransitionRule.stored(entry.getInt("EnteringRates")), EngineTransitionRule.stored(entry.getInt("LeavingRates")), loadChannel(entry, "RedstoneChannel", registries)));
    }
    // Keeps at least one behavior, so an empty stored list loads the defaults and still satisfies
    // read's minimum of 1 when sent.
    if (behaviors.isEmpty()) behaviors.add(EngineDriveBehavior.defaults());
    String toggle = tag.getString("EngineToggleKey");
    // SoundRpmRate supplies the default for SoundRpmAcceleration and SoundRpmDeceleration only
    // when their own keys are missing; without it that default is 128.
    float legacySoundRate = value(tag, "SoundRpmRate", 128F, 0F, 1024F);
    // A toggle key longer than 64 characters is replaced by an empty string, keeping it within the
    // limit write uses.
    return new EngineControlSettings(volume, toggle.length() > 64 ? "" : toggle, behaviors,
        tag.getBoolean("SoundRpmEnabled"), value(tag, "SoundRpmAcceleration", legacySoundRate, 0F, 1024F),
        value(tag, "SoundRpmDeceleration", legacySoundRate, 0F, 1024F), value(tag, "SoundMaxRpm", 256F, 0F, 1024F),
        loadChannel(tag, "EngineToggleChannel", registries));
  }

  /**
   * Each channel is written as two item stacks with ItemStack.OPTIONAL_STREAM_CODEC, which also
   * encodes empty stacks. readChannel decodes them in the same first-then-second order.
   */
  private static void writeChannel(RegistryFriendlyByteBuf buffer, EngineRedstoneChannel channel) {
    net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, channel.first());
    net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, channel.second());
  }

  private static EngineRedstoneChannel readChannel(RegistryFriendlyByteBuf buffer) {
    return new EngineRedstoneChannel(net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
  }

  /**
   * An unconfigured channel removes any existing key, and loadChannel then returns
   * EngineRedstoneChannel.EMPTY for it.
   */
  private static void saveChannel(CompoundTag owner, String key, EngineRedstoneChannel channel, net.minecraft.core.HolderLookup.Provider registries) {
    if (!channel.configured()) {
      owner.remove(key);
      return;
    }
    var tag = new CompoundTag();
    tag.put("First", channel.first().saveOptional(registries));
    tag.put("Second", channel.second().saveOptional(registries));
    owner.put(key, tag);
  }

  /**
   * A missing or non-compound entry yields the empty channel. A missing First or Second compound
   * parses as an empty stack.
   */
  private static EngineRedstoneChannel loadChannel(CompoundTag owner, String key, net.minecraft.core.HolderLookup.Provider registries) {
    if (!owner.contains(key, 10)) return EngineRedstoneChannel.EMPTY;
    var tag = owner.getCompound(key);
    return new EngineRedstoneChannel(net.minecraft.world.item.ItemStack.parseOptional(registries, tag.getCompound("First")), net.minecraft.world.item.ItemStack.parseOptional(registries, tag.getCompound("Second")));
  }

  /**
   * Rebuilds drive behaviors from four direction keys stored under AdvancedRemoteKey_0 to _3, and
   * takes the toggle key from _4. DriveSpeed is the fallback for ForwardSpeed and ReverseSpeed,
   * and Acceleration is the fallback for each per-direction rate. For example, a tag with only
   * DriveSpeed 200 gives f = r = 200.
   */
  private static EngineControlSettings migrate(CompoundTag tag, float volume) {
    String forward = tag.getString("AdvancedRemoteKey_0");
    String reverse = tag.getString("AdvancedRemoteKey_1");
    String left = tag.getString("AdvancedRemoteKey_2");
    String right = tag.getString("AdvancedRemoteKey_3");
    float speed = value(tag, "DriveSpeed", 256F, 0F, 1024F);
    float f = value(tag, "ForwardSpeed", speed, 0F, 1024F);
    float r = value(tag, "ReverseSpeed", speed, 0F, 1024F);
    float t = value(tag, "TurnSpeed", 128F, 0F, 1024F);
    float rate = value(tag, "Acceleration", 128F, 0F, 1024F);
    float fa = value(tag, "ForwardAcceleration", rate, 0F, 1024F);
    float fd = value(tag, "ForwardDeceleration", rate, 0F, 1024F);
    float ra = value(tag, "ReverseAcceleration", rate, 0F, 1024F);
    float rd = value(tag, "ReverseDeceleration", rate, 0F, 1024F);
    float ta = value(tag, "TurnAcceleration", rate, 0F, 1024F);
    float td = value(tag, "TurnDeceleration", rate, 0F, 1024F);
    var behaviors = new java.util.ArrayList<EngineDriveBehavior>();
    // Single keys drive both sides forward, both in reverse, or opposite ways to turn. Two-key
    // chords hold one side at 0 so the other side pivots; for example, forward+left gives left 0
    // and right f.
    legacy(behaviors, java.util.List.of(forward), f, f, fa, fd);
    legacy(behaviors, java.util.List.of(reverse), -r, -r, ra, rd);
    legacy(behaviors, java.util.List.of(left), -t, t, ta, td);
    legacy(behaviors, java.util.List.of(right), t, -t, ta, td);
    legacy(behaviors, java.util.List.of(forward, left), 0F, f, fa, fd);
    legacy(behaviors, java.util.List.of(forward, right), f, 0F, fa, fd);
    legacy(behaviors, java.util.List.of(reverse, left), -r, 0F, ra, rd);
    legacy(behaviors, java.util.List.of(reverse, right), 0F, -r, ra, rd);
    // If every key was empty or too long, legacy added nothing, so the default behavior is used.
    if (behaviors.isEmpty()) behaviors.add(EngineDriveBehavior.defaults());
    String toggle = tag.getString("AdvancedRemoteKey_4");
    return new EngineControlSettings(volume, toggle.length() > 64 ? "" : toggle, behaviors);
  }

  /**
   * Skips the behavior when any key is empty or over 64 characters, so a chord needs both of its
   * keys bound. distinct collapses a chord whose two keys are equal into a single-key behavior.
   * Both sides get the same acceleration and deceleration.
   */
  private static void legacy(java.util.List<EngineDriveBehavior> behaviors, java.util.List<String> keys, float left, float right, float acceleration, float deceleration) {
    if (keys.stream().anyMatch(k -> k.isEmpty() || k.length() > 64)) return;
    behaviors.add(new EngineDriveBehavior(keys.stream().distinct().toList(), left, acceleration, deceleration, right, acceleration, deceleration));
  }

  /**
   * Accepts any numeric tag type and clamps the value into [min, max], so with range 0..300 a
   * stored -5 becomes 0. A NaN or infinite value returns the fallback, and the fallback itself is
   * not clamped.
   */
  private static float value(CompoundTag tag, String key, float fallback, float min, float max) {
    float value = tag.contains(key, 99) ? tag.getFloat(key) : fallback;
    return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
  }
}
