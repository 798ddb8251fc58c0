package com.valrania.hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the cached update APK through its content URI. */
@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    @Test
    public void servesOnlyTheCachedUpdateApk() throws Exception {
        Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver resolver = ctx.getContentResolver();
        File apk = new File(ctx.getCacheDir(), "update.apk");

        // Missing file: no row, and opening fails.
        assertNull(resolver.query(ApkFileProvider.UPDATE_APK_URI, null, null, null, null));
        assertOpenFails(resolver, ApkFileProvider.UPDATE_APK_URI);

        byte[] bytes = {'P', 'K', 3, 4, 42, 7};
        Files.write(apk.toPath(), bytes);
        try (Cursor c = resolver.query(ApkFileProvider.UPDATE_APK_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("GoldenSunHD-update.apk",
                    c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(ApkFileProvider.UPDATE_APK_URI)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive",
                resolver.getType(ApkFileProvider.UPDATE_APK_URI));

        // Another path under the same authority is refused even though update.apk exists.
        Uri other = Uri.parse("content://" + ApkFileProvider.AUTHORITY + "/../files/other.apk");
        assertNull(resolver.query(other, null, null, null, null));
        assertOpenFails(resolver, other);
    }

    private static void assertOpenFails(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            fail("opened " + uri);
        } catch (FileNotFoundException expected) {
        }
    }
}
