/*
 * Base for pluggable robot components that share the robot and the BattleState. Subclasses must
 * implement update and can override tick, the event handlers and paint, which do nothing by
 * default.
 */
package app.targeting;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public abstract class BaseComponent {
    protected final TeamRobot robot;
    protected final BattleState state;

    public int slot = 0;
    public boolean active = false;

    public BaseComponent(TeamRobot robot, BattleState state) {
        this.robot = robot;
        this.state = state;
    }

    public void reset() {
    } // set initial state, clean up for new round
    /**
     * The only abstract method; each subclass has to supply it.
     */
    public abstract void update();
    public void tick() {
    }

    public void onScannedRobot(ScannedRobotEvent e) {
    } // override depending on which events we want to receive
    public void onHitByBullet(HitByBulletEvent e) {
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
    }

    public void onHitRobot(HitRobotEvent e) {
    }

    public void paint(Graphics2D g) {
    }
}
