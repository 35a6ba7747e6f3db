package app.targeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

/**
 * Watches one enemy for shots (energy drops of 0.1 to 3) and keeps their waves. Hits and bullet
 * collisions teach the scorer where this enemy's bullets go.
 */
public class EnemyTracker {
    // trackers of one targetGroup share a scorer
    private static HashMap scorers = new HashMap();

    private final TeamRobot robot;
    private final EnemyInfo enemy;
    public int targetGroup = 1;
    public boolean mirror = true;
    public ArrayList waves = new ArrayList();
    public Scorer scorer;

    // the enemy at its previous scan; scanTime -1 is none
    private long scanTime = -1;
    private double energy, x, y;
    // our own state on the last recorded turn
    private double myX, myY, myHeading, myVelocity;

    public EnemyTracker(TeamRobot robot, EnemyInfo enemy) {
        this.robot = robot;
        this.enemy = enemy;
        reset();
    }

    public void reset() {
        waves.clear();
        scanTime = -1;
        scorer = (Scorer) scorers.get(targetGroup);
        if (scorer == null) {
            scorers.put(targetGroup, scorer = new Scorer());
        }
    }

    public void record(VelocityHistory history) {
        myX = history.getXAgo(0);
        myY = history.getYAgo(0);
        myHeading = history.getHeadingAgo(0);
        myVelocity = history.getVelocityAgo(0);
    }

    public void tick() {
        if (enemy.lastScanTime != scanTime) {
            double drop = energy - enemy.energy;
            if (scanTime >= 0 && drop > 0.09 && drop < 3.01) {
                // fired the turn before this scan, when we were where we last recorded
                long fireTime = enemy.lastScanTime - 1;
                double direction = myVelocity * Geometry.sin(myHeading - Geometry.absoluteBearing(x, y, myX, myY)) < 0 ? -1 : 1;
                waves.add(new Wave(fireTime, x, y, 20 - 3 * drop, myX, myY, direction));
                enemy.gunHeat = 1 + drop / 5;
                enemy.lastShotTime = fireTime;
            }
            scanTime = enemy.lastScanTime;
            energy = enemy.energy;
            x = enemy.x;
            y = enemy.y;
        }
        for (Iterator i = waves.iterator(); i.hasNext(); ) {
            if (((Wave) i.next()).distanceFrom(robot.getX(), robot.getY(), robot.getTime()) < -50) {
                i.remove();
            }
        }
    }

    public void onHitByBullet(HitByBulletEvent e) {
        Wave w = waveOf(e.getBullet());
        if (w != null) {
            w.hit = true;
        }
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        Wave w = waveOf(e.getHitBullet());
        if (w != null) {
            w.broken = true;
        }
    }

    // finds the wave of the bullet's speed whose front is nearest the bullet and learns its factor there
    private Wave waveOf(Bullet b) {
        Wave found = null;
        double nearest = 100;
        for (Iterator i = waves.iterator(); i.hasNext(); ) {
            Wave w = (Wave) i.next();
            double off = Math.abs(w.distanceFrom(b.getX(), b.getY(), robot.getTime()));
            if (Math.abs(w.speed - b.getVelocity()) < 0.1 && off < nearest) {
                nearest = off;
                found = w;
            }
        }
        if (found != null) {
            double factor = found.factor(b.getX(), b.getY());
            scorer.learn(factor);
            if (mirror) {
                scorer.learn(-factor);
            }
        }
        return found;
    }

    /**
     * The danger of each factor (-1..1) on a wave: more hits learned near it, more danger.
     */
    public static class Scorer {
        private final double[] bins = new double[31];

        public void learn(double factor) {
            int at = index(factor);
            for (int i = 0; i < bins.length; i++) {
                bins[i] += 1.0 / (1 + (i - at) * (i - at));
            }
        }

        public double score(Wave wave, double factor) {
            return bins[index(factor)];
        }

        private int index(double factor) {
            int middle = bins.length / 2;
            return middle + (int) Math.rint(middle * Math.max(-1, Math.min(1, factor)));
        }
    }
}
