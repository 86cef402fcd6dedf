package io.github.lorberex.standupmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        com.rey.material.widget.TextView title = activity.findViewById(R.id.tvMembersTitle);
        assertEquals(activity.getString(R.string.title_members, "0"), title.getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvMembers)).getCount());
        assertTrue(activity.findViewById(R.id.btStartMeeting).isShown());
    }
}
