/*
 * Listens on Create redstone link frequencies for a turbine's control channels and reports which
 * are powered. On the first server tick after creation or close, tick registers one receiver for
 * the toggle channel, then one per drive behavior in order, so index 0 is the toggle and index i+1
 * is behavior i. Every tenth game tick after that it asks the network handler to refresh the
 * configured receivers. close unregisters them and sets dirty, so the next tick builds the list
 * again.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

import org.apache.commons.lang3.tuple.Pair;

final class EngineRedstoneInputs {
  private final GasTurbineBlockEntity owner;
  private final List<Receiver> receivers = new ArrayList<>();
  /**
   * Starts true so powered returns false until the first tick has built the receivers.
   */
  private boolean dirty = true;

  EngineRedstoneInputs(GasTurbineBlockEntity owner) {
    this.owner = owner;
  }

  void invalidate() {
    close();
  }

  void tick() {
    // Only the control part on the server owns receivers; client or non-control parts do nothing
    // here.
    if (owner.getLevel() == null
        || owner.getLevel().isClientSide
        || !owner.isControlPart()) return;
    if (dirty) {
      dirty = false;
      add(owner.getControlSettings().toggleChannel());
      for (EngineDriveBehavior behavior : owner.getControlSettings().behaviors()) {
        add(behavior.redstoneChannel());
      }
    } else if (owner.getLevel().getGameTime() % 10L == 0L) {
      for (Receiver receiver : receivers) {
        if (receiver.channel.configured()) {
          Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(owner.getLevel(), receiver);
        }
      }
    }
  }

  private void add(EngineRedstoneChannel channel) {
    Receiver receiver = new Receiver(channel);
    receivers.add(receiver);
    // Unconfigured channels still take a list slot so indices stay aligned with behavior order,
    // but they never join the network.
    if (channel.configured()) {
      Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(owner.getLevel(), receiver);
    }
  }

  boolean powered(int index) {
    // False while dirty or when the index is past the end, e.g. index 3 with three receivers.
    return !dirty && index < receivers.size() && receivers.get(index).strength > 0;
  }

  void close() {
    if (owner.getLevel() != null && !owner.getLevel().isClientSide) {
      for (Receiver receiver : receivers) {
        if (receiver.channel.configured()) {
          Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(owner.getLevel(), receiver);
        }
      }
    }
    // Clearing and marking dirty happen even on the client or with no level, so the list is always
    // rebuilt afterwards.
    receivers.clear();
    dirty = true;
  }

  /**
   * Receive-only link: it transmits nothing, and its network key is the pair of frequencies from
   * its channel.
   */
  private final class Receiver extends LinkBehaviour {
    private final EngineRedstoneChannel channel;
    private final Couple<RedstoneLinkNetworkHandler.Frequency> frequency;
    private int strength;

    Receiver(EngineRedstoneChannel channel) {
      super(owner, Pair.of(null, null));
      this.channel = channel;
      frequency =
          Couple.create(
              RedstoneLinkNetworkHandler.Frequency.of(channel.first()),
              RedstoneLinkNetworkHandler.Frequency.of(channel.second()));
    }

    @Override
    public int getTransmittedStrength() {
      return 0;
    }

    @Override
    public void setReceivedStrength(int power) {
      // Power is ignored on an unconfigured channel, so such a slot always reads unpowered.
      strength = channel.configured() ? power : 0;
    }

    @Override
    public boolean isListening() {
      return channel.configured();
    }

    @Override
    public boolean isAlive() {
      // Reports dead once the turbine is removed, its chunk is unloaded, or another block entity
      // occupies its position.
      return !owner.isRemoved()
          && owner.getLevel() != null
          && owner.getLevel().hasChunkAt(owner.getBlockPos())
          && owner.getLevel().getBlockEntity(owner.getBlockPos()) == owner;
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
      return frequency;
    }

    @Override
    public BlockPos getLocation() {
      return owner.getBlockPos();
    }
  }
}
