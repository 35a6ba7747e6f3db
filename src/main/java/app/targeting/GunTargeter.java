/*
 * Gun that gives each enemy a KnnGun for one-on-one and a TeamAimer for melee. Each is created on
 * that enemy's first scan in the matching mode and then fed scans and teammate reports. getDanger
 * turns distance, both robots' energy and the opponent count into a bullet power. In one-on-one
 * each shot is stored as a dodge factor, which becomes every KnnGun's aimOffset when the bullet
 * hits a robot or a bullet. In melee, getAim pools candidate angles from every living enemy's
 * TeamAimer and picks the one most reinforced by the others.
 */
package app.targeting;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class GunTargeter extends AbstractGun {
    private HashMap multiGuns = new HashMap(); // map of all enemy guns
    private HashMap singleGuns = new HashMap(); // map of all enemy single target guns
    /**
     * Maps each one-on-one Bullet still in flight to its ShotRecord; entries leave on hit, bullet
     * collision, miss or round end.
     */
    private HashMap pendingShots = new HashMap();

    /**
     * factor is where the gun pointed within the enemy's escape range, from -1 to 1, signed by the
     * enemy's direction of travel; speed is its whole-number absolute velocity.
     */
    public class ShotRecord {
        public double factor;
        public int speed;
    }

    public GunTargeter(TeamRobot robot, BattleState state) {
        super(robot, state);
    }

    @Override
    public void onBulletFired(Bullet b) {
        super.onBulletFired(b);

        if (robot.getOthers() > 1) {
            return;
        }

        // find target
        double absAim = Geometry.absoluteBearing(robot.getX(), robot.getY(), state.target.x, state.target.y);
        double aim = Geometry.normalizeRelative(robot.getGunHeading() - absAim);

        // calculate escape angle
        double firePower = b.getPower();
        // Escape angle for a target moving at 8 against bullet speed 20 - 3 * power: power 3 gives
        // asin(8/11), about 46.7 degrees, and power 0.1 about 24.
        double maxEscapeAngle = Math.toDegrees(Math.asin(8.0 / (20 - 3 * firePower)));

        if (aim > maxEscapeAngle) {
            aim = maxEscapeAngle;
        } else if (aim < -maxEscapeAngle) {
            aim = -maxEscapeAngle;
        }

        // calculate dodge direction
        double direction = 0;
        // The enemy's travel heading, flipped when it moves backwards, sets which side counts as
        // positive relative to the bullet heading.
        if (Geometry.normalizeRelative(state.target.heading + (state.target.velocity < 0 ? 180 : 0) - b.getHeading()) > 0) {
            direction = 1;
        } else {
            direction = -1;
        }

        // calculate dodge factor
        ShotRecord rec = new ShotRecord();
        // E.g. gun 20 degrees off the direct bearing at power 3 with direction -1 gives 20 * -1 /
        // 46.7 ≈ -0.43.
        rec.factor = aim * direction / maxEscapeAngle; // range -1 <= factor <= 1
        rec.speed = (int) Math.abs(state.target.velocity);

        pendingShots.put(b, rec);
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        super.onBulletHit(e);
        // A hit copies the factor to every single-target gun, not only the target's.
        ShotRecord rec = (ShotRecord) pendingShots.remove(e.getBullet());
        if (rec != null) {
            for (Iterator i = singleGuns.values().iterator(); i.hasNext(); ) {
                KnnGun gun = (KnnGun) i.next();
                gun.aimOffset = rec.factor;
            }
        }
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        super.onBulletHitBullet(e);
        ShotRecord rec = (ShotRecord) pendingShots.remove(e.getBullet());
        if (rec != null) {
            for (Iterator i = singleGuns.values().iterator(); i.hasNext(); ) {
                KnnGun gun = (KnnGun) i.next();
                gun.aimOffset = rec.factor;
            }
        }
    }

    @Override
    public void onBulletMissed(BulletMissedEvent e) {
        pendingShots.remove(e.getBullet());
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        if (robot.isTeammate(e.getName())) {
            return;
        }
        // Expects state to already hold this enemy, since enemy.name is read without a null check.
        EnemyInfo enemy = (EnemyInfo) state.get(e.getName());

        // Melee and single-target guns sit in separate maps, so once one opponent is left an enemy
        // can have both.
        if (robot.getOthers() > 1) {
            TeamAimer gun = (TeamAimer) multiGuns.get(enemy.name);

            if (gun == null) {
                gun = new TeamAimer(robot, enemy.name);
                multiGuns.put(enemy.name, gun);
            }

            gun.power = getDanger(enemy);
            gun.onScannedRobot(e, enemy);
        } else {
            KnnGun gun = (KnnGun) singleGuns.get(enemy.name);


            if (gun == null) {
                gun = new KnnGun(robot, enemy.name);
                singleGuns.put(enemy.name, gun);
            }

            gun.bulletPower = getDanger(enemy);
            // In low energy mode scans stop being processed once energy is 0.1 or less.
            if (!lowEnergyMode || robot.getEnergy() > 0.1) {
                gun.processScan(e);
            }
        }
    }

    @Override
    public void onMessage(MessageEvent e) {
        if (e.getMessage() instanceof EnemyReport) {
            EnemyReport rep = (EnemyReport) e.getMessage();

            if (robot.isTeammate(rep.name)) {
                return;
            }

            EnemyInfo enemy = (EnemyInfo) state.get(rep.name);
            TeamAimer gun = (TeamAimer) multiGuns.get(rep.name); // only interested in multi target guns

            // Reports about an enemy this robot never scanned in melee are dropped, because no
            // TeamAimer exists for it.
            if (gun != null) {
                gun.onReport(rep, enemy, true);
            }
        }
    }

    @Override
    public void aimAndFire() {
        super.aimAndFire();

        if (robot.getOthers() < 2 && state.target != null) {
            KnnGun gun = (KnnGun) singleGuns.get(state.target.name);

            if (gun != null) {
                // Runs after the base class has issued this tick's gun and fire orders.
                gun.saveRobotState();
            }
        }
    }

    @Override
    public double getDanger(EnemyInfo e) {
        if (e == null) {
            return 0;
        }

        double danger = 0;
        double distance = Geometry.distanceTo(robot, e.x, e.y);

        // Low energy in melee: 3 inside 150, then a linear fall to 0 at 800, e.g. 475 away gives
        // about 1.22.
        if (robot.getEnergy() < 50 && robot.getOthers() > 1) {
            if (distance < 150) {
                danger = 3;
            } else if (distance < 800) {
                danger = (800 - distance) / 800 * 3;
            } else {
                danger = 0.1;
            }
        } else if (distance < 200 || robot.getOthers() > 2) {
            danger = 3;
        } else if (distance < 900) {
            // Falls from 3 at 200 to 0 at 900 along the squared distance.
            danger = (810000 - distance * distance) / 770000 * 3;
        } else {
            danger = 0.1;
        }

        // In melee, above 80 energy the power is never below 3, and above 40 never below 1.9.
        if (robot.getOthers() > 1) {
            if (robot.getEnergy() > 80) {
                danger = Math.max(danger, 3);
            } else if (robot.getEnergy() > 60) {
                danger = Math.max(danger, 1.9);
            } else if (robot.getEnergy() > 40) {
                danger = Math.max(danger, 1.9);
            }
        }

        // Overrides the branches above: 1.9 beyond 150, 3 closer.
        if (robot.getOthers() == 1 ||
                (robot.getOthers() > 2 && robot.getEnergy() < 80 && robot.getEnergy() > 30)) {
            danger = distance > 150 ? 1.9 : 3;
        }

        // Caps power near a quarter of the enemy's energy, e.g. an enemy on 4 energy caps it at
        // 1.025.
        danger = Math.min(danger, (e.energy + 0.1) / 4);

        // never spend more than a sixth of the remaining energy on one shot
        if (danger * 6 >= robot.getEnergy()) {
            // E.g. 9 energy and power 1.9: 11.4 ≥ 9, so power drops to 1.5.
            danger = robot.getEnergy() / 6;
        }

        if (danger >= robot.getEnergy() - 0.1) {
            danger = robot.getEnergy() - 0.1;
        }

        // The final clamp to minPower can lift the power back above the energy caps.
        danger = Math.max(Math.min(danger, maxPower), minPower);

        if (lowEnergyMode) {
            // Low energy mode discards everything above and uses the robot's energy, at most 3.
            danger = Math.min(robot.getEnergy(), 3);
        }

        return danger;
    }

    @Override
    public double getAim(EnemyInfo e, double fireX, double fireY) {
        KnnGun singlegun = (KnnGun) singleGuns.get(e.name); // get gun for target
        TeamAimer targetGun = (TeamAimer) multiGuns.get(e.name);

        // The KnnGun aims in one-on-one if it exists and either there is no TeamAimer for this
        // enemy or logSize has reached 30.
        if (robot.getOthers() <= 1 && singlegun != null && (targetGun == null || singlegun.logSize >= 30)) {
            aimWhenIdle = true;
            singlegun.bulletPower = getDanger(e);
            return singlegun.chooseAngle(fireX, fireY);
        }
        // False stops the base class from turning straight at the target while it waits on gun
        // heat in melee.
        aimWhenIdle = false;

        TeamAimer gun = targetGun;
        gun.power = getDanger(e);

        // Sized by all known entries, including dead ones and teammates; only the first index
        // slots get filled.
        double[][][] targetAngles = new double[state.values().size()][][];
        EnemyInfo[] targets = new EnemyInfo[state.values().size()];
        int total = 0;
        int index = 0;

        // collect candidate angles
        for (EnemyInfo i : (Collection<EnemyInfo>) state.values()) {
            if (!i.alive || robot.isTeammate(i.name)) {
                continue;
            }
            targetGun = (TeamAimer) multiGuns.get(i.name); // get gun for target
            targetGun.power = gun.power;
            targetAngles[index] = targetGun.candidates(fireX, fireY);

            targets[index] = i;
            total += targetAngles[index].length;

            index++;
        }

        // add candidate angles to our collector
        double angles[][] = new double[total][4];
        int i = 0;
        double gunHeading = robot.getGunHeading();

        // compute candidates and weights
        for (int j = 0; j < index; j++) {
            for (int k = 0; k < targetAngles[j].length; k++) {
                // copy candidate
                for (int d = 0; d < 4; d++) {
                    angles[i][d] = targetAngles[j][k][d];
                }

                // decrease weight of angle when turn is big
                if (Math.abs(Geometry.normalizeRelative(targetAngles[j][k][0] - gunHeading)) > 10) {
                    // Turns beyond 10 degrees from the current gun heading cost 20 percent of both
                    // score and contribution.
                    angles[i][2] *= 0.8;
                    angles[i][3] *= 0.8;
                }
                i++;
            }
        }

        // adjust weights so that similar candidates reinforce each other
        for (int j = 0; j < i; j++) {
            for (int k = 0; k < i; k++) {
                if (j == k) {
                    continue;
                }
                // Uses candidate j's tolerance; column 3 never changes in this loop, so the result
                // does not depend on loop order.
                if (Math.abs(Geometry.normalizeRelative(angles[k][0] - angles[j][0])) < angles[j][1]) {
                    // same angle
                    angles[k][2] += angles[j][3];
                }
            }
        }

        // choose angle with highest weight
        if (i > 0) {
            // Starting at 0 means that if no score is positive, the first candidate is returned.
            double maxWeight = 0;
            int bestindex = 0;
            for (int j = 0; j < i; j++) {
                if (angles[j][2] > maxWeight) {
                    maxWeight = angles[j][2];
                    bestindex = j;
                }
            }
            return angles[bestindex][0];
        }

        return 10000; // default if no data available yet
    }

    @Override
    public void onRoundEnd() {
        super.onRoundEnd();
        pendingShots.clear();
        for (Iterator i = multiGuns.values().iterator(); i.hasNext(); ) {
            TeamAimer gun = (TeamAimer) i.next();
            gun.onRoundEnd();
        }
        for (Iterator i = singleGuns.values().iterator(); i.hasNext(); ) {
            KnnGun gun = (KnnGun) i.next();
            gun.onRoundEnd();
        }
    }

    @Override
    public void paint(Graphics2D g) {
        for (Iterator i = singleGuns.values().iterator(); i.hasNext(); ) {
            KnnGun gun = (KnnGun) i.next();
            gun.paint(g);
        }
    }
}
