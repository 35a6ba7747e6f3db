/*
 * A TargetingBot that runs without Robocode: its getters return fields the tests set, on a fixed
 * 800 by 600 field, broadcasts are collected in sent and printing goes to a buffer. start
 * overwrites TargetingBot's static state, gun and surfer with new ones bound to this robot, so
 * each test starts empty and events sent to this robot reach them. Names starting with "mate"
 * count as teammates; body and movement setters do nothing.
 */
package app.targeting;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

import robocode.ScannedRobotEvent;

/** The robot outside Robocode: answers what the tests set, keeps what it sends and prints. */
class FakeBot extends TargetingBot {
    double x = 400, y = 300, heading, velocity, energy = 100, gunHeading;
    int others = 1;
    long time;
    ArrayList sent = new ArrayList();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    FakeBot() {
        // out is the robot's print stream; autoflush keeps printed current after each println.
        out = new PrintStream(printed, true);
    }

    // makes this robot's components the ones TargetingBot routes its events to
    FakeBot start() {
        // These are the statics run would fill, so a second FakeBot's start replaces the first
        // one's components, as GunTest's report test relies on.
        state = new BattleState();
        gun = new GunTargeter(this, state);
        surfer = new WaveSurfer(this, state);
        return this;
    }

    ScannedRobotEvent scan(String name, double energy, double bearing, double distance, double heading, double velocity) {
        // The event takes radians while this helper takes degrees; it is stamped with the robot's
        // current time.
        ScannedRobotEvent e = new ScannedRobotEvent(name, energy, Math.toRadians(bearing), distance, Math.toRadians(heading), velocity, false);
        e.setTime(time);
        return e;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getHeading() { return heading; }
    public double getVelocity() { return velocity; }
    public double getEnergy() { return energy; }
    public double getGunHeading() { return gunHeading; }
    public int getOthers() { return others; }
    public long getTime() { return time; }
    public double getBattleFieldWidth() { return 800; }
    public double getBattleFieldHeight() { return 600; }
    public double getWidth() { return 36; }
    public double getGunCoolingRate() { return 0.1; }
    public double getTurnRemaining() { return 0; }
    public int getRoundNum() { return 0; }
    public int getNumRounds() { return 10; }
    /**
     * So "mate", "mate1" and "mate2" are teammates, and any other name is an enemy.
     */
    public boolean isTeammate(String name) { return name.startsWith("mate"); }
    public String[] getTeammates() { return new String[] {"mate"}; }
    /**
     * Collected here so tests can read what would have gone to teammates.
     */
    public void broadcastMessage(Serializable message) { sent.add(message); }
    public File getDataFile(String name) { return new File("target/no-data", name); }
    public void setColors(Color body, Color gun, Color radar) { }
    /**
     * Movement requests are ignored, so position and heading change only through the fields.
     */
    public void setTurnRight(double degrees) { }
    public void setMaxVelocity(double velocity) { }
    public void setAhead(double distance) { }
}
