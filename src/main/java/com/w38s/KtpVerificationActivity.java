/*
 * Lets the user photograph an identity card and upload it for verification. onCreate takes the
 * verification state from the "verification_data" intent extra or fetches it from
 * "my_verification", and setupCameraButtons then either leaves because the card is already
 * verified or wires the capture buttons. The camera writes into a cache file exposed through a
 * FileProvider URI. After a successful capture, ImageRotateTask decodes the file off the main
 * thread, applies the EXIF rotation and deletes the file, then hands back a bitmap that is
 * displayed and enables sending. submitKtp JPEG-encodes that bitmap and posts it as multipart form
 * data with the stored credentials, switching back to the UI thread for the result.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.button.MaterialButton;
import com.pulsapaket.v2.R;
import com.contactpicker.loader.LoaderDialog;
import com.w38s.dialogs.AlertHelper;
import com.w38s.helpers.ApiClient;
import com.w38s.helpers.MessageHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KtpVerificationActivity extends BaseActivity {
    MaterialButton sendButton;
    SubsamplingScaleImageView imageView;
    /**
     * Content URI handed to the camera. It is built once in onCreate and reused for every launch,
     * including relaunches after a permission grant.
     */
    Uri photoUri;
    /**
     * Registered in onCreate. The click listeners that call launch only fire after onCreate has
     * returned, so the launcher is set by then.
     */
    ActivityResultLauncher<Uri> cameraLauncher;
    int permissionRequestCode = 1;
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as CAMERA and
     * grantResults[1] as storage.
     */
    String[] permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stays null until a capture has been processed. The send button refuses to submit while it is
     * null.
     */
    Bitmap photo;
    ApiClient apiClient;

    /**
     * Shows a non-cancelable loader and posts the base parameters to "my_verification". Both
     * callbacks dismiss the loader first. A true "success" stores "results" as verificationData
     * and wires the buttons; otherwise the server message is shown.
     */
    private void loadVerificationStatus() {
        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(R.string.loading));
        builder.setCancelable(false);
        LoaderDialog dialog = builder.build();
        dialog.show();

        apiClient.post(prefs.apiUrl("my_verification"), prefs.baseParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                dialog.dismiss();

                try {
                    JSONObject response = new JSONObject(body);
                    if (response.getBoolean("success")){
                        verificationData = response.getJSONObject("results");
                        // setupCameraButtons can throw if "verifications", "ktp" or "verified" is
                        // missing, and the catch below turns that into an alert.
                        setupCameraButtons();
                    }else{
                        AlertHelper.showAlert(context, response.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                AlertHelper.showAlert(context, message, false);
            }
        });
    }

    /**
     * Returns false as soon as one listed permission is not granted. A null context, a null array
     * or an empty array skips the loop and yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The fixed name is reused so the camera overwrites one file. If an old copy cannot be
     * deleted, a millisecond timestamp is appended so the capture still gets a fresh file.
     */
    private File createPhotoFile(String cacheFolder){
        File photoFile = new File(cacheFolder + File.separator + "Verifikasi-KTP.jpg");

        if (photoFile.exists()){
            if (!photoFile.delete()){
                photoFile = new File(cacheFolder + File.separator + "Verifikasi-KTP-" + (new Date().getTime()) + ".jpg");
            }
        }
        return photoFile;
    }

    /**
     * For 90 or 270 degrees the result has width and height swapped, so a 4000x3000 photo becomes
     * 3000x4000. The last argument enables filtering while the pixels are resampled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Set either from the intent extra or from the API "results". The code expects it to contain
     * verifications.ktp.verified.
     */
    JSONObject verificationData;
    private void setupCameraButtons() throws JSONException {
        // An already verified card shows a success message and leaves the screen with the
        // slide-right animation.
        if (verificationData.getJSONObject("verifications").getJSONObject("ktp").getBoolean("verified")){
            MessageHelper.makeMessage(context, getString(R.string.your_ktp_is_verified), Toast.LENGTH_SHORT, MessageHelper.SUCCESS).show();
            onBackPressed();
        }

        final MaterialButton take = findViewById(R.id.take);
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With every permission granted, the camera is launched to write into photoUri.
                // Otherwise permissions are requested, and the camera opens from
                // onRequestPermissionsResult once both are granted.
                if (hasPermissions(context, permissions)){
                    cameraLauncher.launch(photoUri);
                }else{
                    ActivityCompat.requestPermissions(KtpVerificationActivity.this, permissions, permissionRequestCode);
                }
            }
        });

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the placeholder image behaves exactly like tapping the capture button.
                take.performClick();
            }
        });

        findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermissions(context, permissions)){
                    cameraLauncher.launch(photoUri);
                }else{
                    ActivityCompat.requestPermissions(KtpVerificationActivity.this, permissions, permissionRequestCode);
                }
            }
        });
    }

    /**
     * Runs only after the send button's check has confirmed that photo is non-null. It builds the
     * request by hand with a new OkHttpClient instead of going through ApiClient.
     */
    private void submitKtp(){
        final LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(R.string.processing));
        builder.setCancelable(false);
        final LoaderDialog dialog = builder.build();
        dialog.show();

        //convert from bitmap to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 50 keeps the upload small. The bytes go into an in-memory stream, so no
        // temporary file is needed.
        photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] image = stream.toByteArray();
        MultipartBody.Builder multipartRequestBuilder = new MultipartBody.Builder();
        multipartRequestBuilder.setType(MultipartBody.FORM);
        // The server receives the image under the form field "image", with the file name "ktp.jpg"
        // and type image/jpeg.
        multipartRequestBuilder.addFormDataPart("image", "ktp.jpg", RequestBody.create(MediaType.parse("image/jpeg"), image));
        multipartRequestBuilder.addFormDataPart("auth_username", prefs.getUsername());
        multipartRequestBuilder.addFormDataPart("auth_token", prefs.getToken());

        MultipartBody requestBody = multipartRequestBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(prefs.apiUrl("verification/send/ktp"));
        requestBuilder.post(requestBody);
        Request request = requestBuilder.build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                final ResponseBody body = response.body();
                final String text;
                // The body is read here, as the main thread may not use the network.
                try {
                    text = body != null ? body.string() : null;
                } catch (IOException e) {
                    // A read failure goes through onFailure, so the loader is still dismissed and
                    // the exception message is shown.
                    onFailure(call, e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // When the body is missing, the loader is closed and no message is shown.
                        if (body != null){
                            try {
                                JSONObject jsonObject = new JSONObject(text);
                                // On success the server message appears as a toast and the screen
                                // closes. On failure the message stays on screen in an alert.
                                if (jsonObject.getBoolean("success")){
                                    MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageHelper.INFO).show();
                                    onBackPressed();
                                }else{
                                    AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                                }
                            } catch (JSONException e) {
                                AlertHelper.showAlert(context, e.getMessage(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls this on a background thread, so dismissing the dialog and showing
                // the alert are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        AlertHelper.showAlert(context, e.getMessage(), false);
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        apiClient = new ApiClient(this);

        // A caller that already holds the state passes it as a JSON string, which saves the
        // network round trip. An extra that fails to parse shows a long error toast and closes the
        // screen.
        if (getIntent().getStringExtra("verification_data") == null){
            loadVerificationStatus();
        }else{
            try {
                verificationData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                setupCameraButtons();
            } catch (JSONException e) {
                MessageHelper.makeMessage(context, e.getMessage(), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                onBackPressed();
            }
        }

        // The file and URI are created once per activity instance. The authority must match a
        // FileProvider declared as the package name followed by ".provider", or getUriForFile
        // throws.
        final File photoFile = createPhotoFile(getCacheDir().getPath());
        photoUri = FileProvider.getUriForFile(context, getPackageName()+".provider", photoFile);

        // With the TakePicture contract, the result is true only when the camera saved an image to
        // photoUri. A cancelled capture leaves the screen unchanged.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result){
                    final LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
                    builder.setTitle(getString(R.string.please_wait_));
                    builder.setCancelable(false);
                    final LoaderDialog dialog = builder.build();
                    dialog.show();

                    // Decoding and rotating run in the background. onImageReady is called from
                    // onPostExecute on the main thread, so it can update the views directly.
                    new ImageRotateTask(photoFile, new ImageRotateTask.ImageReadyListener() {
                        @Override
                        public void onImageReady(Bitmap bitmap) {
                            dialog.dismiss();

                            photo = bitmap;

                            // The placeholder is hidden and the zoomable view shows the new photo,
                            // which enables sending.
                            findViewById(R.id.imageView2).setVisibility(View.GONE);
                            imageView.setImage(ImageSource.bitmap(photo));
                            imageView.setVisibility(View.VISIBLE);
                            sendButton.setEnabled(true);
                        }
                    }).execute();
                }
            }
        });

        // These views are looked up after the launcher is registered but before any camera result
        // can arrive.
        imageView = findViewById(R.id.imageView);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photo == null){
                    MessageHelper.makeMessage(context, "Silakan ambil foto terlebih dahulu", Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                }else{
                    submitKtp();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode && grantResults.length >= 2){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                cameraLauncher.launch(photoUri);
            }
        }
    }

    /**
     * As a static class it holds no implicit reference to the activity. It reaches the activity
     * only through the listener.
     */
    private static class ImageRotateTask extends AsyncTask<Void, Void, Bitmap> {
        ImageReadyListener listener;
        File photoFile;

        public ImageRotateTask(File photoFile, ImageReadyListener listener) {
            this.photoFile = photoFile;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Decodes the file at full resolution.
            Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            try {
                ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                // The default is used when the tag is absent. Normal, flipped and transposed
                // orientations fall through the switch, so the bitmap is left as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        photo = rotateBitmap(photo, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        photo = rotateBitmap(photo, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        photo = rotateBitmap(photo, 270);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //convert from bitmap to byte array
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect. The round trip through bytes
            // returns a freshly decoded bitmap.
            photo.compress(Bitmap.CompressFormat.PNG, 50, stream);
            byte[] image = stream.toByteArray();

            Bitmap finalImage = BitmapFactory.decodeStream(new ByteArrayInputStream(image));
            // The capture file is not needed once the bitmap is in memory. The return value of
            // delete is ignored.
            photoFile.delete();
            return finalImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            listener.onImageReady(bitmap);
        }

        public interface ImageReadyListener{
            void onImageReady(Bitmap bitmap);
        }
    }
}
