package com.ralvidor.multimedia;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Tests that share files call reset() first. As on a device, the public folders (Movies, DCIM)
 * then lie in the external storage, FileProvider's root; and FileProvider, which keeps the folders
 * it resolved at its first use in a static cache, forgets those of earlier tests.
 */
public class FileProviderReset {

    public static void reset() {
        // Points the public folders into external storage; clearing the cache next makes
        // FileProvider resolve its roots again against that folder rather than an earlier test's.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
