/*
 * Small working replacement of the outside library class simonton.utils.Cluster, which no registry
 * serves. Written from its callers: the points a MyTree search found, handed out farthest first.
 */
package simonton.utils;

import java.util.PriorityQueue;

public class Cluster {
    // farthest from the query at the head
    final PriorityQueue points = new PriorityQueue(11, (p, q) -> Double.compare(((Point) q).if_, ((Point) p).if_));

    // how many points it still holds
    public int for_() {
        return points.size();
    }

    // removes and returns the farthest remaining point
    public Point a() {
        return (Point) points.poll();
    }

    public static class Point {
        // do_ is the payload, if_ the distance to the last query
        public final Object do_;
        public double if_;
        final double[] coords;

        public Point(Object payload, double[] coords) {
            do_ = payload;
            this.coords = coords;
        }
    }
}
