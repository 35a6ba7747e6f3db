package app.targeting;

import robocode.TeamRobot;

/**
 * Static helpers in degrees on Robocode's compass: 0 is north, angles grow clockwise, x points east
 * and y north.
 */
public class Geometry {
    // to (-180, 180]
    public static double normalizeRelative(double angle) {
        angle %= 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle <= -180) {
            angle += 360;
        }
        return angle;
    }

    public static double normalizeAngle(double angle) {
        return normalizeRelative(angle);
    }

    // bearing of (x2, y2) seen from (x1, y1), in [0, 360)
    public static double absoluteBearing(double x1, double y1, double x2, double y2) {
        double bearing = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
        return bearing < 0 ? bearing + 360 : bearing;
    }

    public static double angleTo(double x1, double y1, double x2, double y2) {
        return absoluteBearing(x1, y1, x2, y2);
    }

    public static double distanceSquared(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(distanceSquared(x1, y1, x2, y2));
    }

    public static double distanceTo(double x1, double y1, double x2, double y2) {
        return distance(x1, y1, x2, y2);
    }

    public static double distanceTo(TeamRobot robot, double x, double y) {
        return distance(robot.getX(), robot.getY(), x, y);
    }

    public static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    public static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    // turns the body the short way to the heading
    public static void turnTo(TeamRobot robot, double heading) {
        robot.setTurnRight(normalizeRelative(heading - robot.getHeading()));
    }

    // distance from the point to the nearest wall
    public static double wallDistance(TeamRobot robot, double x, double y) {
        return Math.min(Math.min(x, robot.getBattleFieldWidth() - x), Math.min(y, robot.getBattleFieldHeight() - y));
    }
}
