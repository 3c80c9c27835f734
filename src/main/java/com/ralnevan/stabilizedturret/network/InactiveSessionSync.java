package com.ralnevan.stabilizedturret.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Suppresses repeated inactive updates only while the same player remains in
 * the same dimension. Any player, dimension, or activity change sends again.
 */
final class InactiveSessionSync<K> {
  private record Context(Object player, Object dimension, boolean active) {}

  private final Map<K, Context> sent = new HashMap<>();

  boolean shouldSend(K id, Object player, Object dimension, boolean active) {
    Context previous = sent.get(id);
    // The player is compared by identity and the dimension by equals(). A different player object
    // sends again even if it is equal.
    if (!active && previous != null && !previous.active
        && previous.player == player && Objects.equals(previous.dimension, dimension)) {
      return false;
    }
    // Active updates are always sent and recorded, so the first inactive update after one still
    // goes out.
    sent.put(id, new Context(player, dimension, active));
    return true;
  }

  /**
   * After forget(), the next update for this id is sent whatever its state.
   */
  void forget(K id) { sent.remove(id); }
  void clear() { sent.clear(); }
}
