package app.targeting;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * One scanned robot, as last seen. targetX and targetY hold the same position as x and y.
 */
public class EnemyInfo {
    public final String name;
    public double x, y, targetX, targetY, heading, velocity, energy;
    public long lastScanTime;
    public boolean alive = true;
    // only a team leader starts with more than 120 energy
    public boolean leader = false;
    // set by the EnemyTracker when it sees this robot fire
    public double gunHeat;
    public long lastShotTime;

    public EnemyInfo(String name) {
        this.name = name;
    }

    public void update(ScannedRobotEvent e, TeamRobot robot) {
        double bearing = robot.getHeading() + e.getBearing();
        x = targetX = robot.getX() + e.getDistance() * Geometry.sin(bearing);
        y = targetY = robot.getY() + e.getDistance() * Geometry.cos(bearing);
        heading = e.getHeading();
        velocity = e.getVelocity();
        energy = e.getEnergy();
        lastScanTime = e.getTime();
        alive = true;
        if (energy > 120) {
            leader = true;
        }
    }

    // lower is more threatening: the distance from us
    public double threat(TeamRobot robot) {
        return Geometry.distanceTo(robot, x, y);
    }
}
