package app.targeting;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Aims at one enemy in a melee from its latest motion, seen by us or reported by a teammate.
 * candidates answers rows of {absolute angle, tolerance, weight, weight lent to close candidates}
 * for a straight, a circling and a head-on guess.
 */
public class TeamAimer {
    private final TeamRobot robot;
    private final String name;
    public double power = 3.0;

    // the latest observation; time -1 is none
    private long time = -1;
    private double x, y, heading, velocity, turnRate;

    public TeamAimer(TeamRobot robot, String name) {
        this.robot = robot;
        this.name = name;
    }

    public void onScannedRobot(ScannedRobotEvent e, EnemyInfo enemy) {
        observe(e.getTime(), enemy, e.getHeading(), e.getVelocity());
    }

    // a report holds the teammate's bearing and distance, so the position is the EnemyInfo's
    public void onReport(EnemyReport rep, EnemyInfo enemy, boolean fromTeammate) {
        observe(rep.time, enemy, rep.heading, rep.velocity);
    }

    private void observe(long when, EnemyInfo enemy, double newHeading, double newVelocity) {
        if (when <= time) {
            return;
        }
        if (time >= 0) {
            turnRate = Geometry.normalizeRelative(newHeading - heading) / (when - time);
        }
        time = when;
        x = enemy.x;
        y = enemy.y;
        heading = newHeading;
        velocity = newVelocity;
    }

    public double[][] candidates(double fireX, double fireY) {
        if (time < 0) {
            return new double[0][];
        }
        return new double[][] {predict(fireX, fireY, 0), predict(fireX, fireY, turnRate), row(fireX, fireY, x, y)};
    }

    // where a bullet fired now meets the enemy going on at its velocity, turning by rate a turn
    private double[] predict(double fireX, double fireY, double rate) {
        double bulletSpeed = 20 - 3 * power, px = x, py = y, h = heading;
        long elapsed = robot.getTime() - time;
        for (long t = 0; t < 200 && bulletSpeed * (t - elapsed) < Geometry.distance(fireX, fireY, px, py); t++) {
            h += rate;
            px = Math.max(18, Math.min(robot.getBattleFieldWidth() - 18, px + velocity * Geometry.sin(h)));
            py = Math.max(18, Math.min(robot.getBattleFieldHeight() - 18, py + velocity * Geometry.cos(h)));
        }
        return row(fireX, fireY, px, py);
    }

    private double[] row(double fireX, double fireY, double px, double py) {
        double tolerance = Math.toDegrees(Math.atan(18 / Geometry.distance(fireX, fireY, px, py)));
        return new double[] {Geometry.absoluteBearing(fireX, fireY, px, py), tolerance, 1, 1};
    }

    public void onRoundEnd() {
        time = -1;
        turnRate = 0;
    }
}
