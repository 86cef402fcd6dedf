package io.github.lorberex.standupmeeting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.SnackBar;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity will enable the application to store the team members
 * and open the next activity to resume or start a daily meeting.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Kept across calls so a new alert replaces the text of the toast already on screen instead of
     * queuing another one.
     */
    private Toast toast;

    private SnackBar sbUndoClearList, sbUndoDeleteMember;
    /**
     * undoMembersList holds the snapshot taken before the latest clear or delete. Both undo
     * actions read this one field, so the newest snapshot wins.
     */
    private List<Member> membersList, undoMembersList;

    private MembersListAdapter adapter;

    private TextView tvMembersTitle, tvAppMenu;
    private Button btAddMember, btClearList, btStartMeeting;

    private EditText etMember;
    private ListView lvMembers;

    /**
     * Initial method necessary to display the content
     * of our layout and instantiate the activity components
     *
     * @param savedInstanceState Reference to a Bundle object that is passed
     *                           into the onCreate method of every Android Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initComponents();
    }

    /**
     * Saves the team members when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveMembersList();
    }

    /**
     * Call to the method responsible for showing existing team members
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The list is reloaded from preferences on every resume, after onPause has saved it.
        // membersList is therefore only set once the activity has first resumed, and the click
        // handlers rely on that.
        membersList = recoverMembersList();
        updateMembersList();
    }

    /**
     * This method is responsible for instantiating the activity
     * components and defining the behavior of each of them.
     */
    private void initComponents() {
        tvMembersTitle = findViewById(R.id.tvMembersTitle);
        tvAppMenu = findViewById(R.id.tvAppMenu);
        btAddMember = findViewById(R.id.btAddMember);
        btClearList = findViewById(R.id.btClearList);
        btStartMeeting = findViewById(R.id.btStartMeeting);

        etMember = findViewById(R.id.etMember);
        lvMembers = findViewById(R.id.lvMembers);

        sbUndoClearList = new SnackBar(this);
        sbUndoClearList.text(getString(R.string.undo_warning_clear_list))
                .actionText(getString(R.string.undo_action))
                .applyStyle(R.style.SnackBarSingleLine);

        sbUndoDeleteMember = new SnackBar(this);
        sbUndoDeleteMember.text(getString(R.string.undo_warning_delete_member))
                .actionText(getString(R.string.undo_action))
                .applyStyle(R.style.SnackBarSingleLine);

        // Setting behavior for the add member button
        btAddMember.setOnClickListener(v -> addMember());

        // Setting behavior for clear list button
        btClearList.setOnClickListener(v -> clearList());

        // Setting behavior for the start meeting button
        btStartMeeting.setOnClickListener(v -> startMeeting());

        // Setting behavior for the application Menu text view
        tvAppMenu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(MainActivity.this, tvAppMenu);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.app_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_share:
                        recommendApp();
                        break;
                    case R.id.action_about:
                        showInfoApp();
                        break;
                }

                return true;
            });

            popup.show();
        });
    }

    /**
     * It's responsible for updating the contents of the ListView
     */
    private void updateMembersList() {
        // The adapter wraps membersList itself, not a copy. It is rebuilt on each change so the
        // rows and the title count (e.g. "3" for three members) stay in step.
        adapter = new MembersListAdapter(membersList);
        lvMembers.setAdapter(adapter);
        tvMembersTitle.setText(getString(R.string.title_members, String.valueOf(membersList.size())));
    }

    /**
     * Method responsible for saving the team members in a local file
     * in shared preferences, to be more specific, in JSON format
     */
    private void saveMembersList() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultPreferences.edit();

        // An empty list is stored as null, which recoverMembersList reads back as a new empty
        // list.
        if (membersList.isEmpty()) {
            editor.putString("membersList", null);
        } else {
            editor.putString("membersList", MemberJsonConverter.toJsonString(membersList));
        }

        // apply writes in the background, but the next read of these preferences in this process
        // already sees the new value.
        editor.apply();
    }

    /**
     * Responsible for reading the members saved in the local file in JSON
     * format, where the shared preferences are located.
     *
     * @return A List object with the recovered team members
     */
    private List<Member> recoverMembersList() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String savedMembersJson = defaultPreferences.getString("membersList", null);
        List<Member> savedMembers;

        // Both a missing key and an empty string give a fresh mutable list, since add, remove and
        // clear are later called on the result.
        if (savedMembersJson == null || savedMembersJson.isEmpty()) {
            savedMembers = new ArrayList<>();
        } else {
            savedMembers = MemberJsonConverter.fromJsonString(savedMembersJson);
        }

        return savedMembers;
    }

    /**
     * Responsible for taking the name of the new team member and adding
     * them to the list of team members to be saved
     */
    private void addMember() {
        String name = etMember.getText().toString();

        // Only an empty name is refused. Names made only of spaces, and repeated names, are
        // accepted.
        if (name.length() > 0) {
            membersList.add(new Member(name, true));
            etMember.getText().clear();
            updateMembersList();
        } else {
            showAlert(getString(R.string.error_member_name));
        }
    }

    /**
     * It is responsible for clearing the list of members; the SnackBar object
     * offers the option to restore the changes.
     */
    private void clearList() {
        if (membersList.isEmpty()) {
            showAlert(getString(R.string.empty_list));
        } else {
            // Copied before clearing, because clear() on the shared list would otherwise empty the
            // backup too.
            undoMembersList = new ArrayList<>(membersList);

            membersList.clear();
            updateMembersList();

            // If the SnackBar is shown, it closes to enable new opening
            if (sbUndoClearList.getState() == SnackBar.STATE_SHOWN) {
                // While the bar is shown, a second clear only dismisses it. The list is still
                // cleared, and no new undo offer is shown for that clear.
                sbUndoClearList.dismiss();
            } else {
                sbUndoClearList.actionClickListener((sb, actionId) -> {
                    // The listener reads undoMembersList when tapped, not when registered. It
                    // restores a copy so the snapshot stays unchanged by later edits.
                    membersList = new ArrayList<>(undoMembersList);
                    updateMembersList();
                }).duration(3000).show(MainActivity.this);
            }
        }
    }

    /**
     * It is responsible for deleting a member from the team, in this case, it is managed with
     * the SnackBar object, which is responsible for the option to restore changes.
     *
     * @param pos The position of the member to be deleted
     */
    void deleteMember(int pos) {
        // Copies the current list as a backup before deleting
        undoMembersList = new ArrayList<>(membersList);

        // pos is a row index, so remove(int) deletes by position. It must be within 0 to size - 1.
        membersList.remove(pos);
        updateMembersList();

        // If the SnackBar is shown, it closes to enable new opening
        if (sbUndoDeleteMember.getState() == SnackBar.STATE_SHOWN) {
            sbUndoDeleteMember.dismiss();
        } else {
            // Same shared snapshot as the clear action, so undoing a delete restores the list as
            // it was just before the most recent clear or delete.
            sbUndoDeleteMember.actionClickListener((sb, actionId) -> {
                membersList = new ArrayList<>(undoMembersList);
                updateMembersList();
            }).duration(3000).show(MainActivity.this);
        }
    }

    /**
     * Responsible for validating that you can start a session and to open a simple Dialog
     * to define the number of minutes to be taken in the daily session.
     */
    private void startMeeting() {
        if (canStartMeeting()) {
            // Building a dialog to set the daily minutes
            Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

                @Override
                protected void onBuildDone(Dialog dialog) {
                    // Builds the Spinner and provides the data with an Adapter
                    String[] values = {"0.5", "1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5"};
                    // Each value is later read with Double.parseDouble, so entries must stay plain
                    // decimal numbers such as "1.5".
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.row_spn, values);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
                    Spinner spinnerMinutes = dialog.findViewById(R.id.spinner_minutes);
                    spinnerMinutes.setAdapter(spinnerArrayAdapter);

                    super.onBuildDone(dialog);
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // Gets the selected element of the Spinner to start the meeting
                    Spinner spinnerMinutes = fragment.getDialog().findViewById(R.id.spinner_minutes);
                    // The selected text is turned back into minutes, e.g. "2.5" gives 2.5.
                    double numMinutes = Double.parseDouble(spinnerMinutes.getSelectedItem().toString());

                    startMeeting(numMinutes);
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };

            builder.title(getString(R.string.title_number_minutes))
                    .positiveAction(getString(R.string.ok_dialog))
                    .negativeAction(getString(R.string.cancel_dialog))
                    .contentView(R.layout.dialog_number_minutes);

            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), null);
        } else {
            showAlert(getString(R.string.min_members_warning));
        }
    }

    /**
     * Method used to define if the user can start a session. This method will validate
     * that there is a minimum of two active members to start a meeting.
     *
     * @return A Boolean parameter with the result of validating if it is possible to start a meeting
     */
    private boolean canStartMeeting() {
        // A list with fewer than two members can never hold two active ones, so the loop is
        // skipped.
        if (membersList.size() < 2) {
            return false;
        } else {
            int count = 0;

            for (Member member : membersList) {
                if (member.isActive()) {
                    count++;
                }

                // Checked after each increment so the loop stops at the second active member
                // rather than counting them all.
                if (count == 2) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * This method is responsible for opening the daily meeting activity with the amount of minutes determined
     * by the user and with only the active team members.
     *
     * @param numberMinutes This parameter contains the number of time minutes designated
     *                      by the user for the daily session
     */
    private void startMeeting(double numberMinutes) {
        // Generates the list of active team members
        List<Member> activeMembersList = new ArrayList<>();

        // Inactive members stay in membersList and are saved, but only the active ones are passed
        // to the meeting.
        for (Member member : membersList) {
            if (member.isActive()) {
                activeMembersList.add(member);
            }
        }

        // Get the structures to transfer to the meeting activity
        Intent intent = new Intent(this, MeetingActivity.class);
        // These extra keys must match the ones MeetingActivity reads.
        intent.putExtra("numberMinutes", numberMinutes);
        intent.putExtra("membersList", MemberJsonConverter.toJsonString(activeMembersList));

        startActivity(intent);
    }

    /**
     * To display alerts to the user, it is mainly used to inform errors or warning messages.
     *
     * @param message The message to be displayed
     */
    private void showAlert(final String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }

        toast.show();
    }

    /**
     * To display information about the application.
     */
    private void showInfoApp() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }
        };

        builder.message(getString(R.string.about))
                .title(getString(R.string.about_title))
                .positiveAction(getString(R.string.close_dialog));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * This method allows to send a recommendation of the application through
     * the sharing apps the user has installed.
     */
    private void recommendApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.recommend_chooser)));
    }

    /**
     * Adapter that will allow updating the list view with the team members
     */
    private class MembersListAdapter extends ArrayAdapter<Member> {

        MembersListAdapter(List<Member> membersList) {
            // The adapter is built on the list passed in, which is always the activity's
            // membersList.
            super(MainActivity.this, R.layout.member_row, membersList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // listeners bound to its current position.
            View cell = getLayoutInflater().inflate(R.layout.member_row, parent, false);
            TextView tvMemberRow = cell.findViewById(R.id.tvMemberName);
            CheckBox cbMemberRow = cell.findViewById(R.id.cbMemberActive);
            TextView tvEditMember = cell.findViewById(R.id.tvEditMemberName);
            TextView tvDeleteMember = cell.findViewById(R.id.tvDeleteMember);

            // membersList here is the activity field, the same list this adapter shows.
            tvMemberRow.setText(membersList.get(position).getName());
            cbMemberRow.setChecked(membersList.get(position).isActive());
            // The listener is set after setChecked, so filling in the box for display does not
            // fire it.
            cbMemberRow.setOnCheckedChangeListener((v, isChecked) -> {
                Member member = membersList.get(position);
                member.setActive(isChecked);
                membersList.set(position, member);
                updateMembersList();
            });
            tvEditMember.setOnClickListener(v -> editMember(position));
            tvDeleteMember.setOnClickListener(v -> deleteMember(position));

            return cell;
        }

        /**
         * Responsible for editing a team member where the user must enter their name
         *
         * @param position It is an integer that must correspond to the position
         *                 of the member within the list of team members
         */
        private void editMember(final int position) {
            Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                // The member is read once when the dialog is built. OK writes that same object
                // back at the same position.
                Member member = membersList.get(position);
                EditText etName;

                @Override
                protected void onBuildDone(Dialog dialog) {
                    // Builds the EditText and pre-fills it with the current name of the member to edit
                    etName = dialog.findViewById(R.id.etName);
                    // Selecting all on focus lets typing replace the prefilled name in one step.
                    etName.setSelectAllOnFocus(true);
                    etName.setText(member.getName());
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    String newName = etName.getText().toString();

                    if (newName.length() > 0) {
                        member.setName(newName);
                        membersList.set(position, member);
                        updateMembersList();
                        // The default positive handling runs only for a non-empty name, so an
                        // empty name leaves the dialog open with an alert.
                        super.onPositiveActionClicked(fragment);
                    } else {
                        showAlert(getString(R.string.error_member_name));
                    }
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };

            builder.title(getString(R.string.title_edit_member))
                    .positiveAction(getString(R.string.ok_dialog))
                    .negativeAction(getString(R.string.cancel_dialog))
                    .contentView(R.layout.dialog_edit_member);

            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), null);
        }
    }
}
