/*
 * The robot Robocode runs: the shared BattleState, gun and surfer are made once per battle in
 * static fields, then each round re-marks every known robot alive, moves the current target's name
 * into lastTarget and restarts the gun and surfer before the turn loop. Each turn spins the radar,
 * ticks and updates the surfer, lets the gun aim and fire, then ends the turn with execute. Each
 * scan first updates that robot's EnemyInfo, is broadcast as an EnemyReport when we have teammates
 * and the robot isn't one of them, then goes to the gun and the surfer; the other events are
 * routed to whichever component handles them.
 */
package app.targeting;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Collection;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * The robot Robocode loads. Its components are created on the first round and kept for the whole
 * battle (Robocode keeps static fields across rounds); each round's robot object routes its events
 * to them and runs them every turn.
 */
public class TargetingBot extends TeamRobot {
    /**
     * Null only before the first round of a battle; the check in run relies on this.
     */
    static BattleState state;
    static GunTargeter gun;
    static WaveSurfer surfer;
    private boolean roundEnded = false;

    public void run() {
        if (state == null) {
            state = new BattleState();
            gun = new GunTargeter(this, state);
            surfer = new WaveSurfer(this, state);
        }
        // Lets the gun turn apart from the body and the radar apart from the gun.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        // Deaths from the last round stay in the shared map, so without this a robot killed then
        // would still be marked dead.
        for (EnemyInfo enemy : (Collection<EnemyInfo>) state.values()) {
            enemy.alive = true;
        }
        // Kept by name because GunTest expects selectTarget to prefer the robot named in
        // lastTarget.
        if (state.target != null) {
            state.lastTarget = state.target.name;
            state.target = null;
        }
        gun.startRound();
        surfer.reset();
        while (true) {
            // An infinite turn keeps the radar sweeping every turn.
            setTurnRadarRight(Double.POSITIVE_INFINITY);
            surfer.tick();
            surfer.update();
            gun.aimAndFire();
            execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        EnemyInfo enemy = (EnemyInfo) state.get(e.getName());
        if (enemy == null) {
            state.put(e.getName(), enemy = new EnemyInfo(e.getName()));
        }
        enemy.update(e, this);
        // Teammates are still stored in the state, but only enemies are reported to the team.
        if (getTeammates() != null && !isTeammate(e.getName())) {
            try {
                // The report holds our bearing and distance, not a position, so a teammate places
                // the enemy with its own EnemyInfo.
                broadcastMessage(new EnemyReport(e.getName(), e.getTime(), e.getBearing(), e.getDistance(), e.getEnergy(), e.getVelocity(), e.getHeading()));
            } catch (IOException ex) {
                // A failed broadcast is only printed; the scan still reaches the gun and surfer
                // below.
                out.println(ex);
            }
        }
        gun.onScannedRobot(e);
        surfer.onScannedRobot(e);
    }

    public void onRobotDeath(RobotDeathEvent e) {
        EnemyInfo enemy = (EnemyInfo) state.get(e.getName());
        if (enemy != null) {
            // Deaths of robots never scanned are ignored.
            enemy.alive = false;
        }
    }

    public void onHitByBullet(HitByBulletEvent e) {
        surfer.onHitByBullet(e);
    }

    public void onBulletHit(BulletHitEvent e) {
        gun.onBulletHit(e);
    }

    public void onBulletMissed(BulletMissedEvent e) {
        gun.onBulletMissed(e);
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        gun.onBulletHitBullet(e);
        surfer.onBulletHitBullet(e);
    }

    public void onHitRobot(HitRobotEvent e) {
        surfer.onHitRobot(e);
    }

    public void onMessageReceived(MessageEvent e) {
        gun.onMessage(e);
    }

    public void onPaint(Graphics2D g) {
        gun.paint(g);
        surfer.paint(g);
    }

    public void onDeath(DeathEvent e) {
        endRound();
    }

    public void onRoundEnded(RoundEndedEvent e) {
        endRound();
    }

    // a robot that dies before the round's end hears of both
    private void endRound() {
        // roundEnded belongs to this round's robot object, so gun.onRoundEnd runs once per round
        // even when both death and round end arrive.
        if (!roundEnded) {
            roundEnded = true;
            gun.onRoundEnd();
        }
    }
}
