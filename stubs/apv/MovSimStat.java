/*
 * Small working replacement of the outside library class apv.MovSimStat, which no registry serves.
 * Written from its caller: one predicted position of the robot, a is x and int_ is y.
 */
package apv;

public class MovSimStat {
    public double a, int_;

    public MovSimStat(double x, double y) {
        a = x;
        int_ = y;
    }
}
