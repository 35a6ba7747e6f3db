package app.targeting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.RobocodeFileOutputStream;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.MyTree;

public class KnnGun
{
	private TeamRobot robot;
	String robotName;

	//are we enabled?
	private final boolean enabled = true;
	
	//number of ticks data missed and predictions failed
	private int skippedTicks = 0, missedPredictions = 0;
	
	//maximum number of entries to save in this robot's log
	private final int maxLogSize = 2400000;

	//the number of neighbor data points to use
	private final int neighborCount = 150;

	//maximum neighbors to search before just giving up on that firing angle
	private final int sampleLimit = 100;

	private final int pointCapacity = 10;

	//number of bandwidth values for each data point
	private final int binCount = 2;
	
	//are we debugging?
	private final boolean debugMode = false;

	//data structures for guess factor testing
	private long[] shotCounts = new long[binCount];
	private double[] gunScores = new double[binCount];
	private ArrayList waves;
	private final int waveLimit = 100;
	private final int candidateLimit = 100;
	private final int clusterSize = 10;
	
	//width used to compute the angular hit tolerance
	private final double toleranceWidth = 25.0;

	//how many old non-relative positions to remember
	private final int historySize = 10;
	private final int bufferSize = historySize;

	//store buffer of features for nearest neighbors search
	private double[] features = new double[bufferSize];

	//kd-search tree and buffer
	private MyTree kdTree = new MyTree(bufferSize, 20, 1.0, 1000), spareTree = new MyTree(bufferSize, 20, 1.0, 1000);
	private Queue pendingPoints = new LinkedList();

	//keep recent information and points out of search space
	private Queue recentPoints = new LinkedList();
	private final int recentLimit = 20;
	
	private Randomizer randomizer = new Randomizer();

	// robot info
	private double lastX, lastY, lastHeading;

	//list of past stats, first and last entries
	private LogEntry firstEntry, lastEntry;
	public int logSize = 0;
	
	private double lastVelocity = 1.0;
	private long velocityChangeTime = 0, directionChangeTime = 0, totalDirectionTime = 0, directionChanges = 0;
	private double previousVelocity, previousHeading;

	//aim offsets
	public double aimOffset = 0.0;
	
	//variables that store various time-related things
	private long resetTime = 0;
	public double bulletPower = 3.0;
	private long previousTime = 0;

	private final double fieldWidth, fieldHeight;
	
	//angular tolerance of the last predicted angle
	private double angleTolerance = 0.0;
	
	double halfPi = Math.PI / 2.0, wallMargin = 18.0;
	double bottomBound = wallMargin, leftBound = wallMargin, topBound = 600 - wallMargin, rightBound = 800 - wallMargin;
	
	//constructor
	public KnnGun(TeamRobot bot, String key)
	{
		robot = bot;
		robotName = key;

		fieldWidth = robot.getBattleFieldWidth();
		fieldHeight = robot.getBattleFieldHeight();
		topBound = fieldHeight - wallMargin;
		rightBound = fieldWidth - wallMargin;
		waves = new ArrayList();

		try {
			//read in the stored gun score difference
			File f = robot.getDataFile(robotName + ".vgd");

			FileInputStream is = new FileInputStream(f);
			// read() returns -1 on an empty file, and the cast makes that byte -1, which seeds
			// gunScores[0] with 1.
			byte b = (byte)is.read();
			is.close();

			// The single stored byte holds gunScores[1] - gunScores[0]. A negative value seeds bin
			// 0 and a positive one seeds bin 1, so last match's preferred gun starts ahead.
			if(b < 0) {
				gunScores[0] = -b;
			} else {
				gunScores[1] = b;
			}

			robot.getDataFile("dimensions.csv");
			
		} catch(Exception e) {
			robot.out.println("exception");
		}
	}


	public long getLogSize()
	{
		return logSize;
	}
	
	public void onRoundEnd()
	{
		//get rid of waves
		waves.clear();

		//and points
		pendingPoints.clear();
		recentPoints.clear();
		
		//size down the log to match max size
		robot.out.println("Log size=" + logSize);
		// With an empty log firstEntry is null, so the code must return here before it sets
		// firstEntry.prev.
		if(logSize == 0)
			return;

		// Trimming moves only firstEntry forward. Entries older than the new first entry become
		// unreachable from it.
		while(logSize > maxLogSize) {
			firstEntry = firstEntry.next;
			--logSize;
		}

		// Clearing prev ends the backward walks at the new oldest entry.
		firstEntry.prev = null;

		if(robot.getRoundNum() == (robot.getNumRounds() - 1)) {
			// The difference is clamped to -126..126 so it fits in one signed byte and can be read
			// back by the constructor.
			int b = (int)Math.min(126, Math.max(-126, gunScores[1] - gunScores[0]));
	
			try {
				//store the gun score difference for the next match
				File f = robot.getDataFile(robotName + ".vgd");
				RobocodeFileOutputStream os = new RobocodeFileOutputStream(f);
	
	  			os.write(b);
	  			os.close();
				
			} catch(IOException e) {
			}
		}
	}
	
	
	//the way we collect and store scan information
	public void processScan(ScannedRobotEvent event)
	{
		int i;

		//skip a bunch of ticks if necessary
		long sinceReset = event.getTime() - resetTime;

		if(sinceReset - previousTime > 1) {
			skippedTicks += sinceReset - previousTime - 1;
		}

		//reset stuff if we missed too many turns
		if(sinceReset - previousTime > 20 || sinceReset < previousTime) {
			resetTime = event.getTime();
			velocityChangeTime = resetTime;
			directionChangeTime = resetTime;
		}

		//find the actual time this enemy scan happened
		long realTime = event.getTime();
		// Log times are relative to resetTime, so the times stored in LogEntry restart from
		// zero after every reset.
		long eventTime = realTime - resetTime;
		double scanDist = event.getDistance();
		double targetVel = event.getVelocity();

		double myX;
		double myY;
		double myHeading;
	
		//we need to use our own old position, apparently
		if(event.getTime() == robot.getTime()) {
			myX = robot.getX();
			myY = robot.getY();
			myHeading = robot.getHeading();
		} else {
			myX = lastX;
			myY = lastY;
			myHeading = lastHeading;
		}
		
		double enemyAbsoluteBearing = myHeading + event.getBearing();

		double enemyX = myX + scanDist * Geometry.sin(enemyAbsoluteBearing);
		double enemyY = myY + scanDist * Geometry.cos(enemyAbsoluteBearing);

		//update hit probabilities

		Iterator iter = waves.iterator();

		while(iter.hasNext())
		{
			Wave curWave = (Wave)iter.next();

	 		//only consider waves that passed the enemy already this tick and then remove trash
	 		final double spaceDist = (realTime - curWave.startTime - 1) * curWave.speed;
			if(spaceDist < scanDist) {
				continue;
			}

			final double angleToEnemy = Geometry.absoluteBearing(curWave.originX, curWave.originY, enemyX, enemyY);

			boolean keep = true;

			for(i = 0; i < binCount; ++i)
			{
				// A value above 1000 marks a bin with no firing angle, and one empty bin stops the
				// whole wave from scoring any bin.
				if(curWave.guessFactors[i] > 1000.0) {
					keep = false;
				}
			}

			if(keep)
			{
				final double thisWidth = Math.toDegrees(toleranceWidth / scanDist);

				for(i = 0; i < binCount; ++i)
				{	
					if(Math.abs(Geometry.normalizeRelative(angleToEnemy - curWave.guessFactors[i])) < thisWidth) {
						++gunScores[i];
					}
				}
			}

			// Every wave that has reached the enemy is removed whether or not it scored, so each
			// wave can add to gunScores at most once.
			iter.remove();
		}

		//keep track of velocity
		lastVelocity = targetVel != 0.0 ? targetVel : lastVelocity;
		// When the enemy reverses, the heading is turned by 180 degrees so it points the way the
		// enemy is actually moving.
		double heading = (lastVelocity < 0) ? (event.getHeading() + 180) % 360 : event.getHeading();

		LogEntry curEntry = new LogEntry(enemyX, enemyY, heading, eventTime);

		//keep track of last velocity change
		if(targetVel != previousVelocity) {
			velocityChangeTime = eventTime;
		}

		//keep track of amount of time since direction last changed and the average duration per change
		final double timeFeature = Math.max(0, Math.min(40, eventTime - velocityChangeTime)) / 40.0;

		if(targetVel * previousVelocity < 0) {
			++directionChanges;
			totalDirectionTime += eventTime - directionChangeTime;
			directionChangeTime = eventTime;
		}

		//determine scan distance
		final double distanceFeature = Math.min(800, event.getDistance()) / 800.0;
		
		//process velocity
		double velocityFeature;	

		if(Math.abs(targetVel) < 0.01) {
			velocityFeature = 0.0;
		} else if(Math.abs(targetVel) > 7.99) {
			velocityFeature = 1.0;
		} else if(targetVel == previousVelocity) {
			velocityFeature = 0.5;
		} else if((Math.abs(targetVel) - Math.abs(previousVelocity) < 0.0)) {
			velocityFeature = 0.1;
		} else {
			velocityFeature = 0.9;
		}

		previousVelocity = targetVel;

		//find relative bearing to enemy and use it as a feature
		double relativeHeading = Math.abs(Geometry.normalizeRelative(heading - myHeading - event.getBearing())) / 180.0;

		//see if enemy is moving toward or away and use it as a feature
		double movingAway = (Geometry.normalizeRelative(heading - myHeading - event.getBearing()) < 0.0) ? -1 : 1;

		//rate of enemy heading change, signed by its direction
		double turnRate = 0.0;

		if (eventTime > 0)
		{
			turnRate = Math.abs(Geometry.normalizeRelative(previousHeading - event.getHeading()) / (eventTime - previousTime) / 10.0);
			turnRate *= movingAway;
		}

		turnRate = (turnRate + 1.0) / 2.0;

		
		//update old enemy info
		previousHeading = event.getHeading();

		final double maxRayLength = 400;
		double distanceWall1 = 0.0, distanceWall2 = 0.0;

		//distance to next wall in direction enemy is moving
		if(heading == 90.0 || heading == 270.0) {
			distanceWall1 = Double.POSITIVE_INFINITY;
		} else {
			if(heading < 90.0 || heading > 270.0) {
				distanceWall1 = (fieldHeight - enemyY) / Geometry.cos(heading);
			} else {
				distanceWall1 = enemyY / Geometry.cos(heading - 180.0);
			}
		}

		if(heading == 180.0 || heading == 0.0) {
			distanceWall2 = Double.POSITIVE_INFINITY;
		} else {
			if(heading < 180.0){
				distanceWall2 = (fieldWidth - enemyX) / Geometry.cos(heading - 90.0);
			} else {
				distanceWall2 = enemyX / Geometry.cos(heading - 180.0 - 90.0);
			}
		}

		// Ray lengths are capped at 400 so the feature stays within 0..1. A wall 100 away gives 1
		// - 100/400 = 0.75.
		double wallDistance = Math.min(Math.min(distanceWall1, distanceWall2), maxRayLength);

		//distance to next wall (inverse)
		final double nearWallFeature = 1.0 - (wallDistance / maxRayLength);

		//distance to next wall in opposite direction enemy is moving
		final double revHeading = ((heading + 180.0) % 360.0) < 0 ? ((heading + 180.0) % 360.0) + 360.0 : ((heading + 180.0) % 360.0);

		if(revHeading == 90.0 || revHeading == 270.0) {
			distanceWall1 = Double.POSITIVE_INFINITY;
		} else {
			if(revHeading < 90.0 || revHeading > 270.0) {
				distanceWall1 = (fieldHeight - enemyY) / Geometry.cos(revHeading);
			} else {
				distanceWall1 = enemyY / Geometry.cos(revHeading - 180.0);
			}
		}

		if(revHeading == 180.0 || revHeading == 0.0) {
			distanceWall2 = Double.POSITIVE_INFINITY;
		} else {
			if(revHeading < 180.0){
				distanceWall2 = (fieldWidth - enemyX) / Geometry.cos(revHeading - 90.0);
			} else {
				distanceWall2 = enemyX / Geometry.cos(revHeading - 180.0 - 90.0);
			}
		}

		wallDistance = Math.min(Math.min(distanceWall1, distanceWall2), maxRayLength);
		final double farWallFeature = 1.0 - (wallDistance / maxRayLength);

		if(logSize == 0)
		{
			firstEntry = curEntry;
			lastEntry = curEntry;
		} else {
			lastEntry.next = curEntry;
			curEntry.prev = lastEntry;
			lastEntry = curEntry;
		}

		++logSize;
		
		double repetition1 = 0.0, repetition2 = 0.0, repetition3 = 0.0, repetition4 = 0.0, repetition5 = 0.0, repetition6 = 0.0, repetition7 = 0.0;
		
		if(logSize > 1)
		{
			LogEntry compEntry = lastEntry;

			final long curTime = lastEntry.time;

			final int maxComp = 64;
			int minTimeDelta = 2;
			int compCount = 0;

			//compare the newest entry with older ones over growing time spans
			while(compEntry.prev != null && (compEntry = compEntry.prev).time < curTime && compCount < maxComp)
			{	
				if(curTime - compEntry.time >= minTimeDelta)
				{
					// Each window fires once, and then the next window needs twice the time gap.
					if(minTimeDelta == 2)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						// The projected speed is clamped to -3..16 and then shifted and scaled to
						// 0..1. For example, 6.5 maps to 9.5/19 = 0.5.
						repetition1 = (Math.min(16.0, Math.max(-3.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 3.0) / 19.0;

						compCount = 2;
						minTimeDelta = 4;
					}
					else if(minTimeDelta == 4)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						repetition2 = (Math.min(32.0, Math.max(-10.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 10.0) / 42.0;

						compCount = 4;
						minTimeDelta = 8;
					}
					else if(minTimeDelta == 8)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						repetition3 = (Math.min(64.0, Math.max(-36.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 36.0) / 100.0;

						compCount = 8;
						minTimeDelta = 16;
					}
					else if(minTimeDelta == 16)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						double spanFeature = (Math.min(128.0, Math.max(-100.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 100.0) / 228.0;

						compCount = 16;
						minTimeDelta = 32;
					}
					else if(minTimeDelta == 32)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						double spanFeature = (Math.min(256.0, Math.max(-228.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 228.0) / 484.0;

						compCount = 32;
						minTimeDelta = 64;
					}
					else if(minTimeDelta == 64)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						double spanFeature = (Math.min(512.0, Math.max(-484.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 484.0) / 996.0;

						compCount = 64;
						minTimeDelta = 128;
					}
					else if(minTimeDelta == 128)
					{
						double displacement = Math.sqrt(square(compEntry.x - curEntry.x) + square(compEntry.y - curEntry.y));
						double theta = Math.PI / 2 - Math.atan2(curEntry.y - compEntry.y, curEntry.x - compEntry.x) - Math.toRadians(curEntry.heading);
						double spanFeature = (Math.min(1024.0, Math.max(-996.0, displacement * ((double)minTimeDelta / (curTime - compEntry.time) * Math.cos(theta)))) + 996.0) / 2020.0;

						compCount = 128;
						minTimeDelta = 0;
					}
				}
			}
		}
		
		
		//update feature array
		i = 0;
		features[i++] = distanceFeature; 
		// The square root around 0.5 stretches values near 0.5 apart. For example, 0.75 maps to
		// 0.5 + sqrt(0.25) = 1.0.
		features[i++] = Math.sqrt(Math.abs(relativeHeading - 0.5)) * Math.signum(relativeHeading - 0.5) + 0.5; 
		features[i++] = velocityFeature; 
		features[i++] = square(nearWallFeature);  
		features[i++] = square(farWallFeature);  
		features[i++] = (movingAway + 1.0) / 2.0;
		features[i++] = square(1.0 - timeFeature);
		features[i++] = square(repetition1);
		features[i++] = square(repetition2);
		features[i++] = square(repetition3);
	
		//make a new search point and put it in the buffer
		final double[] copiedFeatures = new double[bufferSize];
		// Each point gets its own copy because features is overwritten on every scan.
		System.arraycopy(features, 0, copiedFeatures, 0, bufferSize);

		Cluster.Point pendingPoint = new Cluster.Point(curEntry, copiedFeatures);

		pendingPoints.add(pendingPoint);

		//clear out stuff like some recent/messy data points
		while(pendingPoints.size() > recentLimit) {
			kdTree.a((Cluster.Point)pendingPoints.poll());
		}

		//update older position values
		previousTime = eventTime;
	}

	public void saveRobotState()
	{
		//save robot state for refereces later
		lastX = robot.getX(); 
		lastY = robot.getY(); 
		lastHeading = robot.getHeading();
	}
	
	//finds an angle to shoot from the given position
	public double chooseAngle(double predictX, double predictY)
	{
		if(lastEntry == null) {
			// 10000 is a no-answer value. Callers treat anything at or above 1000 as no angle.
			return 10000.0;
		}
			
		int i, i2, i3;
		
		//make our array of firing angle offsets			
		double[] fireOffsets = {10000.0, 10000.0, 10000.0, 10000.0};
		double[] bestScores = {0.0, 0.0, 0.0, 0.0};
		
		final double noAngle = 10000.0, absBearing = Geometry.absoluteBearing(predictX, predictY, lastEntry.x, lastEntry.y);
		
		//build feature array
		double[] features = new double[bufferSize];
		System.arraycopy(this.features, 0, features, 0, bufferSize);

		//find set of nearest neighbors
		Cluster sparseCluster = kdTree.a(features, neighborCount, randomizer);
		
		final int size = sparseCluster.for_();

		LogEntry[] neighbors = new LogEntry[size];
		double[] distances = new double[size];

		//build arrays of nearest neighbors
		for(i2 = size - 1; i2 >= 0; --i2)
		{
			//pop one point from the cluster
			Cluster.Point curPoint = sparseCluster.a();
			// Points are taken from the cluster in reverse order, so index 0 ends up holding the
			// first point written in the fill.
			distances[i2] = curPoint.if_;
			neighbors[i2] = (LogEntry)curPoint.do_;
		}

		//arrays for tracking guess factors in results
		double[][] candidates = new double[size][4];
		for(i2 = 0; i2 < size; ++i2) {
			candidates[i2][0] = 1000.0;
		}
		
		int samples = 0;

		double majorHitScore = 0.0;
		int majorHit = 0;
		
		//search through neighbors
		for(i2 = 0; samples < sampleLimit && i2 < size; ++i2)
		{
			//add this neighbor to size and calculate its effect on the guess factors
			LogEntry curNeighbor = neighbors[i2];

			final double neighborDegrees = predictAngle(curNeighbor, predictX, predictY, false);

			// The negated test also skips NaN, as well as the infinite angles from a replay that
			// fails.
			if(!(neighborDegrees < 1000.0)) {
				continue;
			}

			final double neighborFactor = Geometry.normalizeRelative(neighborDegrees - absBearing);
			candidates[samples][0] = neighborFactor;
			candidates[samples][1] = angleTolerance;
			candidates[samples][2] = 1;
			candidates[samples][3] = 1;

			for(i3 = 0; i3 < samples; ++i3)
			{
				if(candidates[i3][0] >= 1000.0) {
					continue;
				}

				// The += runs only when the tolerance test passes, so each pair of angles within
				// tolerance adds weight to both sides.
				if(Math.abs(candidates[i3][0] - candidates[samples][0]) < candidates[samples][1] && (candidates[i3][2] += candidates[samples][3]) > majorHitScore)
				{
					majorHitScore = candidates[i3][2];
					majorHit = i3;
				}

				if(Math.abs(candidates[samples][0] - candidates[i3][0]) < candidates[i3][1] && (candidates[samples][2] += candidates[i3][3]) > majorHitScore)
				{
					majorHitScore = candidates[samples][2];
					majorHit = samples;
				}
			}

			//put this neighbor into best-angle category if appropriate
			if (++samples == clusterSize)
			{
				double maxConsensus = 0.0;
				int bestIndex = 0;
				
				for(int i5 = 0; i5 < clusterSize; ++i5)
				{
					if(candidates[i5][2] > maxConsensus)
					{
						maxConsensus = candidates[i5][2];
						bestIndex = i5;
					}
				}
				
				fireOffsets[1] = candidates[bestIndex][0];
				bestScores[1] = maxConsensus / clusterSize;
			}
		}

		if(samples > 0) {
			fireOffsets[0] = candidates[majorHit][0];
			bestScores[0] = majorHitScore / samples;
		}

		int anyAnswers = 0;
		
		for(i2 = 0; i2 < binCount; ++i2) {
			if(fireOffsets[i2] < 1000.0) {
				anyAnswers = 1;
			}
		}

		//bail if no answers
		if(anyAnswers == 0) {
			++missedPredictions;
			return noAngle;
		}
		
		//find highest score
		int curHit = 0;

		// gunScores decides which bin is fired. Bins without a valid angle are never chosen over
		// bin 0.
		for(i = 1; i < binCount; ++i)
		{
			if(fireOffsets[i] < 1000.0 && gunScores[i] > gunScores[curHit]) {
				curHit = i;
			}
		}

		shotCounts[curHit]++;
		
		//adjust for absolute bearing
		for(i = 0; i < binCount; ++i) {
			// Invalid bins also get absBearing added. They stay far above 1000 and are still read
			// as empty by the > 1000 checks.
			fireOffsets[i] += absBearing;
		}

		//move fireOffsets[curHit] into fire package and pass on
		Wave newWave = new Wave(robot.getTime(), bulletPower, predictX, predictY, fireOffsets);

		waves.add(newWave);

		// Waves are compared by angle only. sourceEntry is stored but not read here.
		newWave.sourceEntry = lastEntry;

		return fireOffsets[curHit];
	}

	//predicts a firing angle by replaying the movement that followed a past log entry
	private double predictAngle(LogEntry closestEntry, double predictX, double predictY, boolean mirrored)
	{
		//find relationship between energy and bullet speed, then find bullet impact point based on time
		LogEntry logEntry = closestEntry;
		angleTolerance = 0.0;

		// This is Robocode bullet speed: 20 - 3 * power. Power 3 gives 11 per tick.
		final double bulletSpeed = 20.0 - 3.0 * bulletPower;
		double distanceToEnemy = Geometry.distance(lastEntry.x, lastEntry.y, predictX, predictY);
		final double enemyBearingFromCenter = Geometry.absoluteBearing(lastEntry.x, lastEntry.y, predictX, predictY), enemyBearingFromGun = enemyBearingFromCenter + 180;
		double myBearing = closestEntry.heading - lastEntry.heading;
		if(mirrored) {
			myBearing += 180;
		}
		final double reflectedAngleToEnemy = enemyBearingFromCenter + myBearing;

		double expectedBulletX = closestEntry.x + distanceToEnemy * Geometry.sin(reflectedAngleToEnemy);  
		double expectedBulletY = closestEntry.y + distanceToEnemy * Geometry.cos(reflectedAngleToEnemy);
		
		double lastBulletDistance, lastDistanceToEnemy, bulletDistance = bulletSpeed;

		//enter impact loop
		while(true) 
		{
			// Replay stops with no answer at the end of the log or when time runs backwards across
			// a round reset.
			if((logEntry = logEntry.next) == null || logEntry.time < closestEntry.time) {
				return Double.POSITIVE_INFINITY;
			}

			lastBulletDistance = bulletDistance;
			lastDistanceToEnemy = distanceToEnemy;
			bulletDistance += bulletSpeed * (logEntry.time - logEntry.prev.time);
			// Squared distance is used to avoid square roots inside the loop. The test below
			// compares it with the squared bullet travel.
			distanceToEnemy = Geometry.distanceSquared(expectedBulletX, expectedBulletY, logEntry.x, logEntry.y);

			//stop once the bullet has reached the enemy
			if(square(bulletDistance) >= distanceToEnemy) {
				break;
			}
		}

		//take the square roots of the distances
		lastDistanceToEnemy = Math.sqrt(lastDistanceToEnemy);
		distanceToEnemy = Math.sqrt(distanceToEnemy);

		//hit point is guaranteed to exist, so assign to enemy
		double expectedEnemyX = logEntry.x;
		double expectedEnemyY = logEntry.y;

		//did we go through a scan tick?
		if(logEntry.prev != null && logEntry.prev.time < logEntry.time) {
			//just guess enemy was at the same increment
			double overDistance = distanceToEnemy - lastDistanceToEnemy;
			// This is the fraction of the last step at which the bullet met the enemy. It is used
			// to interpolate between the two logged positions.
			overDistance =  (lastDistanceToEnemy - lastBulletDistance) / (bulletDistance - lastBulletDistance - overDistance);

			//find new X and Y at impact point between scans
			expectedEnemyX = logEntry.prev.x + (expectedEnemyX - logEntry.prev.x) * (overDistance);
			expectedEnemyY = logEntry.prev.y + (expectedEnemyY - logEntry.prev.y) * (overDistance);
			distanceToEnemy -= overDistance * (distanceToEnemy - lastDistanceToEnemy);
		}

		//find guess factor for this position
		double fireAngle = Geometry.absoluteBearing(expectedBulletX, expectedBulletY, expectedEnemyX, expectedEnemyY) - myBearing;

		if(mirrored) {
			fireAngle = 2.0 * enemyBearingFromGun - fireAngle;
		}

		double finalBulletX = predictX + distanceToEnemy * Geometry.sin(fireAngle);
		double finalBulletY = predictY + distanceToEnemy * Geometry.cos(fireAngle);

		//make sure enemy doesn't hit wall before bullet
		if(finalBulletX < wallMargin || finalBulletX > fieldWidth - wallMargin || finalBulletY < wallMargin || finalBulletY > fieldHeight - wallMargin) {
			return Double.POSITIVE_INFINITY;
		}

		// This sets the tolerance that chooseAngle reads right after each call, so calls must not
		// interleave.
		angleTolerance = Math.toDegrees(toleranceWidth / distanceToEnemy);
		return fireAngle;
	}
	
	//paint wave firing lines for debug purposes
	public void paint(Graphics2D g)
	{
		g.setColor(Color.RED);
		
		Iterator iterator = waves.iterator();
		double waveRadius;
		int i;
		
		while(iterator.hasNext())
		{
			Wave w = (Wave)iterator.next();
			
			waveRadius = (robot.getTime() - w.startTime - 1) * w.speed;
			g.setColor(Color.RED);

			for(i = 0; i < w.guessFactors.length; ++i)
			{
				if(w.guessFactors[i] < 1000.0)
				{
					double x = w.originX + Geometry.sin(w.guessFactors[i]) * waveRadius;
					double y = w.originY + Geometry.cos(w.guessFactors[i]) * waveRadius;
					
					g.drawLine((int)w.originX, (int)w.originY, (int)x, (int)y);

					g.setColor(Color.RED.darker().darker());
				}
			}
		}
	}

	public static final double entropy(double[] distribution)
	{
		//find sum of array
		double sum = 0.0;

		int i = 0;

		for(i = 0; i < distribution.length; ++i)
			sum += distribution[i];	

		double result = 0.0;

		//calculate entropy (Shannon information thing)
		for(i = 0; i < distribution.length; ++i) {
			// Zero entries are skipped because 0 * log 0 is taken as 0, and Math.log(0) would give
			// NaN.
			if(distribution[i] != 0.0)
				result += -(distribution[i] / sum) * Math.log(distribution[i] / sum) / Math.log(2);

		}

		return result;
	}

	//base-2 logarithm
	public static final double log2(int x)
	{
		return Math.log(x) / Math.log(2);
	}

	//wall functions. To work, moving must equal 1, -1, or 0!
	//getWallDistance(max distance we should check, current heading, direction of movement)
	double getWallDistance(double maxDistance, double heading, int moving) {
		return Math.min(
			Math.min(
				Math.min(
					getWallAngle(topBound - robot.getY(), maxDistance, heading - halfPi, moving),
					getWallAngle(rightBound - robot.getX(), maxDistance, heading + Math.PI, moving)
				),
				getWallAngle(robot.getY() - bottomBound, maxDistance, heading + halfPi, moving)
			),
			getWallAngle(robot.getX() - leftBound, maxDistance, heading, moving)
		);
	}

	//getWallAngle(distance to wall, max distance, relative heading, direction of movement)
	double getWallAngle(double wallDistance, double maxDistance, double heading, int moving)
	{
		if(maxDistance <= wallDistance) {
			return Double.POSITIVE_INFINITY;
		} else {
			// moving is only valid as 1, -1 or 0. For other values the acos argument can leave
			// -1..1.
			return normalizeRadians(moving * (Math.acos(-moving * (wallDistance / maxDistance)) + moving * halfPi - heading));
		}
	}
	
	private static final double normalizeRadians(double angle) {
		// The loop adds 2*pi until the angle is non-negative, and the remainder then brings it
		// into 0..2*pi.
		for(; angle < 0; angle += 2 * Math.PI); return angle % (2 * Math.PI);
	}

	private static final double square(double x) { return x * x; }

	public static final double normalizedEntropy(double[] distribution)
	{
		//normalize entropy for various sized bands (log2 returns highest possible entropy for a band)
		return entropy(distribution) / log2(distribution.length);
	}

	private final class LogEntry
	{
		public double x = 0, y = 0, heading = 0.0;
		public long time = 0l;
		public LogEntry prev, next;
	
		public LogEntry(double posX, double posY, double heading, long time)
		{
			this.x = posX;
			this.y = posY;
			this.heading = heading;
			this.time = time;
		}
	}

	private final class Wave
	{
		public long startTime;
		public double bulletPower, speed, originX, originY;
		public double guessFactors[];
		public LogEntry sourceEntry;

		public Wave(long startTime, double bulletPower, double originX, double originY, double[] guessFactors)
		{
			this.bulletPower = bulletPower;
			this.speed = 20.0 - 3.0 * this.bulletPower;
			this.startTime = startTime;
			this.originX = originX;
			this.originY = originY;
			this.guessFactors = guessFactors;
		}
	}
}
