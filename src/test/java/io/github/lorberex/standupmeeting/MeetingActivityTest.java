/*
 * Robolectric tests for the meeting order screen, each started from one intent that carries 2.5
 * minutes and four active members encoded by MemberJsonConverter. order() parses the displayed
 * order back into names, and sorted() compares them with NAMES regardless of order, because the
 * screen may shuffle. The tests check that reordering keeps every member, that start passes on the
 * minutes and the shown order, that back finishes the screen, and that both values survive
 * recreation.
 */
package io.github.lorberex.standupmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rey.material.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {

    /**
     * Already in alphabetical order, so sorted(order(...)) equals it exactly when each name
     * appears once.
     */
    private static final List<String> NAMES = Arrays.asList("Ann", "Bob", "Carl", "Dora");

    /**
     * JUnit creates a new instance for each test, so every test gets its own controller; setup()
     * is still called inside each test.
     */
    private final ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class, intent());

    @Test
    public void showsEveryMemberNumberedAndReorderKeepsThem() {
        MeetingActivity activity = controller.setup().get();
        List<String> first = order(activity);
        assertEquals(NAMES, sorted(first));

        boolean reshuffled = false;
        // A shuffle can repeat the first order by chance, so up to 30 clicks are tried until one
        // differs, and every result must still hold all four names.
        for (int i = 0; i < 30 && !reshuffled; i++) {
            activity.findViewById(R.id.btReorder).performClick();
            assertEquals(NAMES, sorted(order(activity)));
            reshuffled = !order(activity).equals(first);
        }
        assertTrue(reshuffled);
    }

    @Test
    public void startPassesMinutesAndShownOrderAndBackFinishes() {
        MeetingActivity activity = controller.setup().get();
        activity.findViewById(R.id.btStart).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2.5, started.getDoubleExtra("numberMinutes", 0), 0);
        List<String> passed = new ArrayList<>();
        for (Member member : MemberJsonConverter.fromJsonString(started.getStringExtra("membersList")))
            passed.add(member.getName());
        // The names passed on must be in exactly the order that the screen showed.
        assertEquals(order(activity), passed);

        activity.findViewById(R.id.btBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void minutesAndMembersSurviveRecreation() {
        // recreate() destroys the activity and builds a new one, so the new instance must restore
        // the minutes and the members.
        controller.setup().recreate();
        MeetingActivity activity = controller.get();
        assertEquals(NAMES, sorted(order(activity)));

        activity.findViewById(R.id.btStart).performClick();
        assertEquals(2.5, shadowOf(activity).getNextStartedActivity().getDoubleExtra("numberMinutes", 0), 0);
    }

    private static Intent intent() {
        List<Member> members = new ArrayList<>();
        for (String name : NAMES)
            members.add(new Member(name, true));
        return new Intent(RuntimeEnvironment.getApplication(), MeetingActivity.class)
                .putExtra("numberMinutes", 2.5)
                .putExtra("membersList", MemberJsonConverter.toJsonString(members));
    }

    /** Reads the names from the "1) Name" lines, checking their numbers. */
    private static List<String> order(MeetingActivity activity) {
        String text = ((TextView) activity.findViewById(R.id.tvMeetingOrder)).getText().toString();
        List<String> names = new ArrayList<>();
        // Entries are separated by a blank line.
        for (String line : text.split("\n\n")) {
            // Numbering is 1-based and built from the names read so far, so the third line must
            // start with "3) ".
            String prefix = (names.size() + 1) + ") ";
            assertTrue(line, line.startsWith(prefix));
            names.add(line.substring(prefix.length()));
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // The copy leaves the caller's order intact; sort(null) uses natural String order.
        List<String> copy = new ArrayList<>(names);
        copy.sort(null);
        return copy;
    }
}
