/*
 * Small working replacement of the outside library class simonton.utils.MyTree, which no registry
 * serves. Written from its callers: a k-d tree of fixed-length points with buckets at its leaves,
 * answering the k points nearest to a query (Euclidean).
 */
package simonton.utils;

import java.util.ArrayList;
import java.util.Random;

public class MyTree {
    private final int dimensions, bucketSize;
    private final Node root = new Node();

    // the last two arguments of the library's constructor are not needed here
    public MyTree(int dimensions, int bucketSize, double unusedWeight, int unusedLimit) {
        this.dimensions = dimensions;
        this.bucketSize = bucketSize;
    }

    public void a(Cluster.Point point) {
        root.add(point);
    }

    // the up-to-k points nearest to query; ties are left in the order found
    public Cluster a(double[] query, int k, Random random) {
        Cluster found = new Cluster();
        root.search(query, k, found);
        return found;
    }

    private class Node {
        // the bucket of a leaf; null once the node is split
        ArrayList points = new ArrayList();
        int dimension;
        double split;
        Node low, high;

        void add(Cluster.Point p) {
            if (points == null) {
                (p.coords[dimension] < split ? low : high).add(p);
                return;
            }
            points.add(p);
            if (points.size() % bucketSize == 0) {
                split();
            }
        }

        // splits at the middle of the widest dimension, unless all points are the same
        void split() {
            double widest = 0;
            for (int d = 0; d < dimensions; d++) {
                double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                for (Object o : points) {
                    min = Math.min(min, ((Cluster.Point) o).coords[d]);
                    max = Math.max(max, ((Cluster.Point) o).coords[d]);
                }
                if (max - min > widest) {
                    widest = max - min;
                    dimension = d;
                    split = (min + max) / 2;
                }
            }
            if (widest > 0) {
                ArrayList old = points;
                points = null;
                low = new Node();
                high = new Node();
                for (Object o : old) {
                    add((Cluster.Point) o);
                }
            }
        }

        void search(double[] query, int k, Cluster found) {
            if (points != null) {
                for (Object o : points) {
                    Cluster.Point p = (Cluster.Point) o;
                    double distance = 0;
                    for (int d = 0; d < dimensions; d++) {
                        distance += (p.coords[d] - query[d]) * (p.coords[d] - query[d]);
                    }
                    distance = Math.sqrt(distance);
                    if (found.points.size() < k) {
                        p.if_ = distance;
                        found.points.add(p);
                    } else if (distance < ((Cluster.Point) found.points.peek()).if_) {
                        found.points.poll();
                        p.if_ = distance;
                        found.points.add(p);
                    }
                }
                return;
            }
            double off = query[dimension] - split;
            (off < 0 ? low : high).search(query, k, found);
            if (found.points.size() < k || Math.abs(off) < ((Cluster.Point) found.points.peek()).if_) {
                (off < 0 ? high : low).search(query, k, found);
            }
        }
    }
}
