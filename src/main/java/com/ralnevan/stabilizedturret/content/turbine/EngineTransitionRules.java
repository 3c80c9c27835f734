/*
 * Chooses which behavior's rates govern a transition: the incoming behavior's entering rule wins
 * unless it is DEFAULT, otherwise the outgoing behavior's leaving rule applies; INCOMING selects
 * to, anything else selects from.
 */
package com.ralnevan.stabilizedturret.content.turbine;

public final class EngineTransitionRules {
  private EngineTransitionRules() {}

  public static EngineDriveBehavior rates(EngineDriveBehavior from, EngineDriveBehavior to) {
    EngineTransitionRule rule =
        to.enteringRates() != EngineTransitionRule.DEFAULT
            ? to.enteringRates()
            : from.leavingRates();
    return rule == EngineTransitionRule.INCOMING ? to : from;
  }
}
