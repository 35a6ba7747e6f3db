/*
 * Picks a target among scanned enemies and runs an aim-then-fire cycle that spans ticks. Each tick
 * aimAndFire takes bullet power from getDanger and an absolute aim angle from getAim, both
 * supplied by subclasses, and turns the gun. It fires on a later tick, once the turn has finished
 * and the gun is cool. The aiming flag carries the pending aim between ticks, and the event
 * handlers keep hit counters that onRoundEnd prints.
 */
package app.targeting;

import apv.MovSim;
import apv.MovSimStat;

import java.awt.Graphics2D;
import java.util.Collection;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public abstract class AbstractGun {
    protected final TeamRobot robot;
    protected final BattleState state;

    protected final MovSim sim = new MovSim();
    /**
     * Set when an aim angle is issued and cleared when the shot fires or the aim is abandoned;
     * while it is set, the target is not re-selected.
     */
    private boolean aiming = false;
    protected boolean aimWhenIdle = true;
    protected double firePower = 3.0;
    public int verbose = 1;
    protected double minPower = 0.1;
    protected double maxPower = 3.0;
    protected boolean lowEnergyMode = false;
    private double aimAngle = 0;
    private long waitTicks = 0;
    /**
     * These counters are never reset in this class, so the printed rates cover every round so far.
     */
    private long shotsFired = 0;
    private long hits = 0;
    private double powerFired = 0;
    private double powerHit = 0;

    public AbstractGun(TeamRobot robot, BattleState state) {
        this.robot = robot;
        this.state = state;
    }

    public void startRound() {
        aiming = false;

        // Only with more than four opponents: start a gun half-turn and sweep the radar a full
        // circle, which blocks until the sweep ends.
        if (robot.getOthers() > 4) {
            robot.setTurnGunRight(180);
            robot.turnRadarRight(360);
        }
    }

    protected EnemyInfo selectTarget() {
        EnemyInfo enemy = null;
        double lowestDanger = Double.POSITIVE_INFINITY;

        // select target based on various factors
        for (EnemyInfo i : (Collection<EnemyInfo>)state.values()) {
            // Lowest score wins. The current target, the previous target and a leader are each
            // discounted, so a current target with threat 100 scores 90 and beats another enemy at
            // 95.
            double danger = i.threat(robot) * (i == state.target ? 0.9 : 1) * (i.name == state.lastTarget ? 0.9 : 1) * (i.leader ? 0.8 : 1);
            // Skips teammates, dead enemies and any enemy not scanned in the last 32 ticks; if
            // none remain the result is null.
            if (!robot.isTeammate(i.name) && i.alive && danger < lowestDanger && i.lastScanTime > robot.getTime() - 32) {
                lowestDanger = danger;
                enemy = i;
            }
        }

        return enemy;
    }

    // override these to return the aim angle and the danger function
    public abstract double getDanger(EnemyInfo e);

    public abstract double getAim(EnemyInfo e, double fireX, double fireY);

    // override if we need to receive these events
    public void onScannedRobot(ScannedRobotEvent e) {
    }

    public void onBulletHit(BulletHitEvent e) {
        hits++;
        powerHit += e.getBullet().getPower();
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
    }

    public void onBulletMissed(BulletMissedEvent e) {
    }

    public void onMessage(MessageEvent e) {
    }

    public void aimAndFire() {
        Bullet b = null;
        // choose target from list of known enemies

        // clear already defeated target
        if (state.target != null && !state.target.alive) {
            state.target = null;
        }

        if (state.target == null) {
            aiming = false; // force re-aim when target changes
            state.target = selectTarget();
        }

        if (state.target != null) {
            if (!aiming) {
                // re-select target unless already aiming
                state.target = selectTarget();
            }
            if (state.target == null) {
                return;
            }
            firePower = getDanger(state.target);
            // The fire point comes from fields a and int_ of the first element returned by sim.a,
            // and it feeds getAim and the direct bearings below.
            MovSimStat stat[] = sim.a(1, robot);
            double x = stat[0].a, y = stat[0].int_;
            // Gun heat above two ticks of cooling, too little energy or zero power means no shot
            // is near, so the pending aim is dropped and the gun just tracks the target when
            // aimWhenIdle is set.
            if (robot.getGunHeat() > robot.getGunCoolingRate() * 2 || robot.getEnergy() < firePower || firePower == 0) {
                aiming = false; // abort pending aim
                if (aimWhenIdle) {
                    robot.setTurnGunRight(Geometry.normalizeRelative(Geometry.absoluteBearing(x, y,
                            state.target.x, state.target.y) - robot.getGunHeading()));
                }
            } else if (aiming && robot.getGunTurnRemaining() == 0 && robot.getGunHeat() == 0) {
                // in the middle of aiming and fire point reached and gun cool - fire!
                b = robot.setFireBullet(firePower);
                aiming = false;
            } else {
                if (aiming && robot.getGunTurnRemaining() != 0 && robot.getGunHeat() == 0) {
                    // Counts ticks where the gun was cool but still turning toward the aim angle.
                    waitTicks++;
                }
                // full activity while turning
                if (state.target.energy == 0 && state.target.velocity == 0) {
                    // target stationary
                    firePower = 0.1; // waste no energy on them
                    aimAngle = Geometry.absoluteBearing(x, y, state.target.x, state.target.y);
                } else {
                    aimAngle = getAim(state.target, x, y);
                }
                // 10000 is what getAim returns when it has no candidate; the gun then points
                // straight at the target and aiming is left as it was.
                if (aimAngle != 10000) {
                    // remember what we were aiming for
                    robot.setTurnGunRight(Geometry.normalizeRelative(aimAngle - robot.getGunHeading()));
                    if (lowEnergyMode) {
                        // Right after the set call this reads the gun turn just ordered, so the
                        // body turns by the same amount.
                        robot.setTurnRight(robot.getGunTurnRemaining());
                    }
                    aiming = true;
                } else {
                    double aim = Geometry.absoluteBearing(x, y, state.target.x, state.target.y);
                    robot.setTurnGunRight(Geometry.normalizeRelative(aim - robot.getGunHeading()));
                }
            }
        } else {
            // gun hasn't got anybody else to shoot at
            robot.setTurnGunRight(robot.getRadarTurnRemaining());
            if (robot.getOthers() == 0) {
                robot.setFire(0.1);
            }
        }

        if (b != null) {
            onBulletFired(b);
        }
    }

    public void onBulletFired(Bullet b) {
        shotsFired++;
        powerFired += b.getPower();
    }

    public void onRoundEnd() {
        if (verbose > 1) {
            // Percentages keep one decimal: 37 hits from 120 shots gives round(308.3) / 10 =
            // 30.8%.
            robot.out.println("Bullets fired/hit: " + shotsFired + "/" + hits + " (" + (Math.round(hits * 1000.0 / shotsFired) / 10.0) + "%)");
            robot.out.println("Power fired/hit: " + (int) powerFired + "/" + (int) powerHit + " (" + (Math.round(powerHit * 1000.0 / powerFired) / 10.0) + "%)");
        }
    }

    public void paint(Graphics2D g) {
    }
}
