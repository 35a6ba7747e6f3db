/*
 * Runs whole battles in a real RobocodeEngine and checks what our robots did. battle resets the
 * results, then a listener, on every turn, appends each of our robots' printed output, adds the
 * distance it moved since its last turn, and records which of ours hit a robot not ours. Any
 * printed "Exception" fails the battle, and the tests then check movement, hits, per-round logging
 * and the saved data file in one-on-one, melee and team battles.
 */
package app.targeting;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/** Battles in the real Robocode engine, in the home that the build lays out (target/robocode). */
public class BattleTest {
    /**
     * The system property robocode.home overrides the default home.
     */
    static final File HOME = new File(System.getProperty("robocode.home", "target/robocode"));
    static RobocodeEngine engine;

    // what this robot printed, how far it drove, and which of its kind hit an enemy
    String output;
    double moved;
    HashSet hitters;

    @BeforeClass
    public static void open() {
        // One engine serves every test in the class and is closed once after them all.
        engine = new RobocodeEngine(HOME);
    }

    @AfterClass
    public static void close() {
        engine.close();
    }

    static boolean ours(IRobotSnapshot r) {
        // By class-name prefix, so both TargetingBot and the members of TargetingTeam count as
        // ours.
        return r.getName().startsWith("app.targeting");
    }

    /**
     * robots is a comma-separated list of robot names for the local repository.
     */
    void battle(String robots, int rounds) {
        output = "";
        moved = 0;
        hitters = new HashSet();
        BattleAdaptor listener = new BattleAdaptor() {
            // Each robot's position on its previous turn; on a robot's first turn there is none,
            // so it adds 0.
            HashMap last = new HashMap();

            public void onTurnEnded(TurnEndedEvent e) {
                IRobotSnapshot[] robots = e.getTurnSnapshot().getRobots();
                for (IRobotSnapshot r : robots) {
                    if (ours(r)) {
                        output += r.getOutputStreamSnapshot();
                        // put hands back the previous position while storing the current one.
                        double[] was = (double[]) last.put(r.getName(), new double[] {r.getX(), r.getY()});
                        // Sums over all our robots, so in a team battle both members' driving
                        // counts.
                        moved += was == null ? 0 : Math.hypot(r.getX() - was[0], r.getY() - was[1]);
                    }
                }
                for (IBulletSnapshot b : e.getTurnSnapshot().getBullets()) {
                    // Owner and victim indices point into this turn's robot array; hits on our own
                    // kind are left out.
                    if (b.getState() == BulletState.HIT_VICTIM && ours(robots[b.getOwnerIndex()]) && !ours(robots[b.getVictimIndex()])) {
                        hitters.add(robots[b.getOwnerIndex()].getName());
                    }
                }
            }
        };
        engine.addBattleListener(listener);
        // An 800 by 600 field; true makes runBattle wait until the battle is over.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(robots)), true);
        engine.removeBattleListener(listener);
        // The output is the failure message, so a failure shows what was printed.
        assertFalse(output, output.contains("Exception"));
    }

    @Test
    public void oneOnOneMovesHitsAndRemembersTheEnemy() {
        // Deleted first so that its existence afterwards proves this battle wrote it.
        File memory = new File(HOME, "robots/app/targeting/TargetingBot.data/sample.SpinBot.vgd");
        memory.delete();
        battle("app.targeting.TargetingBot*,sample.SpinBot", 3);
        assertTrue(moved > 1000);
        assertTrue(hitters.contains("app.targeting.TargetingBot*"));
        // Three occurrences of "Log size=" split the output into four pieces, so one log line per
        // round gives 3.
        assertEquals(3, output.split("Log size=").length - 1);
        assertTrue(memory.exists());
        // A second battle that can read the saved file back; here lowercase "exception" must not
        // be printed either.
        battle("app.targeting.TargetingBot*,sample.SpinBot", 1);
        assertFalse(output, output.contains("exception"));
    }

    @Test
    public void meleeHits() {
        battle("app.targeting.TargetingBot*,sample.SpinBot,sample.Fire,sample.Crazy,sample.Walls", 2);
        assertTrue(hitters.contains("app.targeting.TargetingBot*"));
    }

    @Test
    public void bothTeammatesHitEnemies() {
        battle("app.targeting.TargetingTeam*,sample.SpinBot,sample.Crazy", 3);
        // Two distinct names of ours landing hits means both team members hit an enemy.
        assertEquals(2, hitters.size());
    }
}
