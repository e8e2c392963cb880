/*
 * Tests game counters: each game() writes the game's prefs and then calls gameWon or
 * newGameStarted, which read them and update TOSUniques' lifetime counters, streaks, bests, time
 * buckets, events and a history database queried by segment.
 */
package com.elvenor.helpers;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameStatsTest extends AppTestBase {

    // The game stores its prefs, then reports a win (state 100) or a new game over an unfinished one
    static void game(int winState, int time, int moves, int score, boolean three, int changes) {
        prefs().edit().putInt("intWinState", winState).putInt("intTime", time).putInt("intMoveCount", moves)
                .putInt("intScore", score).putBoolean("isThreeCard", three)
                .putInt("countThreeCardSettingChange", changes).putInt("countUndo", 2).commit();
        // Any other win state counts as leaving an unfinished game for a new one.
        if (winState == 100) TOSUniques.getInstance().gameWon();
        else TOSUniques.getInstance().newGameStarted();
    }

    // restarts and wins: counters, streaks, bests, events, daily wins, history rows, stats
    @Test
    public void gamesStartedAndWonUpdateStats() {
        launch();
        TOSUniques u = TOSUniques.getInstance();
        game(0, 45, 20, 0, false, 0);
        assertEquals(1, count("cGameStarted1"));
        assertEquals(2, (int) u.historicalUndos);
        game(100, 90, 100, 500, false, 0);
        for (String e : new String[]{"cGameWon", "cGameWon1", "cDailyWin", "cDailyWinUTC"}) assertEquals(e, 1, count(e));
        assertTrue(logged("FirebaseAnalytics").contains("setUserProperty HAS_WON_GAME=1"));
        // This is a second win on the same day: no new cDailyWin, a streak of 2, bests keeping
        // time 90 and moves 80 (the lower) and score 500 (the higher).
        game(100, 200, 80, 300, false, 0);
        assertEquals(1, count("cDailyWin"));
        assertArrayEquals(new Integer[]{2, 90, 80, 500}, new Integer[]{u.cWinStreak, u.cLTBestTime,
                u.cLTBestMoves, u.cLTBestScore});
        game(0, 30, 5, 0, false, 0);
        // The last win is moved one day back (in microseconds), so the next win falls on another
        // day: a second cDailyWinUTC and two active win days. The restart before it ended the
        // streak, so it restarts at 1 while the best stays 2.
        u.latestWinTimestamp -= 86400L * 1000000;
        game(100, 150, 90, 400, false, 0);
        u.newGameStarted();
        assertArrayEquals(new Integer[]{3, 3, 1, 2, 2, 1}, new Integer[]{u.cLTGamesWon, u.cLTGamesStarted,
                u.cWinStreak, u.cLTBestWinStreak, u.cDaysActiveWins, u.cLastGameWon});
        assertEquals(2, count("cDailyWinUTC"));
        assertEquals(1, count("cGameWon3"));
        // Segment 0 with -1 covers every game: 3 won out of 5 played.
        assertEquals(3, u.dbGetGamesWonAllTime(0, -1));
        assertEquals(5, u.dbGetGamesPlayedAllTime(0, -1));
    }

    // restart buckets by intTime and win-time buckets, upper bounds inclusive
    @Test
    public void bucketBoundaries() {
        launch();
        TOSUniques u = TOSUniques.getInstance();
        // The values sit on each side of every bound, and the bounds are inclusive: 10 falls
        // within 10 seconds, 11 and 30 fall in 10 to 30, and so on, which gives 2 per bucket
        // except the first.
        for (int t : new int[]{10, 11, 30, 31, 60, 61, 120, 121, 300, 301, 600, 601}) game(0, t, 5, 0, false, 0);
        // The zero-move, 700-second restart is the one counted as having no valid move; it also
        // falls over 10 minutes with 601, making 2 there.
        game(0, 700, 0, 0, false, 0);
        for (int t : new int[]{60, 61, 120, 121, 300, 301, 600, 601, 1200, 1201, 1800, 1801, 3600, 3601}) {
            // Wins work the same way: 60 alone is within 1 minute, 3601 alone is over 60, and each
            // other pair shares a bucket.
            game(100, t, 5, 5, false, 0);
        }
        assertArrayEquals(new Integer[]{1, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 1}, new Integer[]{
                u.cLTGamesRestartWithin10Sec, u.cLTGamesRestart10To30Sec, u.cLTGamesRestart30To60Sec,
                u.cLTGamesRestart1To2Min, u.cLTGamesRestart2To5Min, u.cLTGamesRestart5To10Min,
                u.cLTGamesRestartOver10Min, u.cLTGamesRestartNoValidMove, u.cLTGamesWonWithin1Min,
                u.cLTGamesWon1To2Min, u.cLTGamesWon2To5Min, u.cLTGamesWon5To10Min, u.cLTGamesWon10To20Min,
                u.cLTGamesWon20To30Min, u.cLTGamesWon30To60Min, u.cLTGamesWonOver60Min});
    }

    // stats for segment 0 (all), 1 (one-card or setting changed), 2 (three-card unchanged)
    @Test
    public void statsSegments() {
        launch();
        TOSUniques u = TOSUniques.getInstance();
        game(100, 100, 80, 400, false, 0);
        game(100, 200, 90, 700, true, 0);
        game(100, 50, 120, 300, true, 1);
        game(0, 30, 10, 900, true, 0);
        game(0, 5, 0, 0, false, 0);
        // Each row holds best time, best score, best moves, won and played. Bests come from wins
        // only, so the restart's 900 is ignored and 700 is best. Only 4 games count as played,
        // because the zero-move restart is left out of the history.
        int[][] expected = {{50, 700, 80, 3, 4}, {50, 400, 80, 2, 2}, {200, 700, 90, 1, 2}};
        for (int s = 0; s < 3; s++) {
            assertArrayEquals("segment " + s, expected[s], new int[]{u.dbGetBestTimeAllTime(s, -1),
                    u.dbGetBestScoreAllTime(s, -1), u.dbGetBestMovesAllTime(s, -1),
                    u.dbGetGamesWonAllTime(s, -1), u.dbGetGamesPlayedAllTime(s, -1)});
        }
    }
}
