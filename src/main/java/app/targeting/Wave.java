package app.targeting;

import robocode.TeamRobot;

/**
 * One enemy shot, seen as a circle that grows from where the enemy fired. currentX/currentY is
 * where we were when it was fired (the head-on point) and direction our way across its line then.
 */
public class Wave {
    public double originX, originY, currentX, currentY, speed, direction;
    public double weight = 1;
    public boolean broken = false, hit = false;
    public long fireTime;

    public Wave(long fireTime, double originX, double originY, double speed, double currentX, double currentY, double direction) {
        this.fireTime = fireTime;
        this.originX = originX;
        this.originY = originY;
        this.speed = speed;
        this.currentX = currentX;
        this.currentY = currentY;
        this.direction = direction;
    }

    // the point's distance from the origin less the wave's radius at that time; negative once passed
    public double distanceFrom(double x, double y, long time) {
        return Geometry.distance(originX, originY, x, y) - speed * (time - fireTime);
    }

    public double timeUntilHit(TeamRobot robot) {
        return distanceFrom(robot.getX(), robot.getY(), robot.getTime()) / speed;
    }

    // the point's angle off the head-on line, as a fraction of the largest reachable, signed by direction
    public double factor(double x, double y) {
        double maxAngle = Math.toDegrees(Math.asin(8 / speed));
        double offset = Geometry.normalizeRelative(Geometry.absoluteBearing(originX, originY, x, y) - Geometry.absoluteBearing(originX, originY, currentX, currentY));
        return Math.max(-1, Math.min(1, offset * direction / maxAngle));
    }
}
