/*
 * Tests the movement side on a FakeBot at (400, 300) heading north at velocity 8, against an enemy
 * held 300 to the west: EnemyTracker making waves from energy drops and dropping passed ones, the
 * Scorer learning from hits with and without mirroring, WaveSurfer's danger ratings, and
 * VelocityHistory's acceleration. A scan is simulated by writing the EnemyInfo fields and time,
 * then calling tick.
 */
package app.targeting;

import static org.junit.Assert.*;

import org.junit.Test;

import robocode.Bullet;
import robocode.HitByBulletEvent;

public class SurferTest {
    FakeBot bot = new FakeBot().start();
    EnemyInfo enemy = new EnemyInfo("enemy");

    {
        // Runs after the field initializers, so every test starts with the bot moving at 8.
        bot.velocity = 8;
    }

    // the enemy 300 west of us while we drive north
    void scanned(long time, double energy) {
        bot.time = time;
        enemy.x = enemy.targetX = 100;
        enemy.y = enemy.targetY = 300;
        enemy.energy = energy;
        enemy.lastScanTime = time;
    }

    // a power 3 bullet on the wave, at the factor given (-1..1, our direction then being -1)
    HitByBulletEvent hitAt(Wave w, double factor) {
        // 90 is due east toward us; our direction is -1, so the offset is negated for factor to
        // come out as given.
        double angle = 90 - factor * Math.toDegrees(Math.asin(8 / 11.0));
        // Radius of a speed 11 wave at the current time.
        double r = 11 * (bot.time - w.fireTime);
        // A power 3 bullet moves at 11, matching the wave speed that waveOf requires.
        Bullet b = new Bullet(0, 100 + r * Geometry.sin(angle), 300 + r * Geometry.cos(angle), 3, "enemy", "me", true, 1);
        return new HitByBulletEvent(0, b);
    }

    @Test
    public void energyDropsOfAShotMakeWaves() {
        EnemyTracker tracker = new EnemyTracker(bot, enemy);
        // The first scan only sets the baseline, since no earlier scan exists to compare.
        scanned(10, 100);
        tracker.tick();
        tracker.record(recorded());
        // A drop of 3 gives fire time 11, speed 20 - 9 = 11 and gun heat 1 + 3/5 = 1.6; direction
        // is -1 since 8 * sin(0 - 90) is negative.
        scanned(12, 97);
        tracker.tick();
        assertEquals(1, tracker.waves.size());
        Wave w = (Wave) tracker.waves.get(0);
        assertEquals(11, w.speed, 1e-9);
        assertEquals(11, w.fireTime);
        assertEquals(-1, w.direction, 0);
        assertEquals(1.6, enemy.gunHeat, 1e-9);
        assertEquals(11, enemy.lastShotTime);
        // A drop of 5 is above 3.01 and a rise is negative, so neither makes a wave.
        scanned(14, 92);
        tracker.tick();
        scanned(16, 95);
        tracker.tick();
        assertEquals(1, tracker.waves.size());
        // At 60 the radius is 11 * 49 = 539, so our distance 300 is 239 behind the front, past
        // -50, and the wave is removed.
        bot.time = 60;
        tracker.tick();
        assertEquals(0, tracker.waves.size());
    }

    VelocityHistory recorded() {
        VelocityHistory history = new VelocityHistory(bot, 10);
        history.tick();
        return history;
    }

    @Test
    public void hitsTeachTheScorerAndMirrorLearnsTheOppositeToo() {
        for (boolean mirror : new boolean[] {false, true}) {
            EnemyTracker tracker = new EnemyTracker(bot, enemy);
            // Scorers are static per group for the whole run, so unused groups give each pass an
            // empty scorer.
            tracker.targetGroup = mirror ? 2 : 3;
            tracker.mirror = mirror;
            tracker.reset();
            scanned(10, 100);
            tracker.tick();
            tracker.record(recorded());
            scanned(12, 97);
            tracker.tick();
            Wave w = (Wave) tracker.waves.get(0);
            assertEquals(0, tracker.scorer.score(w, 0.5), 0);
            tracker.onHitByBullet(hitAt(w, 0.5));
            assertTrue(w.hit);
            // 0.5 lands in bin 15 + rint(7.5) = 23, which gains 1; bin 15 gains only 1/65 and bin
            // 30 only 1/50.
            assertTrue(tracker.scorer.score(w, 0.5) > tracker.scorer.score(w, 0));
            assertTrue(tracker.scorer.score(w, 0.5) > tracker.scorer.score(w, 1));
            // Mirroring also learns -0.5 into bin 7, making the two equal; without it bin 7 gains
            // only 1/257.
            assertEquals(mirror, tracker.scorer.score(w, -0.5) == tracker.scorer.score(w, 0.5));
        }
    }

    @Test
    public void surfingRatesAMoveIntoLearnedDangerAbove() {
        TargetingBot.surfer.mirror = false;
        TargetingBot.state.target = enemy;
        scanned(10, 100);
        TargetingBot.surfer.update();
        TargetingBot.surfer.tick();
        scanned(12, 97);
        TargetingBot.surfer.tick();
        // The private trackers map is read by reflection; one tracker for the one enemy is
        // expected.
        EnemyTracker tracker = (EnemyTracker) new java.util.ArrayList(((java.util.HashMap) field("enemies")).values()).get(0);
        assertEquals(1, tracker.waves.size());
        TargetingBot.surfer.onHitByBullet(hitAt((Wave) tracker.waves.get(0), 0.8));
        // the next shot
        scanned(14, 94);
        TargetingBot.surfer.tick();
        // The hit was learned at 0.8 with mirroring off, so moving in direction 1 is expected to
        // rate as more dangerous.
        assertTrue(TargetingBot.surfer.evaluateDanger(1, 8) > TargetingBot.surfer.evaluateDanger(-1, 8));
        // with hits learned all over, that wave some 4 ticks off counts 1/16 or less of its score
        bot.time = 36;
        double most = 0;
        // Learning each of the 31 factors i/15 once puts weight into every bin.
        for (int i = -15; i <= 15; i++) {
            tracker.scorer.learn(i / 15.0);
        }
        for (int i = -15; i <= 15; i++) {
            most = Math.max(most, tracker.scorer.score(null, i / 15.0));
        }
        double danger = TargetingBot.surfer.evaluateDanger(-1, 8);
        // Positive but at most a sixteenth of the largest bin, as the comment above states.
        assertTrue(danger > 0 && danger <= most / 16);
    }

    @Test
    public void historyKeepsTheAccelerationOfConsecutiveTurns() {
        VelocityHistory history = new VelocityHistory(bot, 10);
        bot.time = 10;
        bot.velocity = 2;
        history.tick();
        bot.time = 11;
        bot.velocity = 5;
        history.tick();
        // Two consecutive turns at 2 then 5 give 3.
        assertEquals(3, history.getAccelerationAgo(0), 0);
        bot.time = 12;
        history.recordState(400, 300, 0, 1);
        // A recorded state with velocity 1 on the next turn gives 1 - 5 = -4.
        assertEquals(-4, history.getAccelerationAgo(0), 0);
    }

    Object field(String name) {
        try {
            // Reads a private field of whichever surfer is current in TargetingBot.
            java.lang.reflect.Field f = WaveSurfer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(TargetingBot.surfer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
