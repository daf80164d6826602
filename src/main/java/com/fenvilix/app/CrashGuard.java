package com.fenvilix.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the recent crash times in SharedPreferences and decides the safe mode
 * level handed to the game and when to offer the compatible mode.
 */
final class CrashGuard {
    // A day: a crash this recent raises the level to 1.
    static final long SAFE_MS = 24L * 60 * 60 * 1000;
    // An hour: the window for counting repeated crashes.
    static final long RECENT_MS = 60L * 60 * 1000;
    // Kept so the date list does not grow without end.
    private static final int MAX_KEPT = 10;
    // From these many crashes in an hour the boot offers the compatible mode.
    static final int ASK_AFTER = 2;

    /**
     * Key names are shared with nothing else shown here.
     */
    private final SharedPreferences prefs;
    // Only the crashes noted in THIS start count as "last run crashed".
    private int newThisStart;

    CrashGuard(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private List<Long> times() {
        List<Long> out = new ArrayList<>();
        // An empty or partly bad list yields only the entries that parse as numbers.
        for (String s : prefs.getString("crashTimes", "").split(",")) {
            try {
                if (!s.trim().isEmpty()) out.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Merges newly reported crash times into the stored list, counts them as
     * crashes of this start and raises the crash id.
     */
    synchronized void noted(List<Long> fresh) {
        if (fresh == null || fresh.isEmpty()) return;
        List<Long> all = times();
        for (Long t : fresh) {
            if (t != null && !all.contains(t)) all.add(t);
        }
        while (all.size() > MAX_KEPT) all.remove(0);
        StringBuilder sb = new StringBuilder();
        for (Long t : all) sb.append(sb.length() > 0 ? "," : "").append(t);
        // Counts every reported time, duplicates included, as the crash id does.
        newThisStart += fresh.size();
        prefs.edit()
                .putString("crashTimes", sb.toString())
                .putInt("crashId", prefs.getInt("crashId", 0) + fresh.size())
                .apply();
    }

    synchronized int newThisStart() {
        return newThisStart;
    }

    synchronized int within(long now, long window) {
        int n = 0;
        for (Long t : times()) {
            // Times more than a minute in the future are not counted.
            if (now - t < window && t <= now + 60_000) n++;
        }
        return n;
    }

    synchronized boolean compat() {
        return prefs.getBoolean("compat", false);
    }

    synchronized void setCompat(boolean on) {
        prefs.edit().putBoolean("compat", on).apply();
    }

    /**
     * The level handed to the game: 2 in compatible mode, 1 after a crash in
     * the last day, otherwise 0.
     */
    synchronized int level(long now) {
        if (compat()) return 2;
        return within(now, SAFE_MS) > 0 ? 1 : 0;
    }

    /**
     * Whether to offer the compatible mode: not already on, a crash noted in
     * this start, enough crashes in the last hour and not asked in the last
     * hour.
     */
    synchronized boolean shouldAsk(long now) {
        if (compat() || newThisStart == 0) return false;
        if (within(now, RECENT_MS) < ASK_AFTER) return false;
        long last = prefs.getLong("compatAskedAt", 0);
        // A stored time in the future means the clock went back, so the question may be asked
        // again.
        return now - last > RECENT_MS || last > now;
    }

    /** Whatever the answer, it is not asked again for an hour. */
    synchronized void asked(boolean accepted, long now) {
        prefs.edit()
                .putLong("compatAskedAt", now)
                .putBoolean("compat", accepted || compat())
                .apply();
    }

    /** The crash state as JSON for the game. */
    synchronized JSONObject state(long now) {
        JSONObject o = new JSONObject();
        try {
            // Every put has a legal value, so the JSONException catch is never reached in
            // practice.
            o.put("level", level(now))
                    .put("id", prefs.getInt("crashId", 0))
                    .put("compat", compat())
                    .put("recent", within(now, RECENT_MS))
                    .put("day", within(now, SAFE_MS))
                    .put("crashedLastRun", newThisStart > 0);
        } catch (JSONException ignored) {
        }
        return o;
    }
}
