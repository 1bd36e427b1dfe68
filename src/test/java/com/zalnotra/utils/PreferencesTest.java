package com.zalnotra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void guideFlagIsKeptUntilCleared() {
        assertFalse(SharePreferencesHelper.get(context, "courseFunctionGuide", false));
        SharePreferencesHelper.put(context, "courseFunctionGuide", true);
        SharePreferencesHelper.put(context, "peer-1", true);
        assertTrue(SharePreferencesHelper.get(context, "courseFunctionGuide", false));
        assertTrue(SharePreferencesHelper.contains(context, "peer-1"));

        SharePreferencesHelper.clear(context);
        assertFalse(SharePreferencesHelper.contains(context, "peer-1"));
        assertFalse(SharePreferencesHelper.get(context, "courseFunctionGuide", false));
    }

    @Test
    public void crashFileAndFormVersionAreKept() {
        assertEquals("", SharePreferenceUtil.getString(context, "carsh-file-name", ""));
        SharePreferenceUtil.putString(context, "carsh-file-name", "/x/crash-1.txt");
        SharePreferenceUtil.saveLiveRoomWebFormVersion(context, "2.1");
        SharePreferenceUtil.putBoolean(context, "firstIntoLivePlayBack", true);

        assertEquals("/x/crash-1.txt", SharePreferenceUtil.getString(context, "carsh-file-name", ""));
        assertEquals("2.1", SharePreferenceUtil.getLiveRoomWebFormVersion(context));
        assertTrue(SharePreferenceUtil.getBoolean(context, "firstIntoLivePlayBack", false));
    }
}
