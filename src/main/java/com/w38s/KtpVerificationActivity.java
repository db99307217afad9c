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

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.button.MaterialButton;
import com.pulsapaket.v2.R;
import com.contactpicker.loader.LoaderDialog;
import com.w38s.e.AlertHelper;
import com.w38s.h.ApiClient;
import com.w38s.h.MessageHelper;

import i.a0;
import i.b0;
import i.c0;
import i.e0;
import i.f0;
import i.f_2;
import i.g0;
import i.g_2;
import i.h0;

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
    Uri photoUri;
    ActivityResultLauncher<Uri> cameraLauncher;
    int permissionRequestCode = 1;
    String[] permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    Bitmap photo;
    ApiClient apiClient;

    private void loadVerificationStatus() {
        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(R.string.loading));
        builder.setCancelable(false);
        LoaderDialog dialog = builder.build();
        dialog.show();

        apiClient.get(settings.getUrl("my_verification"), settings.getParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String str) {
                dialog.dismiss();

                try {
                    JSONObject response = new JSONObject(str);
                    if (response.getBoolean("success")){
                        verificationData = response.getJSONObject("results");
                        setupCameraButtons();
                    }else{
                        AlertHelper.showAlert(context, response.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(String message) {
                dialog.dismiss();
                AlertHelper.showAlert(context, message, false);
            }
        });
    }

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

    private File createPhotoFile(String cacheFolder){
        File photoFile = new File(cacheFolder + File.separator + "Verifikasi-KTP.jpg");

        if (photoFile.exists()){
            if (!photoFile.delete()){
                photoFile = new File(cacheFolder + File.separator + "Verifikasi-KTP-" + (new Date().getTime()) + ".jpg");
            }
        }
        return photoFile;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    JSONObject verificationData;
    private void setupCameraButtons() throws JSONException {
        if (verificationData.getJSONObject("verifications").getJSONObject("ktp").getBoolean("verified")){
            MessageHelper.makeText(context, getString(R.string.your_ktp_is_verified), Toast.LENGTH_SHORT, MessageHelper.TYPE_SUCCESS).show();
            onBackPressed();
        }

        final MaterialButton take = findViewById(R.id.take);
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    private void submitKtp(){
        final LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(R.string.processing));
        builder.setCancelable(false);
        final LoaderDialog dialog = builder.build();
        dialog.show();

        //convert from bitmap to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] image = stream.toByteArray();
        b0.a_2 multipartRequestBuilder = new b0.a_2();
        multipartRequestBuilder.e(b0.h);
        multipartRequestBuilder.b("image", "ktp.jpg", f0.c(a0.f("image/jpeg"), image));
        multipartRequestBuilder.a("auth_username", settings.getUsername());
        multipartRequestBuilder.a("auth_token", settings.getToken());

        b0 requestBody = multipartRequestBuilder.d();

        e0.a_2 builder2 = new e0.a_2();
        builder2.h(settings.getUrl("verification/send/ktp"));
        builder2.f(requestBody);
        e0 request = builder2.a();
        new c0().b(request).C(new g_2() {
            @Override
            public void a(f_2 call, final g0 response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        h0 body = response.a();
                        if (body != null){
                            try {
                                JSONObject jsonObject = new JSONObject(body.x());
                                if (jsonObject.getBoolean("success")){
                                    MessageHelper.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageHelper.TYPE_INFO).show();
                                    onBackPressed();
                                }else{
                                    AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                                }
                            } catch (JSONException | IOException e) {
                                AlertHelper.showAlert(context, e.getMessage(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void b(f_2 call, final IOException e) {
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
            getSupportActionBar().t(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        apiClient = new ApiClient(this);

        if (getIntent().getStringExtra("verification_data") == null){
            loadVerificationStatus();
        }else{
            try {
                verificationData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                setupCameraButtons();
            } catch (JSONException e) {
                MessageHelper.makeText(context, e.getMessage(), Toast.LENGTH_LONG, MessageHelper.TYPE_ERROR).show();
                onBackPressed();
            }
        }

        final File photoFile = createPhotoFile(getCacheDir().getPath());
        photoUri = FileProvider.getUriForFile(context, getPackageName()+".provider", photoFile);

        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result){
                    final LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
                    builder.setTitle(getString(R.string.please_wait_));
                    builder.setCancelable(false);
                    final LoaderDialog dialog = builder.build();
                    dialog.show();

                    new ImageRotateTask(photoFile, new ImageRotateTask.ImageReadyListener() {
                        @Override
                        public void onImageReady(Bitmap bitmap) {
                            dialog.dismiss();

                            photo = bitmap;

                            findViewById(R.id.imageView2).setVisibility(View.GONE);
                            imageView.setImage(ImageSource.bitmap(photo));
                            imageView.setVisibility(View.VISIBLE);
                            sendButton.setEnabled(true);
                        }
                    }).execute();
                }
            }
        });

        imageView = findViewById(R.id.imageView);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photo == null){
                    MessageHelper.makeText(context, "Silakan ambil foto terlebih dahulu", Toast.LENGTH_SHORT, MessageHelper.TYPE_ERROR).show();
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

    private static class ImageRotateTask extends AsyncTask<Void, Void, Bitmap> {
        ImageReadyListener listener;
        File photoFile;

        public ImageRotateTask(File photoFile, ImageReadyListener listener) {
            this.photoFile = photoFile;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            try {
                b.j.a.a_2 exif = new b.j.a.a_2(photoFile.getAbsolutePath());
                int orientation = exif.e("Orientation", 0);
                // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
                switch (orientation) {
                    case 6:
                        photo = rotateBitmap(photo, 90);
                        break;
                    case 3:
                        photo = rotateBitmap(photo, 180);
                        break;
                    case 8:
                        photo = rotateBitmap(photo, 270);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //convert from bitmap to byte array
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 50, stream);
            byte[] image = stream.toByteArray();

            Bitmap finalImage = BitmapFactory.decodeStream(new ByteArrayInputStream(image));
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
