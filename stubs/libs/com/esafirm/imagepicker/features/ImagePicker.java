// Replacement of esafirm image picker's ImagePicker: only the members this app calls, written from its callers.
// The camera is Android's ACTION_IMAGE_CAPTURE writing to a file in the app's cache (file Uri); the gallery is
// ACTION_GET_CONTENT, whose chosen image is copied into the app's cache. The result comes to the activity's
// onActivityResult, where shouldHandle and getFirstImageOrNull read it.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import com.esafirm.imagepicker.model.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImagePicker {
    static final int REQUEST_CODE = 553;
    private static File pendingCapture;
    private static Context appContext;

    private final Activity activity;
    private boolean includeVideo = true;

    private ImagePicker(Activity activity) { this.activity = activity; }

    public static ImagePicker create(Activity activity) { return new ImagePicker(activity); }

    public static CameraOnly cameraOnly() { return new CameraOnly(); }

    public ImagePicker includeVideo(boolean include) {
        includeVideo = include;
        return this;
    }

    /** Folders are the system picker's own business. */
    public ImagePicker folderMode(boolean folderMode) { return this; }

    /** The system picker returns as soon as an image is chosen. */
    public ImagePicker returnMode(ReturnMode mode) { return this; }

    /** The system picker is asked for one image only. */
    public ImagePicker single() { return this; }

    public void start() {
        appContext = activity.getApplicationContext();
        pendingCapture = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        if (includeVideo) {
            intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class CameraOnly {
        public void start(Activity activity) {
            appContext = activity.getApplicationContext();
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            pendingCapture = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingCapture));
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK;
    }

    /** The photo just taken, or a cache copy of the chosen image; null when there is none. */
    public static Image getFirstImageOrNull(Intent data) {
        File capture = pendingCapture;
        if (capture != null && capture.length() > 0) {
            pendingCapture = null;
            return new Image(capture.getPath());
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null || appContext == null) return null;
        ContentResolver resolver = appContext.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File dir = new File(appContext.getCacheDir(), "picked");
        dir.mkdirs();
        File copy = new File(dir, "IMG_" + System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            copy.delete();
            return null;
        }
        return new Image(copy.getPath());
    }
}
