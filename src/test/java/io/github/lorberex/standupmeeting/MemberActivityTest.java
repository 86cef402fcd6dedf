/*
 * Robolectric tests for the per-member countdown screen. start() launches it with a minutes value
 * and active members encoded by MemberJsonConverter; idle() advances the paused main looper's
 * clock, so the countdown's posted ticks run at simulated times. The tests follow the turn title,
 * the current and next names, the timer text and its color, the toasts and the end sound through
 * each turn. They also check that back stops the countdown and that a recreated screen keeps its
 * turn and runs only one timer.
 */
package io.github.lorberex.standupmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.rey.material.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {

    private ActivityController<MemberActivity> controller;
    private MemberActivity activity;

    /**
     * MediaInfo(600, 0) registers a 600 ms clip with no preparation delay, under the
     * android.resource URI built from the package name and the raw id of time_over.
     */
    @Before
    public void registerEndSound() {
        // The host's part: Robolectric plays a sound only once its data source is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.time_over),
                new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    @Test
    public void countsDownEachTurnAndEndsTheMeeting() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the activity creates is recorded, so the test can check the state of
        // the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 0.5 minutes gives a 30 second turn.
        start(0.5, "Ann", "Bob", "Carl");

        assertEquals(activity.getString(R.string.title_turn, "1"), text(R.id.tvTitleTurn));
        assertEquals("Ann", text(R.id.tvCurrentMember));
        assertEquals("Bob", text(R.id.tvNextMember));
        // The first tick comes a few milliseconds after the start, and seconds are truncated.
        assertEquals("0:29", text(R.id.tvTimer));

        // From 0:29, 18 more seconds leave 0:11, still not red; one more second reaches 0:10,
        // where the color has turned red.
        idle(18);
        assertEquals("0:11", text(R.id.tvTimer));
        assertNotEquals(Color.RED, timer().getCurrentTextColor());
        idle(1);
        assertEquals("0:10", text(R.id.tvTimer));
        assertEquals(Color.RED, timer().getCurrentTextColor());

        // After 18 + 1 + 11 = 30 seconds the whole turn has run out: the timer shows 0:00, the
        // warning toast appears and the sound has started.
        idle(11);
        assertEquals("0:00", text(R.id.tvTimer));
        assertEquals(activity.getString(R.string.turn_finished_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        next();
        assertEquals(activity.getString(R.string.title_turn, "2"), text(R.id.tvTitleTurn));
        assertEquals("Bob", text(R.id.tvCurrentMember));
        assertEquals("Carl", text(R.id.tvNextMember));
        // A new turn restarts from the full 0:30 and drops the red color.
        assertEquals("0:30", text(R.id.tvTimer));
        assertNotEquals(Color.RED, timer().getCurrentTextColor());

        next();
        assertEquals("Carl", text(R.id.tvCurrentMember));
        // On the last member, both the next label and the next name are empty.
        assertEquals("", text(R.id.tvNextMemberLabel));
        assertEquals("", text(R.id.tvNextMember));

        next();
        // Next on the last turn only shows the finished toast; the current member stays the same.
        assertEquals(activity.getString(R.string.meeting_finished_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Carl", text(R.id.tvCurrentMember));
    }

    @Test
    public void backCancelsTheCountdownAndFinishes() {
        start(1, "Ann", "Bob");
        activity.findViewById(R.id.btBack).performClick();
        assertTrue(activity.isFinishing());

        idle(60);
        // A minute later, the display still holds its first tick and no toast has appeared, which
        // shows that no tick ran after back.
        assertEquals("0:59", text(R.id.tvTimer));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenShowsTheSameTurnAndOnlyItsTimerRuns() {
        start(0.5, "Ann", "Bob");
        next();
        // The activity is recreated during turn 2.
        controller.recreate();
        activity = controller.get();
        idle(0);
        assertEquals(activity.getString(R.string.title_turn, "2"), text(R.id.tvTitleTurn));
        assertEquals("Bob", text(R.id.tvCurrentMember));

        idle(30);
        // After 30 seconds there must be exactly one toast, so only one countdown reached its end.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.turn_finished_warning), ShadowToast.getTextOfLatestToast());
    }

    private void start(double minutes, String... names) {
        List<Member> members = new ArrayList<>();
        for (String name : names)
            members.add(new Member(name, true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberActivity.class)
                .putExtra("numberMinutes", minutes)
                .putExtra("membersList", MemberJsonConverter.toJsonString(members));
        controller = Robolectric.buildActivity(MemberActivity.class, intent).setup();
        activity = controller.get();
    }

    private void next() {
        activity.findViewById(R.id.btNext).performClick();
        // idle(0) runs the work the click posted without moving the clock.
        idle(0);
    }

    private static void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private TextView timer() {
        return activity.findViewById(R.id.tvTimer);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
