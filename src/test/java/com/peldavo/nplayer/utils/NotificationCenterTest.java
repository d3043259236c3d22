/*
 * Registers observers on the shared NotificationCenter, changes a setting through AppSettings and
 * records what each observer receives. This shows which name a setter posts, and that removing an
 * observer stops delivery.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.peldavo.nplayer.data.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void observersOfTheNameGetItUntilRemoved() {
        final List<Object> seen = new ArrayList<>();
        Observer rotation = (o, data) -> {
            // The payload is a HashMap with the posted name under notificationName and the value
            // under userInfo. For setScreenRotation(2) this records onScreenRotationChanged=2.
            HashMap<?, ?> map = (HashMap<?, ?>) data;
            seen.add(map.get("notificationName") + "=" + map.get("userInfo"));
        };
        Observer other = (o, data) -> seen.add("other");
        NotificationCenter.defaultCenter().addObserver("onScreenRotationChanged", rotation);
        NotificationCenter.defaultCenter().addObserver("onShuffleChanged", other);

        AppSettings settings = AppSettings.getInstance(context);
        settings.setScreenRotation(2);
        assertEquals(2, settings.getScreenRotation());
        NotificationCenter.defaultCenter().removeObserver("onScreenRotationChanged", rotation);
        // This is sent after the rotation observer is removed, so it adds nothing to seen. The
        // other observer never fires because no shuffle change is posted.
        settings.setScreenRotation(1);
        NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", other);

        assertEquals(List.of("onScreenRotationChanged=2"), seen);
        assertEquals(1, settings.getScreenRotation());
    }
}
