/*
 * Runs a stand-up meeting turn by turn, giving each member in a list a countdown of a set number
 * of minutes and showing the current and next member's names. The minutes and the member list (as
 * JSON read by MemberJsonConverter) come from the intent extras or from saved state. nextMember
 * then shows the first turn and starts the timer. A single CountDownTimer is created on the first
 * turn, then cancelled and restarted on every later turn, and cancelled when the screen closes.
 * When the time runs out a sound plays and a toast appears.
 */
package io.github.lorberex.standupmeeting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MemberActivity extends Activity {

    private TextView tvTitleTurn;
    private TextView tvCurrentMember;
    private TextView tvNextMember;
    private TextView tvTimer;
    private Button btBack;
    private Button btNext;
    private TextView tvCurrentMemberLabel;
    private TextView tvNextMemberLabel;
    /**
     * 1-based position of the member nextMember will show next, ranging from 1 up to the list size
     * plus one.
     */
    private int turnNumber;
    /**
     * Minutes per turn, which may be fractional: 1.5 gives 90 seconds.
     */
    private double numberMinutes;
    private List<Member> membersList;
    private CountDownTimer countDownTimer;
    /**
     * One Toast is reused so that a new alert replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        // Saved state wins over the intent, so a recreated screen keeps its turn. nextMember below
        // shows that member again, with a new timer that starts from the full time.
        if (savedInstanceState != null) {
            turnNumber = savedInstanceState.getInt("turnNumber");
            numberMinutes = savedInstanceState.getDouble("numberMinutes");
            membersList = MemberJsonConverter.fromJsonString(savedInstanceState.getString("membersList"));
        } else {
            turnNumber = 1;
            Intent intent = getIntent();
            // Expects extras holding both keys, with the member list in the JSON form that
            // MemberJsonConverter reads.
            numberMinutes = intent.getExtras().getDouble("numberMinutes");
            membersList = MemberJsonConverter.fromJsonString(intent.getExtras().getString("membersList"));
        }
        initComponents();
        nextMember();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The member shown, so that a recreated screen shows the same turn again.
        outState.putInt("turnNumber", Math.max(1, turnNumber - 1));
        outState.putDouble("numberMinutes", numberMinutes);
        outState.putString("membersList", MemberJsonConverter.toJsonString(membersList));
    }

    private void initComponents() {
        tvTitleTurn = findViewById(R.id.tvTitleTurn);
        tvCurrentMemberLabel = findViewById(R.id.tvCurrentMemberLabel);
        tvNextMemberLabel = findViewById(R.id.tvNextMemberLabel);
        tvCurrentMember = findViewById(R.id.tvCurrentMember);
        tvNextMember = findViewById(R.id.tvNextMember);
        tvTimer = findViewById(R.id.tvTimer);
        tvCurrentMemberLabel.setText(getString(R.string.current_member_label));
        tvNextMemberLabel.setText(getString(R.string.next_member_label));
        btBack = findViewById(R.id.btBack);
        btNext = findViewById(R.id.btNext);
        // Cancelling before finish keeps a running timer from playing the sound or showing a toast
        // after the screen is left.
        btBack.setOnClickListener(view -> {
            if (countDownTimer != null)
                countDownTimer.cancel();
            finish();
        });
        btNext.setOnClickListener(view -> nextMember());
    }

    private void nextMember() {
        // With 3 members, turnNumber is 4 after the third turn, so Next only warns and the last
        // member's timer keeps running.
        if (turnNumber > membersList.size()) {
            showAlert(getString(R.string.meeting_finished_warning));
            return;
        }
        // Resets the colour that onTick may have turned red during the previous turn.
        tvTimer.setTextColor(Color.parseColor("#FF03A9F4"));
        // getTimer reads numberMinutes, so the timer is built only after numberMinutes has been
        // set in onCreate.
        if (countDownTimer == null)
            countDownTimer = getTimer();
        else
            countDownTimer.cancel();
        tvTitleTurn.setText(getString(R.string.title_turn, String.valueOf(turnNumber)));
        tvCurrentMember.setText(membersList.get(turnNumber - 1).getName());
        // With 3 members and turnNumber 3, index 3 does not exist, so the next-member fields are
        // cleared.
        if (turnNumber < membersList.size())
            tvNextMember.setText(membersList.get(turnNumber).getName());
        else {
            tvNextMemberLabel.setText("");
            tvNextMember.setText("");
        }
        // Left one past the member just shown; onSaveInstanceState stores the member shown.
        turnNumber++;
        countDownTimer.start();
    }

    private void playEndSound() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.time_over);
        // Each call creates its own player, and that player is released once the sound has played.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    private void showAlert(String message) {
        if (toast == null)
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        else
            toast.setText(message);
        toast.show();
    }

    private CountDownTimer getTimer() {
        // 2.5 minutes gives 150 seconds, or 150000 ms; the cast drops any fraction of a second.
        long millisInFuture = TimeUnit.SECONDS.toMillis((long) (numberMinutes * 60));
        return new CountDownTimer(millisInFuture, 1000) {
            long minutes;
            long seconds;

            @Override
            public void onTick(long millisUntilFinished) {
                minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                // Seconds within the current minute: 95000 ms gives minutes 1 and seconds 35, and
                // 65000 ms shows 1 and 05 after the padding below.
                seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                tvTimer.setText(String.format(getString(R.string.timer), String.valueOf(minutes),
                        seconds < 10 ? ("0" + seconds) : String.valueOf(seconds)));
                // Turn the timer red for the last ten seconds
                if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) == 10)
                    tvTimer.setTextColor(Color.RED);
            }

            @Override
            public void onFinish() {
                // Sets zero explicitly so the display ends at zero whatever the last tick showed.
                tvTimer.setText(String.format(getString(R.string.timer), "0", "00"));
                playEndSound();
                showAlert(getString(R.string.turn_finished_warning));
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen's timer must not tick, play the sound or alert any more.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
