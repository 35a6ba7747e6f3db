/*
 * Serializable snapshot of one enemy scan for sending as a team message; GunTargeter.onMessage
 * reads its fields directly and passes it to that enemy's TeamAimer.
 */
package app.targeting;

import java.io.Serializable;

public class EnemyReport implements Serializable {
    static final long serialVersionUID = 1;

    String name = "";
    long time = 0;
    double bearing = 0.0, distance = 0.0, energy = 0.0, velocity = 0.0, heading = 0.0;

    public EnemyReport(String name, long time, double bearing, double distance, double energy, double velocity, double heading) {
        this.name = name;
        this.time = time;
        this.bearing = bearing;
        this.distance = distance;
        this.energy = energy;
        this.velocity = velocity;
        this.heading = heading;
    }
}
