/*
 * Drives KtpVerificationActivity under Robolectric, with the test acting as both the user and the
 * camera app. start() waits out the loading dialog, camera() picks up the capture intent the
 * activity fired, and shoot() writes a 40x20 JPEG with a chosen EXIF orientation to that intent's
 * output file and then delivers the result. The tests check the permission request, that the
 * preview and the uploaded bytes are turned upright, and the refusals for a missing session, an
 * already verified account, a send with no photo and a rejected token.
 */
package com.w38s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.contactpicker.loader.LoaderDialog;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pulsapaket.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KtpVerificationActivityTest extends ServerTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns only once no LoaderDialog is showing, so later clicks do not race the activity's
     * initial request.
     */
    private KtpVerificationActivity start() {
        KtpVerificationActivity activity = Robolectric.buildActivity(KtpVerificationActivity.class).setup().get();
        waitFor(() -> !(shownDialog() instanceof LoaderDialog));
        return activity;
    }

    private Intent camera(Activity activity) {
        // Takes the next intent started for a result and fails unless the activity launched an
        // image capture.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        return intent;
    }

    private SubsamplingScaleImageView shoot(KtpVerificationActivity activity, Intent camera, int orientation) throws Exception {
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written into the cache directory under the URI's last path segment, so the
        // activity has to read it back from there.
        File file = new File(activity.getCacheDir(), uri.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            // The image is wider than tall (40x20), so a quarter turn shows up as swapped
            // dimensions.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The tag is added after compressing because compress writes no EXIF orientation, and
        // saveAttributes rewrites the file in place.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // The result carries no data, as a camera app writing to EXTRA_OUTPUT may do, so the
        // activity must rely on the file alone.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        SubsamplingScaleImageView view = activity.findViewById(R.id.imageView);
        waitFor(() -> view.getVisibility() == View.VISIBLE && !(shownDialog() instanceof LoaderDialog));
        return view;
    }

    private String alert() {
        waitFor(() -> shownDialog() instanceof AlertDialog);
        return texts(shownDialog().getWindow().getDecorView());
    }

    @Test
    public void photoIsTakenUprightAndSent() throws Exception {
        signIn("budi");
        KtpVerificationActivity activity = start();
        activity.findViewById(R.id.take).performClick();
        // The click asks for both permissions in this exact order, and assertArrayEquals checks
        // the order too.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Robolectric does not deliver the callback itself, so it is called by hand with the
        // request's own code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Orientation 6 is a quarter turn, so the 40x20 capture must appear 20 wide and 40 tall.
        SubsamplingScaleImageView view = shoot(activity, camera(activity), 6);
        assertEquals(20, view.getSWidth());
        assertEquals(40, view.getSHeight());

        activity.findViewById(R.id.send).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Foto KTP berhasil dikirim dan menunggu verifikasi", toastText());
        assertEquals("pending", server.ktpStatus("budi"));
        // Decoding the uploaded bytes shows that the rotation is applied to the image that is
        // sent, not only to the preview.
        Bitmap sent = BitmapFactory.decodeByteArray(server.ktpImage, 0, server.ktpImage.length);
        assertEquals(20, sent.getWidth());
        assertEquals(40, sent.getHeight());
    }

    @Test
    public void orientationTagTurnsThePhoto() throws Exception {
        signIn("budi");
        shadowOf(app).grantPermissions(PERMISSIONS);
        KtpVerificationActivity activity = start();
        // EXIF 3 is a half turn and 1 is none, so both keep 40x20, while 8 and 6 are quarter turns
        // and swap to 20x40.
        for (int orientation : new int[]{3, 8, 1, 6}) {
            // Permissions were granted before start, so tapping the image goes straight to the
            // camera, and each pass replaces the previous photo.
            activity.findViewById(R.id.imageView2).performClick();
            SubsamplingScaleImageView view = shoot(activity, camera(activity), orientation);
            boolean turned = orientation == 6 || orientation == 8;
            assertEquals(turned ? 20 : 40, view.getSWidth());
            assertEquals(turned ? 40 : 20, view.getSHeight());
        }
    }

    @Test
    public void refusalsAndMissingPhoto() throws Exception {
        // With nobody signed in, the activity reports an expired session, and the positive button
        // closes it.
        KtpVerificationActivity activity = start();
        assertTrue(alert().contains("Sesi berakhir"));
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // This account is already verified, so the activity closes itself with a toast.
        signIn("rina");
        activity = start();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.your_ktp_is_verified), toastText());

        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn("budi");
        KtpVerificationActivity ktp = start();
        ktp.findViewById(R.id.send).performClick();
        assertEquals("Silakan ambil foto terlebih dahulu", toastText());
        ktp.findViewById(R.id.take).performClick();
        shoot(ktp, camera(ktp), 1);
        // The saved token is replaced so the upload is refused; the alert appears but the activity
        // stays open and the status stays "none".
        ktp.prefs.saveToken("x");
        ktp.findViewById(R.id.send).performClick();
        assertTrue(alert().contains("Sesi berakhir"));
        assertFalse(ktp.isFinishing());
        assertEquals("none", server.ktpStatus("budi"));
    }
}
