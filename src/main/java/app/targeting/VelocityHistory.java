/*
 * Records the robot's recent states in a fixed-size array, oldest first, shifting everything down
 * by one when full. tick samples the robot directly and tracks when it last stopped or reversed;
 * recordState stores supplied values. The Ago getters index back from the newest entry.
 */
package app.targeting;

import robocode.TeamRobot;

/*
 * Keeps a fixed-size history of our recent states. Accelerations are
 * only computed when a state is recorded on the turn right after the
 * previous one.
 */
public class VelocityHistory {
    TeamRobot robot;
    int capacity;
    private int count;
    private Snapshot[] snapshots;

    private long lastTime;
    public double lastVelocity;
    public long lastStopTime = 0;
    
    public VelocityHistory(TeamRobot r, int size) {
	this.robot = r;
	this.capacity = size;
	
	this.snapshots = new Snapshot[this.capacity];
	this.count = 0;
	// -100 ensures the first record after construction or reset never counts as a consecutive
	// tick, so it never reads a missing previous snapshot.
	this.lastTime = -100;
    }

    public void reset() { 
	this.count = 0;
	this.lastTime = -100;
	this.lastVelocity = 1.0;
    }
    
    public void tick() {
	// Order is Oldest->Newest
	if (this.count == this.capacity) {
	    // Shifting makes room for one new entry at the end, keeping the array ordered oldest to
	    // newest.
	    for (int i = 1; i < this.capacity; i++) {
		this.snapshots[i - 1] = this.snapshots[i];
	    }
	    count--;
	}
	
	long tickStep = robot.getTime() - this.lastTime;
	double acceleration = 0.0;

	// Acceleration is the change in absolute speed, and only if the previous record was exactly
	// one tick earlier; otherwise it is 0.
	if (tickStep == 1) {
	    acceleration = (Math.abs(robot.getVelocity()) -
			    Math.abs(this.snapshots[count - 1].velocity)) /
		tickStep;
	}
	
	// A sign flip against the last non-zero velocity, or standing still, counts as a stop.
	if (robot.getVelocity() * lastVelocity < 0.0 || 
	    robot.getVelocity() == 0.0) {
	    this.lastStopTime = robot.getTime();
	}
	if (robot.getVelocity() != 0) {
	    this.lastVelocity = robot.getVelocity();
	}
	
	this.snapshots[this.count] = new Snapshot(robot, this.lastVelocity, acceleration);
	this.snapshots[this.count].ticksSinceStop = robot.getTime() -
	    this.lastStopTime;
	this.count++;

	this.lastTime = robot.getTime();
    }
    
    public void recordState(double x, double y, double heading, double velocity) {
	// Record
	if (this.count == this.capacity) {
	    for (int i = 1; i < this.capacity; i++) {
		this.snapshots[i - 1] = this.snapshots[i];
	    }
	    count--;
	}
	double acceleration = 0.0;
	long tickStep = robot.getTime() - this.lastTime;
	if (tickStep == 1) {
	    acceleration = (Math.abs(velocity) -
			    Math.abs(this.snapshots[count - 1].velocity)) /
		tickStep;
	}
	if (velocity != 0) {
	    this.lastVelocity = velocity;
	}
	this.snapshots[this.count] = new Snapshot(x, y,
						  heading,
						  velocity,
						  lastVelocity,
						  acceleration);
	this.count++;
	this.lastTime = robot.getTime();
    }

    public double getXAgo(long when) {
	// when 0 is the newest entry. With count 10, when 3 reads index 6; a when at or beyond count
	// returns 0.0.
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].x;
    }

    public double getYAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}

	return this.snapshots[step].y;
    }

    public double getHeadingAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].heading;
    }

    public double getVelocityAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].velocity;
    }
    
    public double getAccelerationAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].acceleration;
    }

    public double getLastVelocityAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].lastVelocity;
    }

    public double getTicksSinceStopAgo(long when) {
	int step = (int) (this.count - 1 - when);
	if (step < 0) {
	    return 0.0;
	}
	return this.snapshots[step].ticksSinceStop;
    }
    
    public void dump() {
	robot.out.println("--- " + this.count + " ---");
	for (int i = 0; i < this.count; i++) {
	    robot.out.println(this.snapshots[i].x + ", " + snapshots[i].y
			      + ": " + this.snapshots[i].velocity + ", "
			      + this.snapshots[i].lastVelocity);
	}
    }
    
    /**
     * ticksSinceStop is set only by tick, so snapshots from recordState leave it at 0.
     */
    class Snapshot {
	double x;
	double y;
	double heading;
	double velocity;
	// Holds the computed acceleration
	double acceleration;
	// Holds the last non-zero velocity
	double lastVelocity;
	double ticksSinceStop;
	
	public Snapshot(TeamRobot r, double lastVelocity, 
			double acceleration) {
	    this.x = r.getX();
	    this.y = r.getY();
	    this.heading = robot.getHeading();
	    this.velocity = robot.getVelocity();
	    this.lastVelocity = lastVelocity;
	    this.acceleration = acceleration;
	}
	
	public Snapshot(double x, double y, double heading, double velocity,
			double lastVelocity, double acceleration) {
	    this.x = x;
	    this.y = y;
	    this.heading = heading;
	    this.velocity = velocity;
	    this.lastVelocity = lastVelocity;
	    this.acceleration = acceleration;
	}
    }
}
