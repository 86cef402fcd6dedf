/*
 * Robolectric tests that drive the member list screen only through its views: typing a name and
 * clicking add, the edit and delete controls inside each row, the undo action on the snackbar, the
 * row checkboxes, the start meeting dialog and the popup app menu. Every test but the launcher one
 * begins with start(), which builds a fresh resumed activity and stores it with its controller in
 * the two fields that all helpers read. Helpers that read rows, dialogs, the snackbar or the popup
 * first idle the main looper, so that work posted by a click has run. Persistence is checked by
 * destroying the controller and calling start() again.
 */
package io.github.lorberex.standupmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.EditText;
import com.rey.material.widget.SnackBar;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can drive the lifecycle itself; both fields are replaced on each start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void launcherStartsMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the package manager checks that the manifest names
        // MainActivity as the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume until it is visible.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The count goes into the title as the string "0", not as a number.
        assertEquals(activity.getString(R.string.title_members, "0"), title());
        assertEquals(0, list().getCount());
        assertTrue(activity.findViewById(R.id.btStartMeeting).isShown());
    }

    @Test
    public void addsTypedNameAndRefusesAnEmptyOne() {
        start();
        add("Ann");

        assertEquals("Ann", name(0));
        // After a successful add, the input field must be cleared.
        assertEquals("", ((EditText) activity.findViewById(R.id.etMember)).getText().toString());
        assertEquals(activity.getString(R.string.title_members, "1"), title());

        // An empty name only shows the toast; the count stays at 1.
        add("");
        assertEquals(activity.getString(R.string.error_member_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getCount());
    }

    @Test
    public void editRenamesTheRowAndKeepsTheDialogOnAnEmptyName() {
        start();
        add("Ann");
        add("Bob");

        // The edit control of the second row opens a dialog that is prefilled with that row's
        // name.
        row(1).findViewById(R.id.tvEditMemberName).performClick();
        Dialog dialog = dialog();
        EditText etName = dialog.findViewById(R.id.etName);
        assertEquals("Bob", etName.getText().toString());

        etName.setText("");
        click(dialog, Dialog.ACTION_POSITIVE);
        // With an empty name, the positive button must leave the dialog open.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_member_name), ShadowToast.getTextOfLatestToast());

        etName.setText("Carl");
        click(dialog, Dialog.ACTION_POSITIVE);
        assertEquals("Ann", name(0));
        assertEquals("Carl", name(1));
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        start();
        add("Ann");
        add("Bob");

        // Deleting row 0 shifts Bob up to position 0.
        row(0).findViewById(R.id.tvDeleteMember).performClick();
        assertEquals(1, list().getCount());
        assertEquals("Bob", name(0));

        // Undo must put Ann back at her old index 0, not at the end.
        undo();
        assertEquals(2, list().getCount());
        assertEquals("Ann", name(0));
        assertEquals("Bob", name(1));
    }

    @Test
    public void clearEmptiesTheListUndoRestoresItAndAnEmptyListIsRefused() {
        start();
        // Clearing an empty list is refused with a toast.
        activity.findViewById(R.id.btClearList).performClick();
        assertEquals(activity.getString(R.string.empty_list), ShadowToast.getTextOfLatestToast());

        add("Ann");
        add("Bob");
        activity.findViewById(R.id.btClearList).performClick();
        assertEquals(0, list().getCount());
        assertEquals(activity.getString(R.string.title_members, "0"), title());

        undo();
        assertEquals(2, list().getCount());
        assertEquals("Bob", name(1));
    }

    @Test
    public void checkBoxSetsTheActiveFlagThatStaysAfterRebuild() {
        start();
        add("Ann");

        ((CheckBox) row(0).findViewById(R.id.cbMemberActive)).setChecked(false);
        // Adding Bob makes the list rows be read again, so Ann's box can stay unchecked only if
        // the uncheck reached her stored flag.
        add("Bob");

        assertFalse(((CheckBox) row(0).findViewById(R.id.cbMemberActive)).isChecked());
        assertTrue(((CheckBox) row(1).findViewById(R.id.cbMemberActive)).isChecked());
    }

    @Test
    public void membersAndFlagsAreKeptAcrossRestartsAndAnEmptyListIsStoredAsNull() {
        start();
        add("Ann");
        add("Bob");
        ((CheckBox) row(0).findViewById(R.id.cbMemberActive)).setChecked(false);
        // After destroy, the next start() has nothing but stored data to rebuild from.
        controller.pause().stop().destroy();

        start();
        assertEquals(2, list().getCount());
        assertEquals("Ann", name(0));
        assertFalse(((CheckBox) row(0).findViewById(R.id.cbMemberActive)).isChecked());
        assertTrue(((CheckBox) row(1).findViewById(R.id.cbMemberActive)).isChecked());

        activity.findViewById(R.id.btClearList).performClick();
        controller.pause().stop().destroy();
        // getString returns the default null both when the key is absent and when it holds null,
        // so this passes in either case.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("membersList", null));

        start();
        assertEquals(0, list().getCount());
    }

    @Test
    public void startMeetingNeedsTwoActiveMembers() {
        start();
        add("Ann");
        activity.findViewById(R.id.btStartMeeting).performClick();
        assertEquals(activity.getString(R.string.min_members_warning), ShadowToast.getTextOfLatestToast());

        add("Bob");
        ((CheckBox) row(1).findViewById(R.id.cbMemberActive)).setChecked(false);
        // The toast is reset so that the next assertion cannot pass on the warning from the first
        // click.
        ShadowToast.reset();
        activity.findViewById(R.id.btStartMeeting).performClick();
        assertEquals(activity.getString(R.string.min_members_warning), ShadowToast.getTextOfLatestToast());
        // With no fragments, no minutes dialog was opened.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void startMeetingPassesTheChosenMinutesAndOnlyActiveMembers() {
        start();
        add("Ann");
        add("Bob");
        add("Carl");
        ((CheckBox) row(1).findViewById(R.id.cbMemberActive)).setChecked(false);

        // The active members are now Ann and Carl, Bob being unchecked.
        activity.findViewById(R.id.btStartMeeting).performClick();
        Dialog dialog = dialog();
        Spinner spinner = dialog.findViewById(R.id.spinner_minutes);
        assertEquals(10, spinner.getAdapter().getCount());
        // Selecting index 2 must yield 1.5 minutes in the intent, as asserted below.
        spinner.setSelection(2);
        click(dialog, Dialog.ACTION_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeetingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1.5, started.getDoubleExtra("numberMinutes", 0), 0);
        // The members go over as a JSON string, keeping only the active ones in list order.
        List<Member> members = MemberJsonConverter.fromJsonString(started.getStringExtra("membersList"));
        assertEquals(2, members.size());
        assertEquals("Ann", members.get(0).getName());
        assertEquals("Carl", members.get(1).getName());
    }

    @Test
    public void appMenuSharesTheRecommendationAndShowsAbout() {
        start();
        // The first menu item wraps a plain text SEND intent in a chooser.
        menu(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.recommend_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.recommend_text), send.getStringExtra(Intent.EXTRA_TEXT));

        menu(1);
        // dialog() returns the last fragment's dialog, so this checks that the second item added
        // one.
        assertNotNull(dialog());
    }

    private void start() {
        // The controller from any earlier start() is dropped here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void add(String name) {
        ((EditText) activity.findViewById(R.id.etMember)).setText(name);
        activity.findViewById(R.id.btAddMember).performClick();
    }

    private ListView list() {
        return activity.findViewById(R.id.lvMembers);
    }

    private View row(int position) {
        // Rows exist only after the list's posted layout has run; getChildAt counts visible
        // children, so it matches the adapter position only while the list is scrolled to the top.
        shadowOf(Looper.getMainLooper()).idle();
        return list().getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.tvMemberName)).getText().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvMembersTitle)).getText().toString();
    }

    /**
     * Takes the most recently added fragment and casts it to DialogFragment; an empty fragment
     * list or any other fragment type makes this throw.
     */
    private Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        List<?> fragments = activity.getSupportFragmentManager().getFragments();
        return (Dialog) ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    private static void click(Dialog dialog, int action) {
        // The dialog's action buttons use the action constants as their view ids; idling
        // afterwards runs what the click posted.
        dialog.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void undo() {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The snackbar is taken to be the last child of the content view, and it must be shown.
        SnackBar snackBar = (SnackBar) content.getChildAt(content.getChildCount() - 1);
        assertEquals(SnackBar.STATE_SHOWN, snackBar.getState());
        String undo = activity.getString(R.string.undo_action);
        // Here the platform TextView is spelled out in full, because the imported TextView is the
        // library's subclass; this finds the view whose text equals the undo label.
        find(snackBar, view -> view instanceof android.widget.TextView
                && undo.contentEquals(((android.widget.TextView) view).getText())).performClick();
    }

    private void menu(int position) {
        activity.findViewById(R.id.tvAppMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is fetched through the application shadow as the latest popup window that was
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) find(popup.getContentView(), view -> view instanceof ListView);
        // The position also serves as the item id.
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in pre-order: the root is tested first, then each child subtree in index
     * order; it returns the first match or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }
}
