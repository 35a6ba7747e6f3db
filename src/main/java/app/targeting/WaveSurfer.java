/*
 * Drives the robot by simulating short futures against incoming enemy waves and choosing the least
 * dangerous one. Each update gets or creates the EnemyTracker for the current target and feeds it
 * this turn's VelocityHistory state. It then scores three candidate moves with evaluateDanger and
 * steers along an orbit around the nearest live wave's origin, or around the target if no wave is
 * live. evaluateDanger borrows the direction, maxSpeed and goalHeading fields while it simulates
 * and restores them afterwards. chooseHeading writes goalHeading, which both the real steering and
 * the simulation read.
 */
package app.targeting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

/*
 * Wave surfing movement. Each turn a few candidate moves are simulated
 * against the known enemy waves and the least dangerous one is driven.
 */
public class WaveSurfer extends BaseComponent {

	/**
	 * Always +1 or -1. It signs the setAhead distance, and chooseHeading turns the goal heading by
	 * 180 degrees for -1 so the same orbit is driven in reverse.
	 */
	private double direction = 1;
	private double goalHeading = 0, maxSpeed = 8.0;
	private double moveDistance = 8;
	private double preferredDistance = 450;
	private double minTargetDistance = 200, minLateralOffset = 20;
	private double edgeFactor = 10;
	/**
	 * Static, so all instances share the values set by the most recent constructor; wall smoothing
	 * starts once the robot's edge comes within wallMargin of a wall.
	 */
	private static double halfSize, wallMargin;
	public int targetGroup = 1;
	public boolean mirror = true;
	private EnemyInfo target;
	private VelocityHistory history;
	/**
	 * Keyed by the EnemyInfo object, so each enemy keeps its own tracker and waves across target
	 * switches.
	 */
	private HashMap enemies;
	private EnemyTracker targetTracker;

	public WaveSurfer(TeamRobot r, BattleState s) {

		super(r, s);
		robot.setColors(Color.darkGray, Color.red.darker(), Color.orange.darker()
				.darker().darker());

		history = new VelocityHistory(robot, 10);
		enemies = new HashMap();
		halfSize = robot.getWidth() / 2.0; // Since the bounding box is the size implied by the
									   // center of the bot, we want the walls to be the size 
									   // of the center also
		wallMargin = 125 + halfSize;
	}

    @Override
    public void reset() {
	history.reset();
	target = null;
	for (EnemyTracker t : (Collection<EnemyTracker>) enemies.values()) {
	    t.reset();
	}
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
	if (targetTracker != null) {
	    targetTracker.onHitByBullet(e);
	}
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
	if (targetTracker != null) {
	    targetTracker.onBulletHitBullet(e);
	}
    }


    @Override
    public void update() {
	if (state.target != null) {
	    // The tracker is set up and reset only when the target changes, so its settings follow
	    // targetGroup and mirror as they were at that moment.
	    if (target != state.target) {
		target = state.target;
		targetTracker = 
		    (EnemyTracker) enemies.get(target);
		if (targetTracker == null) {
		    enemies.put(target, targetTracker = 
				new EnemyTracker(robot, target));
		}
		targetTracker.targetGroup = targetGroup;
		targetTracker.mirror = mirror;
		targetTracker.reset();
	    }
	}
	if (target != null) {
	    // The history ticks before the tracker records it, so the tracker sees this turn's
	    // snapshot.
	    history.tick();
	    targetTracker.record(history);

	    // Candidate moves: {direction, speed, danger}
	    double[][] moves = {
		{direction, moveDistance, evaluateDanger(direction, moveDistance) },
		{-direction, moveDistance, evaluateDanger(-direction, moveDistance) },
		{direction, 0, evaluateDanger(Math.random() > 0.5 ? direction : -direction, 0) },
	    };
	    // The test is strict, so ties keep the earlier move; if every move scores infinity, the
	    // robot keeps its current direction at full speed.
	    int best=0;
	    for (int i=1; i < moves.length; i++) {
		if (moves[i][2] < moves[best][2]) {
		    best=i;
		}
	    }
	    double gunHeat = target.gunHeat - (robot.getTime() -
					       target.lastShotTime) * robot.getGunCoolingRate();
	    
	    direction = moves[best][0];
	    maxSpeed = moves[best][1];
	    
	    // Orbit the origin of the nearest live wave, or the target if there is none
	    double dX = target.targetX;
	    double dY = target.targetY;
	    double dT = Double.POSITIVE_INFINITY;
	    // The wave that reaches us soonest, and is neither broken nor hit, sets the orbit center;
	    // waves with non-positive time until hit are skipped.
	    for (int i=0; i < targetTracker.waves.size(); i++) {
		Wave w = (Wave) targetTracker.waves.get(i);
		double timeUntilHit = w.timeUntilHit(robot);
		if (timeUntilHit > 0 && timeUntilHit < dT &&
		    !w.broken && !w.hit) {
		    dT = timeUntilHit;
		    dX = w.originX;
		    dY = w.originY;
		}
	    }
	    this.chooseHeading(robot.getX(), robot.getY(), robot.getHeading(),
			       robot.getVelocity(),
			       dX, dY);
	}
	// This runs even with no target, so the robot keeps steering toward the last goalHeading.
	// Dropping to speed 3 while more than 22.5 degrees of turn remain tightens the turn, because
	// turn rate falls as speed rises.
	Geometry.turnTo(robot, goalHeading);
	if (Math.abs(robot.getTurnRemaining()) > 22.5) {
	    robot.setMaxVelocity(3);
	} else {
	    robot.setMaxVelocity(maxSpeed);
	}
	// The distance only sets the sign of travel; update sets it again on every call.
	robot.setAhead(100 * direction);
    }

    // Heading calculation
    private void chooseHeading(double currentX, double currentY, 
			       double currentHeading, double currentSpeed, 
			       double threatX, double threatY) {
	// Keep the threat point away from the walls so we don't corner ourselves
	threatX = Math.min(robot.getBattleFieldWidth() - 
			   150.0,
			   threatX);
	// Pulling the threat at least 150 from each wall keeps the orbit center off the walls; a
	// threat at x=40 is treated as x=150.
	threatX = Math.max(150.0, 
			threatX);
	threatY = Math.min(robot.getBattleFieldHeight() -
			   150.0, threatY);
	threatY = Math.max(150.0,
			   threatY);
	// Calculate a raw position based on an orbit around the target.
	double lateral = Geometry.angleTo(currentX, currentY,
					  threatX, threatY);
	double curDistance = Geometry.distanceTo(currentX, currentY,
						 threatX,
						 threatY);
	// Start perpendicular to the threat
	double drawingHeading = 
	    (Geometry.normalizeAngle(lateral - currentHeading) > 0.0) ?
	    lateral - 90 :
	    lateral + 90;
	// Bend the orbit toward the preferred distance unless we're
	// stopped or already close to it.
	
	double t = Math.min(Math.abs(curDistance - this.preferredDistance) / 10.0, 20);
	// The bend is one tenth of the distance error, capped at 20 degrees: 650 against 450 gives 20,
	// and 500 gives 5. Errors under 50, or standing still, give a pure perpendicular heading.
	if (currentSpeed == 0.0 ||
	    Math.abs(curDistance - this.preferredDistance) < 50) {
	    t = 0.0;
	}
	// Which sign bends toward or away from the threat depends on which side of the current heading
	// the threat lies.
	if (Geometry.normalizeAngle(lateral - currentHeading) > 0.0) {
	    if (curDistance > this.preferredDistance) {
		drawingHeading += t*direction;
	    } else {
		drawingHeading -= t*direction;
	    }
	} else {
	    if (curDistance > this.preferredDistance) {
		drawingHeading -= t*direction;
	    } else {
		drawingHeading += t*direction;
	    }
	}
	
	// Java's % keeps the sign, so a heading of -30 becomes -30 and then 330.
	this.goalHeading = drawingHeading % 360;
	if (this.goalHeading < 0) {
	    this.goalHeading += 360;
	}
	// From here on, lateral is the real direction of travel, which is the reverse of goalHeading
	// when driving backward.
	lateral = this.goalHeading;
	if (this.direction<0) {
	    lateral = (this.goalHeading+180)%360;
	}
	// The sign tells which side of the travel direction the threat lies on, and so which way the
	// wall code may rotate the heading.
	double angleOff = 
	    Geometry.normalizeAngle(Geometry.angleTo(currentX, currentY,
						     threatX, threatY) -
				    lateral);

	// Walls	
	this.edgeFactor = 10;
	// Make sure to account for bot size when considering walls

	if (currentY < (WaveSurfer.wallMargin +
			halfSize)) {
	    // Near the bottom wall, southward headings (between 90 and 270) are pushed off 180 by up
	    // to 90 degrees, in proportion to depth. With halfSize 18 and wallMargin 143, currentY=100
	    // gives (143-100+18)/143*90, about 38 degrees.
	    this.edgeFactor = 4.0;
	    double modifier = 
		((WaveSurfer.wallMargin) -
		 currentY + halfSize) / WaveSurfer.wallMargin *
		90.0;
	    if (angleOff > 0.0 && lateral < 270.0 && lateral > 90.0) {
		lateral = Math.max(180.0 + modifier, lateral);
	    }
	    if (angleOff < 0.0 && lateral < 270.0 && lateral > 90.0) {
		lateral = Math.min(180.0 - modifier, lateral);
	    }
	}
	if (currentY > (robot.getBattleFieldHeight() -
			WaveSurfer.wallMargin - (halfSize))) {
	    this.edgeFactor = 4.0;
	    double modifier = 
		// Depth into the wall zone, scaled to at most 90 degrees
		(currentY + halfSize - 
		 (robot.getBattleFieldHeight() -
		  WaveSurfer.wallMargin)) /
		WaveSurfer.wallMargin * 90.0;

	    // Northward headings wrap around 0, so 270-360 is folded to 0, or 0-90 to 360, before
	    // comparing. That way max and min act on a single side of north.
	    if (angleOff > 0.0) {
		if (lateral > 270) {lateral=0;}
		if (lateral<90 || lateral > 270) {
		    lateral = Math.max(modifier, lateral);
		}
	    }
	    if (angleOff < 0.0) {
		if (lateral < 90) {lateral=360;}
		if (lateral<90 || lateral > 270) {
		    lateral = Math.min(360.0 - modifier, lateral);
		}
	    }
	}
	if (currentX < (WaveSurfer.wallMargin + (halfSize))) {
	    this.edgeFactor = 4.0;
	    double modifier = 
		(WaveSurfer.wallMargin -
		 currentX + (halfSize)) / WaveSurfer.wallMargin *
		90.0;
	    // Westward headings (above 180) are pushed off 270 toward north or south, depending on the
	    // threat's side.
	    if (angleOff > 0.0 && lateral > 180) {
		lateral = Math.max(270.0 + modifier, lateral);
	    }
	    if (angleOff < 0.0 && lateral > 180) {
		lateral = Math.min(270.0 - modifier, lateral);
	    }
	}
	if (currentX > (robot.getBattleFieldWidth() -
			WaveSurfer.wallMargin - (halfSize))) {
	    this.edgeFactor = 4.0;
	    double modifier = 
		(currentX + halfSize -
		 (robot.getBattleFieldWidth() -
		  WaveSurfer.wallMargin)) /
		WaveSurfer.wallMargin * 90.0;
	    // Eastward headings (below 180) are pushed off 90 in the same way.
	    if (angleOff > 0.0 && lateral < 180) {
		lateral = Math.max(90.0 + modifier, lateral);
	    }
	    if (angleOff < 0.0 && lateral < 180) {
		lateral = Math.min(90.0 - modifier, lateral);
	    }
	}
	
	// The adjusted direction of travel becomes the goal again, turned 180 degrees when reversing.
	this.goalHeading = lateral;
	if (this.direction<0) {
	    this.goalHeading = (lateral+180)%360;
	}
    }

    /**
     * Sums the danger of each wave as it crosses a simulated path that drives dir at up to speed.
     * Each term is the tracker's score for where the wave meets us, scaled by how soon it arrives.
     * Leaving the field in x, ending aimed at the target, or ending too close to it adds infinity.
     */
    public double evaluateDanger(double dir, double speed) {	
	double danger = 0.0;

	// The target's distance to the wall. It relaxes the closeness check at the end, so that ending
	// near a target hugging a wall is allowed.
	double minWallDistance = Geometry.wallDistance(robot, this.target.targetX,
							    this.target.targetY);

	// Remember My state
	double myGoalHeading = this.goalHeading;
	double myDirection = this.direction;
	double myMaxSpeed = this.maxSpeed;

	// Set up for simulation
	this.direction = dir;
	this.maxSpeed = speed;

	double sX = robot.getX();
	double sY = robot.getY();
	double sHeading = robot.getHeading();
	double tX = target.targetX;
	double tY = target.targetY;

	double sVelocity = robot.getVelocity();
	long sTime = robot.getTime();
	
	// Set up data for the simulation
	int simulatedWaveCount = this.targetTracker.waves.size();

	
	// The references are copied so that nulling a passed wave here leaves the tracker's own list
	// untouched.
	Wave[] simulatedWaves = new Wave[simulatedWaveCount];
	for (int i=0; i < simulatedWaveCount; i++) {
	    simulatedWaves[i] = (Wave) targetTracker.waves.get(i);
	}
	int aliveWaves = simulatedWaveCount;

	// Run the projection step until all waves have passed and at
	// least 15 turns have been simulated.
	while (aliveWaves > 0 || sTime - robot.getTime() < 15) {
	
	    // Check wave collisions. Waves that reach us add their danger
	    // and are removed. Also find the nearest remaining wave to steer by.
	    double dX = target.targetX;
	    double dY = target.targetY;
	    double nearestWave = Double.POSITIVE_INFINITY;
	    for (int i=0; i < simulatedWaveCount; i++) {
		if (simulatedWaves[i] == null) {
		    continue;
		}
		// A negative value means the wave front has passed the simulated position this tick.
		double w = simulatedWaves[i].distanceFrom(sX, sY, sTime);
		
		// Waves more than 40 past us, or already broken or hit, are dropped with no danger.
		if (w < -40 || simulatedWaves[i].broken || simulatedWaves[i].hit) {
		    simulatedWaves[i] = null;
		    aliveWaves--;
		} else if (w < 0.0) {
		 
		    // timeToArrival is negative, so bX and bY step back along the heading to estimate
		    // where the wave actually crossed.
		    double timeToArrival = w / 
			simulatedWaves[i].speed;
		    double bX = sX + (timeToArrival * sVelocity * 
				      Geometry.sin(sHeading));
		    double bY = sY + (timeToArrival * sVelocity * 
				      Geometry.cos(sHeading));
		    
		    // Sooner waves weigh more: a wave 3 ticks away in this ratio counts 1/9 of its weight,
		    // and anything at 1 tick or less counts fully.
		    double addValue = simulatedWaves[i].weight /
			Math.pow(Math.max(simulatedWaves[i].timeUntilHit(robot), 1.0), 2);
		    double offsetAngle =  
			Geometry.normalizeAngle(Geometry.angleTo(simulatedWaves[i].originX,
								 simulatedWaves[i].originY,
								 bX, bY) -
						Geometry.angleTo(simulatedWaves[i].originX,
							  simulatedWaves[i].originY,
							  simulatedWaves[i].currentX,
							  simulatedWaves[i].currentY));
		    // The largest angle a robot at top speed 8 can cover; a wave of speed 14 gives
		    // asin(8/14), about 34.8 degrees.
		    double maxOffsetAngle = Math.toDegrees(Math.asin(8 /
								       simulatedWaves[i].speed));
		    offsetAngle = Math.min(Math.max(offsetAngle, -maxOffsetAngle),
					     maxOffsetAngle);
		    // The scorer receives the offset as a fraction in [-1, 1], signed by the wave's
		    // direction.
		    danger += this.targetTracker.scorer.score(simulatedWaves[i], 
							      (offsetAngle * simulatedWaves[i].direction) /
							      maxOffsetAngle)
			* addValue;
		    simulatedWaves[i] = null;
		    aliveWaves--;
		}
		// Only waves still ahead steer the simulated orbit, as in update.
		if (simulatedWaves[i] != null &&
		    w < nearestWave && w > 0.0) {
		    nearestWave = w;
		    dX = simulatedWaves[i].originX;
		    dY = simulatedWaves[i].originY;
		}
	    }

	    // Move
	    // Simulate goal heading
	    chooseHeading(sX, sY, sHeading, sVelocity, dX, dY);
	    // Simulate turning
	    // Find the maximum rate
	    double maxTurnRate = 10.0 - (0.75 * Math.abs(sVelocity));
	    // Find the amount to turn
	    double turn = Geometry.normalizeAngle(goalHeading - sHeading);
	    // This uses the same speed cap while turning as update uses for the real robot.
	    double throttle = (Math.abs(turn) > 22.5 ? 3 : this.maxSpeed);
	    // Clamp to the max turn rate
	    if (turn < 0.0) {
		turn = Math.max(turn, -maxTurnRate);
	    } else {
		turn = Math.min(turn, maxTurnRate);
	    }
	    sHeading += turn;

	    // Apply the throttle (no 2 into reverse)
	    double maxVelocity = (sVelocity * direction) < 0 ? 0 : throttle * direction;
	    // Apply acceleration
	    if (sVelocity < 0.0) {
		// Speed rises by 1 and falls by 2 per tick. Reversing from v=-4 toward +1 gives a target
		// of 0 first, so v goes -4, -2, 0, then climbs by 1.
		if (sVelocity < maxVelocity) {
		    // Accelerate
		    sVelocity = Math.min(sVelocity + 2.0, maxVelocity);
		} else {
		    // Decelerate
		    sVelocity = Math.max(sVelocity - 1.0, maxVelocity);
		}
	    } else {
		if (sVelocity > maxVelocity) {
		    // Decelerate
		    sVelocity = Math.max(sVelocity - 2.0, maxVelocity);
		} else {
		    // Accelerate
		    sVelocity = Math.min(sVelocity + 1.0, maxVelocity);
		}
	    }
	    
	    // Apply to our position
	    sX += Geometry.sin(sHeading) * sVelocity;
	    // Test for x boundaries
	    if (sX < 15 || sX > robot.getBattleFieldWidth() - 15) {
		// Leaving the field in x makes this move unusable.
		danger += Double.POSITIVE_INFINITY;
	    }
	    sY += Geometry.cos(sHeading) * sVelocity;
	    // Clamp y to the field
	    sY = Math.max(20.0, 
			  Math.min(robot.getBattleFieldHeight() -
				   20.0, sY));
	    if (sY < 15 || sY > robot.getBattleFieldHeight() - 15) {
		danger += Double.POSITIVE_INFINITY;
	    }

	    // Prepare for next turn
	    sTime += 1;
	}

	// Are we driving directly at the target?
	if (sVelocity != 0 && 
	    Math.abs(Geometry.normalizeAngle(Geometry.angleTo(sX, sY,
							      target.targetX, target.targetY) -
					     (this.goalHeading + (direction < 0 ? 180 : 0)))) < this.minLateralOffset) {
	    // Ending within minLateralOffset degrees of heading straight at the target is ruled out.
	    danger += Double.POSITIVE_INFINITY;
	}
	// Are we far enough away?
	double curDistance = Geometry.distanceTo(sX, sY, target.targetX,
						 target.targetY);
	if (curDistance < this.minTargetDistance &&
	    curDistance < minWallDistance) {
	    danger += Double.POSITIVE_INFINITY;
	}
	// Reset our state
	this.goalHeading = myGoalHeading;
	this.direction = myDirection;
	this.maxSpeed = myMaxSpeed;
	return danger;
    }


    @Override
    public void tick() {
	// Every tracker ticks each turn, not just the target's, so all enemies' waves keep advancing.
	for (EnemyTracker t : (Collection<EnemyTracker>) enemies.values()) {
	    t.tick();
	}
    }

}
