package app.targeting;

import java.util.HashMap;

/**
 * What the components share: every scanned robot's EnemyInfo by name, the current target and the
 * name of the last round's target.
 */
public class BattleState extends HashMap {
    public EnemyInfo target;
    public String lastTarget;
}
