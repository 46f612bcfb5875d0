/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library) and the speakers on the
 * network, which can't be had here. The speakers come from speakers.txt beside this file, or from
 * the file named by the system property allplay.speakers. Each starts in a zone of its own, at
 * half its maximum volume. Changes are reported to the listener in order, from one thread of the
 * stand-in, as the network would report them; nothing is played or fetched.
 */
package com.qualcomm.qce.allplay.controllersdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class PlayerManager {
    private static PlayerManager sInstance;

    private final List<Player> mPlayers = new ArrayList<Player>();
    private final List<Zone> mZones = new ArrayList<Zone>();
    private final ScheduledExecutorService mEvents = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AllPlay speakers");
        thread.setDaemon(true);
        return thread;
    });
    private volatile IControllerEventListener mListener;
    private volatile boolean mStarted;
    private boolean mStandby;
    private int mZoneCount;

    private PlayerManager() {
        String path = System.getProperty("allplay.speakers");
        try (InputStream in = path != null ? new FileInputStream(path) : PlayerManager.class.getResourceAsStream("speakers.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] field = line.split("\\|");
                Player player = new Player(this, field[0], field[1], Integer.parseInt(field[2]),
                        Boolean.parseBoolean(field[3]), Boolean.parseBoolean(field[4]));
                mPlayers.add(player);
                newZone().mPlayers.add(player);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the speakers", e);
        }
    }

    public static synchronized PlayerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerManager();
        }
        return sInstance;
    }

    public void setControllerEventListener(IControllerEventListener listener) {
        mListener = listener;
    }

    /**
     * Discovers the speakers: each zone is reported through onZoneAdded before this returns.
     */
    public void start() {
        List<Zone> zones;
        synchronized (this) {
            if (mStarted) {
                return;
            }
            mStarted = true;
            zones = new ArrayList<Zone>(mZones);
        }
        IControllerEventListener listener = mListener;
        for (Zone zone : zones) {
            if (listener != null) {
                listener.onZoneAdded(zone);
            }
        }
    }

    /**
     * Stops discovery and reporting. The speakers keep their zones, playlists and volumes.
     */
    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public synchronized boolean isStandby() {
        return mStandby;
    }

    public synchronized void setStandby(boolean standby) {
        mStandby = standby;
    }

    public synchronized List<Zone> getAvailableZones() {
        return mStarted ? new ArrayList<Zone>(mZones) : new ArrayList<Zone>();
    }

    /**
     * The players that can join a group: party mode enabled and interruptible.
     */
    public synchronized List<Player> getPartyModeEnabledPlayers() {
        List<Player> players = new ArrayList<Player>();
        for (Player player : mPlayers) {
            if (mStarted && player.mPartyModeEnabled && player.mInterruptible) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * The leader's zone takes the others in, so its playlist and state carry over.
     */
    public synchronized Error createZone(Player leader, List<Player> others) {
        if (leader == null || others == null || others.contains(leader)) {
            return Error.INVALID_ARGUMENT;
        }
        List<Player> members = new ArrayList<Player>(others);
        members.add(0, leader);
        return known(members) ? regroup(zoneOf(leader), members) : Error.INVALID_ARGUMENT;
    }

    /**
     * The players move into a new zone with an empty playlist, the first of them leading.
     */
    public synchronized Error createZone(List<Player> players) {
        if (!known(players)) {
            return Error.INVALID_ARGUMENT;
        }
        final Zone zone = newZone();
        regroup(zone, players);
        raise(listener -> listener.onZoneAdded(zone));
        return Error.NONE;
    }

    /**
     * The zone keeps its leader if it stays; players left out go back to zones of their own.
     */
    public synchronized Error editZone(Zone zone, List<Player> players) {
        if (zone == null || !mZones.contains(zone) || !known(players)) {
            return Error.INVALID_ARGUMENT;
        }
        List<Player> members = new ArrayList<Player>(players);
        Player leader = zone.getLeadPlayer();
        if (members.remove(leader)) {
            members.add(0, leader);
        }
        return regroup(zone, members);
    }

    /**
     * Splits the zone into single-speaker zones; the leader keeps the zone and its playlist.
     */
    public synchronized Error deleteZone(Zone zone) {
        if (zone == null || !mZones.contains(zone)) {
            return Error.INVALID_ARGUMENT;
        }
        return regroup(zone, Collections.singletonList(zone.getLeadPlayer()));
    }

    /**
     * Makes members the zone's players, in that order, and reports every zone that changed; a new
     * zone is left for its creator to report.
     */
    private Error regroup(final Zone zone, List<Player> members) {
        boolean existing = !zone.mPlayers.isEmpty();
        for (Player player : zone.getPlayers()) {
            if (!members.contains(player)) {
                zone.mPlayers.remove(player);
                final Zone own = newZone();
                own.mPlayers.add(player);
                raise(listener -> listener.onZoneAdded(own));
            }
        }
        for (Player player : members) {
            final Zone previous = zoneOf(player);
            if (previous != null && previous != zone) {
                previous.mPlayers.remove(player);
                if (previous.mPlayers.isEmpty()) {
                    mZones.remove(previous);
                    raise(listener -> listener.onZoneRemoved(previous));
                } else {
                    raise(listener -> listener.onZonePlayersListChanged(previous));
                }
            }
        }
        zone.mPlayers.clear();
        zone.mPlayers.addAll(members);
        if (existing) {
            raise(listener -> listener.onZonePlayersListChanged(zone));
        }
        return Error.NONE;
    }

    private boolean known(List<Player> players) {
        return players != null && !players.isEmpty() && mPlayers.containsAll(players);
    }

    private Zone zoneOf(Player player) {
        for (Zone zone : mZones) {
            if (zone.mPlayers.contains(player)) {
                return zone;
            }
        }
        return null;
    }

    private Zone newZone() {
        Zone zone = new Zone(this, "zone-" + (++mZoneCount));
        mZones.add(zone);
        return zone;
    }

    /**
     * Reports a change to the listener from the stand-in's thread, while started.
     */
    void raise(final Consumer<IControllerEventListener> event) {
        mEvents.execute(() -> {
            IControllerEventListener listener = mListener;
            if (mStarted && listener != null) {
                event.accept(listener);
            }
        });
    }

    void schedule(Runnable task, long delayMs) {
        mEvents.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
