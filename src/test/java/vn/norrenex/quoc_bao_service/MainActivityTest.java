package vn.norrenex.quoc_bao_service;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchConfiguresChannels() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Set.of("qb/alert", "qb/update", "qb/share"), activity.channels.keySet());
        MethodResult result = activity.channel("qb/alert").call("status", null);
        assertEquals("success", result.answer);
        assertEquals(35, ((java.util.Map) result.value).get("sdk"));
    }
}
