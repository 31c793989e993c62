package id.obvotro.polres.bjn.tersenyum.kesehatan;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's ImageDecoder shadow lacks SDK 35's file-descriptor constructor, so ImageView.setImageURI of a
 * picked photo fails on this host; this reads such a descriptor through the shadow's stream constructor.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FdImageDecoderShadow extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
