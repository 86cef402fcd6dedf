package io.github.lorberex.standupmeeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of members, the first in the list is considered to be the first in executing daily work
 */
public class MeetingActivity extends Activity {

    private double numberMinutes;

    private List<Member> membersList;

    private TextView tvMeetingOrder, tvMeetingTitle;
    private Button btBack, btReorder, btStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meeting);

        // Saved state takes precedence over the intent extras, so a recreated activity keeps the
        // members it was started with. Both sources use the same two keys.
        if (savedInstanceState != null) {
            numberMinutes = savedInstanceState.getDouble("numberMinutes");
            String membersListJson = savedInstanceState.getString("membersList");
            membersList = MemberJsonConverter.fromJsonString(membersListJson);
        } else {
            Intent intent = getIntent();
            // getExtras is expected to be non-null here, since MainActivity always launches this
            // activity with numberMinutes and membersList.
            numberMinutes = intent.getExtras().getDouble("numberMinutes");
            String membersListJson = intent.getExtras().getString("membersList");
            membersList = MemberJsonConverter.fromJsonString(membersListJson);
        }

        initComponents();
        // defineOrder runs on every creation, so the order is shuffled again after recreation as
        // well.
        defineOrder();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble("numberMinutes", numberMinutes);
        outState.putString("membersList", MemberJsonConverter.toJsonString(membersList));
    }

    /**
     * This method is responsible for instantiating the activity
     * components and defining the behavior of each of them.
     */
    private void initComponents() {
        tvMeetingOrder = findViewById(R.id.tvMeetingOrder);
        tvMeetingTitle = findViewById(R.id.tvMeetingTitle);

        btBack = findViewById(R.id.btBack);
        btReorder = findViewById(R.id.btReorder);
        btStart = findViewById(R.id.btStart);

        // Setting behavior for the back button
        btBack.setOnClickListener(v -> finish());

        // Reorganizing the list of members
        btReorder.setOnClickListener(v -> defineOrder());

        // Setting behavior for the start meeting button
        btStart.setOnClickListener(v -> start());

        tvMeetingTitle.setText(getString(R.string.title_meeting));
    }

    /**
     * Call to the activity responsible for counting the time, and passing to it the list
     * of active members and dedicated number of minutes per member.
     */
    private void start() {
        Intent intent = new Intent(this, MemberActivity.class);
        intent.putExtra("numberMinutes", numberMinutes);
        // The list is passed on in the shuffled order shown on screen, which is the speaking
        // order.
        intent.putExtra("membersList", MemberJsonConverter.toJsonString(membersList));

        startActivity(intent);
    }

    /**
     * Reorder of list of members, this to ensure a different order for each session.
     */
    private void defineOrder() {
        // shuffleArrayList rearranges the list it is given in place, and the result is copied into
        // a new ArrayList.
        membersList = new ArrayList<>(shuffleArrayList(membersList));
        StringBuilder orderMembersText = new StringBuilder();
        int count = 1;

        for (Member member : membersList) {
            // Each entry reads like "1) Name" followed by a blank line.
            orderMembersText.append(count).append(") ").append(member.getName()).append("\n\n");
            count++;
        }

        tvMeetingOrder.setText(orderMembersText.toString());
    }

    /**
     * This method is responsible for carrying out an arrangement of the list of members.
     *
     * @param membersList List of members to rearrange.
     * @return A List of members with corresponding shuffle.
     */
    private List<Member> shuffleArrayList(List<Member> membersList) {
        int index;
        Member temp;

        // Shuffles from the end: each step swaps position i - 1 with a random position from 0 to i
        // - 1. For three members, i = 3 picks from 0..2, then i = 2 picks from 0..1. At i = 1 the
        // first element can only swap with itself.
        for (int i = membersList.size(); i > 0; i--) {
            // Math.random() is always below 1, so the cast yields at most i - 1.
            index = (int) (Math.random() * i);
            temp = membersList.get(i - 1);
            membersList.set(i - 1, membersList.get(index));
            membersList.set(index, temp);
        }

        return membersList;
    }

}
