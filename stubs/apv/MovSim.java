/*
 * Small working replacement of the outside library class apv.MovSim, which no registry serves.
 * Written from its caller: predicts where the robot itself will be over the next turns if it
 * carries out its pending orders under Robocode's rules.
 */
package apv;

import robocode.AdvancedRobot;
import robocode.Rules;

public class MovSim {
    // entry i is the robot's position after i + 1 turns
    public MovSimStat[] a(int turns, AdvancedRobot robot) {
        double x = robot.getX(), y = robot.getY(), heading = robot.getHeading(), velocity = robot.getVelocity();
        double distance = robot.getDistanceRemaining(), turn = robot.getTurnRemaining();
        MovSimStat[] stats = new MovSimStat[turns];
        for (int i = 0; i < turns; i++) {
            double maxTurn = Rules.getTurnRate(velocity);
            double step = Math.max(-maxTurn, Math.min(maxTurn, turn));
            heading += step;
            turn -= step;
            // the speed wanted: toward the distance left, never past it, at most 8
            double goal = Math.signum(distance) * Math.min(Rules.MAX_VELOCITY, Math.abs(distance));
            // speeding up gains 1 a turn, slowing down loses 2
            double change = velocity * goal < 0 || Math.abs(goal) < Math.abs(velocity) ? Rules.DECELERATION : Rules.ACCELERATION;
            velocity += Math.max(-change, Math.min(change, goal - velocity));
            x += velocity * Math.sin(Math.toRadians(heading));
            y += velocity * Math.cos(Math.toRadians(heading));
            distance -= velocity;
            stats[i] = new MovSimStat(x, y);
        }
        return stats;
    }
}
