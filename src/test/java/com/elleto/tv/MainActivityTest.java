package com.elleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void serverDownShowsBundledListWithToast() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host.setServer("http://127.0.0.1:9");
        Host host = Host.start();
        RecyclerView groups = host.activity.findViewById(R.id.group_list);
        RecyclerView channels = host.activity.findViewById(R.id.channel_list);
        assertEquals(View.GONE, host.activity.findViewById(R.id.hint).getVisibility());
        assertEquals("央视  2", ((TextView) groups.getChildAt(0)).getText().toString());
        assertEquals("卫视  2", ((TextView) groups.getChildAt(1)).getText().toString());
        assertEquals(2, channels.getChildCount());
        assertEquals("远程源未连上，用本地清单", ShadowToast.getTextOfLatestToast());
        assertTrue(channels.hasFocus());
    }
}
