/*
 * Tests the gun side on a FakeBot at (400, 300) with 100 energy: the power GunTargeter.getDanger
 * expects for distances and energies, how selectTarget picks and keeps a target, melee aim from
 * several enemies, TeamAimer's leads and report ordering, learning from a hit, and KnnGun's aim
 * and painting. Each test builds a new FakeBot and so new static components; enemies are put
 * straight into the state or come through scans routed by TargetingBot.
 */
package app.targeting;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.MessageEvent;

public class GunTest {
    FakeBot bot = new FakeBot().start();
    /**
     * Read after start, so these are this test's fresh instances.
     */
    BattleState state = TargetingBot.state;
    GunTargeter gun = TargetingBot.gun;

    /**
     * Stores a robot scanned this turn with 100 energy, without a scan event.
     */
    EnemyInfo enemy(String name, double x, double y) {
        EnemyInfo e = new EnemyInfo(name);
        e.x = x;
        e.y = y;
        e.energy = 100;
        e.lastScanTime = bot.time;
        state.put(name, e);
        return e;
    }

    @Test
    public void powerFollowsDistanceAndEnergies() {
        // far is 300 from us, near 100.
        EnemyInfo far = enemy("far", 400, 0), near = enemy("near", 400, 200);
        assertEquals(1.9, gun.getDanger(far), 1e-9);
        assertEquals(3, gun.getDanger(near), 1e-9);
        // A nearly dead enemy is expected to take a much weaker shot: 0.525 instead of 3.
        near.energy = 2;
        assertEquals(0.525, gun.getDanger(near), 1e-9);
        // With 6 energy left the expected power drops to 1, and with 0.5 left to 0.1.
        bot.energy = 6;
        assertEquals(1, gun.getDanger(far), 1e-9);
        bot.energy = 0.5;
        assertEquals(0.1, gun.getDanger(far), 1e-9);
        // Two others and 35 energy: an enemy 400 away is expected at 3 * 400 / 800 = 1.5.
        bot.others = 2;
        bot.energy = 35;
        assertEquals(3 * 400 / 800.0, gun.getDanger(enemy("melee", 400, 700)), 1e-9);
        // With three others and full energy, full power is expected even at 300.
        bot.others = 3;
        bot.energy = 100;
        assertEquals(3, gun.getDanger(far), 1e-9);
    }

    @Test
    public void targetIsTheLeastThreatSkippingStaleDeadAndTeammates() {
        // At time 100 the stale robot was last scanned 40 turns ago.
        bot.time = 100;
        // near is 100 away and other 105; mate1, dead and stale are all closer than near, so near
        // wins only if all three are skipped.
        EnemyInfo near = enemy("near", 400, 200), other = enemy("other", 400, 405);
        enemy("mate1", 400, 250);
        enemy("dead", 400, 260).alive = false;
        enemy("stale", 400, 270).lastScanTime = 60;
        assertSame(near, gun.selectTarget());
        // A current target is kept even though near is closer, then the robot named in lastTarget,
        // then a leader.
        state.target = other;
        assertSame(other, gun.selectTarget());
        state.target = null;
        state.lastTarget = other.name;
        assertSame(other, gun.selectTarget());
        state.lastTarget = null;
        other.leader = true;
        assertSame(other, gun.selectTarget());
        // Clearing the values view empties the map itself, leaving nothing to target.
        state.values().clear();
        assertNull(gun.selectTarget());
    }

    @Test
    public void meleeAimFavoursCandidatesThatAgreeAndSmallTurns() {
        // Three others make this a melee; still sits at (600, 300) and runner drives east at 8
        // from (400, 500).
        bot.others = 3;
        bot.onScannedRobot(bot.scan("still", 100, 90, 200, 0, 0));
        bot.onScannedRobot(bot.scan("runner", 100, 0, 200, 90, 8));
        // Straight east, where the stationary target stands.
        assertEquals(90, gun.getAim((EnemyInfo) state.get("still"), 400, 300), 1e-9);
        // as many agreeing candidates, but a smaller turn of the gun
        bot.onScannedRobot(bot.scan("near", 100, -8, 200, 0, 0));
        // The gun heads 0, so 352 is an 8 degree turn against 90.
        assertEquals(352, gun.getAim((EnemyInfo) state.get("still"), 400, 300), 1e-9);
    }

    @Test
    public void aimerLeadsStraightAndCirclingEnemies() {
        TeamAimer aimer = new TeamAimer(bot, "runner");
        // No observation yet, so no rows at all.
        assertEquals(0, aimer.candidates(400, 300).length);
        bot.onScannedRobot(bot.scan("runner", 100, 0, 200, 90, 8));
        // The scan routed through the bot creates runner's EnemyInfo, whose position the aimer
        // copies.
        aimer.onScannedRobot(bot.scan("runner", 100, 0, 200, 90, 8), (EnemyInfo) state.get("runner"));
        double[][] rows = aimer.candidates(400, 300);
        // at 8 a turn east from (400, 500), a power 3 bullet from (400, 300) meets it after 27 turns
        assertEquals(Math.toDegrees(Math.atan2(216, 200)), rows[0][0], 1e-9);
        assertEquals(Math.toDegrees(Math.atan(18 / Math.hypot(216, 200))), rows[0][1], 1e-9);
        // The third row is head-on: due north at runner's current position.
        assertEquals(0, rows[2][0], 1e-9);
        // then turning 10 degrees a turn it circles (radius about 46) around a point near (392, 454)
        bot.time = 1;
        aimer.onScannedRobot(bot.scan("runner", 100, 0, 200, 100, 8), (EnemyInfo) state.get("runner"));
        rows = aimer.candidates(400, 300);
        double centre = Geometry.absoluteBearing(400, 300, 392, 454);
        double reach = Math.toDegrees(Math.asin(50 / Geometry.distance(400, 300, 392, 454)));
        // The circling row must fall within 50 units of the circle's centre seen from us; the
        // straight row must not.
        assertTrue(rows[1][0] + "", Math.abs(Geometry.normalizeRelative(rows[1][0] - centre)) < reach);
        assertTrue(Math.abs(Geometry.normalizeRelative(rows[0][0] - centre)) > reach);
        // Clearing the observation time brings back the empty answer.
        aimer.onRoundEnd();
        assertEquals(0, aimer.candidates(400, 300).length);
    }

    @Test
    public void teammateReportsReachTheAimerAndOldOnesAreIgnored() {
        // At time 10 runner is reported; mate2 is a teammate, so exactly one report is sent.
        bot.others = 3;
        bot.time = 10;
        bot.onScannedRobot(bot.scan("runner", 100, 0, 200, 90, 8));
        bot.onScannedRobot(bot.scan("mate2", 100, 90, 200, 0, 0));
        assertEquals(1, bot.sent.size());
        EnemyReport report = (EnemyReport) bot.sent.get(0);

        // Its start replaces the statics, so TargetingBot.gun and state now belong to mate.
        FakeBot mate = new FakeBot().start();
        mate.others = 3;
        mate.time = 5;
        // mate sees runner standing still at (400, 500) at time 5.
        mate.onScannedRobot(mate.scan("runner", 100, 0, 200, 90, 0));
        EnemyInfo runner = (EnemyInfo) TargetingBot.state.get("runner");
        mate.time = 10;
        double still = TargetingBot.gun.getAim(runner, 400, 300);
        // Stamped time 3, older than mate's own scan at 5, so it is expected to change nothing.
        TargetingBot.gun.onMessage(new MessageEvent("mate", new EnemyReport("runner", 3, 0, 200, 100, -8, 90)));
        assertEquals(still, TargetingBot.gun.getAim(runner, 400, 300), 1e-9);
        // The first bot's time-10 report has runner driving east at 8, so the aim is expected to
        // lead it clockwise by over 10 degrees.
        TargetingBot.gun.onMessage(new MessageEvent("mate", report));
        assertTrue(TargetingBot.gun.getAim(runner, 400, 300) > still + 10);
    }

    @Test
    public void hitFeedsTheShotFactorToTheKnnGunsAndRoundEndReports() throws Exception {
        bot.onScannedRobot(bot.scan("enemy", 100, 0, 200, 90, 8));
        state.target = (EnemyInfo) state.get("enemy");
        bot.gunHeading = 10;
        // A power 3 bullet fired from (400, 300) heading 10 degrees, given in radians.
        Bullet bullet = new Bullet(Math.toRadians(10), 400, 300, 3, "me", null, true, 1);
        gun.onBulletFired(bullet);
        gun.onBulletHit(new BulletHitEvent("enemy", 90, bullet));
        // singleGuns is private, so it is read by reflection; it maps enemy names to their KnnGun.
        Field guns = GunTargeter.class.getDeclaredField("singleGuns");
        guns.setAccessible(true);
        KnnGun knn = (KnnGun) ((HashMap) guns.get(gun)).get("enemy");
        // The enemy's head-on bearing is 0, so the 10 degree shot over asin(8/11), about 46.66
        // degrees, gives about 0.214.
        assertEquals(10 / Math.toDegrees(Math.asin(8 / 11.0)), knn.aimOffset, 1e-9);
        // Level 2 makes onRoundEnd print the lines checked below.
        gun.verbose = 2;
        gun.onRoundEnd();
        assertTrue(bot.printed.toString().contains("Bullets fired/hit: 1/1"));
        assertTrue(bot.printed.toString().contains("Log size=1"));
    }

    @Test
    public void knnGunReplaysItsNeighboursAndPaintsItsWaves() {
        // Used on its own, not through GunTargeter.
        KnnGun knn = new KnnGun(bot, "enemy");
        for (bot.time = 0; bot.time < 80; bot.time++) {
            // the enemy runs east and west along y = 500, turning every 20 turns
            long t = bot.time % 40;
            // x runs from 320 to 480 and back every 40 turns.
            double x = 320 + 8 * (t < 20 ? t : 40 - t);
            knn.processScan(bot.scan("enemy", 100, Geometry.absoluteBearing(400, 300, x, 500), Geometry.distance(400, 300, x, 500), t < 20 ? 90 : 270, 8));
            knn.saveRobotState();
            if (bot.time == 19) {
                // On turn 19, before the enemy has first turned back, the expected answer is
                // exactly 10000.
                assertEquals(10000, knn.chooseAngle(400, 300), 0);
            }
        }
        double angle = knn.chooseAngle(400, 300);
        // The track spans about 21.8 degrees either side of north from (400, 300), so a sensible
        // aim lies within 50.
        assertTrue("" + angle, Math.abs(Geometry.normalizeRelative(angle)) < 50);
        // Ten turns on, the waves have grown and have something to draw.
        bot.time += 10;
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        knn.paint(image.createGraphics());
        int red = 0;
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                // Counts every pixel that is not the blank opaque black background.
                red += image.getRGB(x, y) != 0xff000000 ? 1 : 0;
            }
        }
        assertTrue(red > 50);
    }
}
