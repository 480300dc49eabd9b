package com.ralvidor.multimedia;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders it resolved at its first use in a static cache, but each
 * Robolectric test gets new app folders: tests that share files call reset() first.
 */
public class FileProviderReset {

    public static void reset() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
