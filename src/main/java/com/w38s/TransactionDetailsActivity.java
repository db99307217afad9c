/*
 * Shows one transaction, fetched by the id in the launching intent, and lets the user act on it:
 * pay or cancel it while unpaid, print or share its receipt once it has succeeded, send
 * complaints, and write or edit a testimonial. onCreate starts loadTransactionDetails, which
 * parses one batched reply into shared fields (account, transaction, receipt, ppobProduct,
 * productChoices, bankAccount, contentDetails) that the dialogs, the share screen and the printer
 * code read later. populateDetails renders those fields and fills the options menu, so it runs
 * only once both the reply and the menu exist, whichever arrives second. While the transaction is
 * in process or waiting for payment, a handler reloads it every five seconds in silent mode, and
 * the lifecycle callbacks cancel and resume that polling and release the Bluetooth printer.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.adapters.DetailsAdapter;
import com.w38s.dialogs.AlertHelper;
import com.w38s.dialogs.PaymentDialog;
import com.w38s.helpers.ApiClient;
import com.w38s.helpers.BluetoothPrinter;
import com.w38s.helpers.MessageHelper;
import com.w38s.models.Account;
import com.w38s.models.Address;
import com.w38s.models.Courier;
import com.w38s.models.PaymentChannel;
import com.w38s.models.PpobProduct;
import com.w38s.models.Product;
import com.w38s.models.Receipt;
import com.w38s.models.Testimonial;
import com.w38s.models.Transaction;
import com.contactpicker.loader.LoaderDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Built from the reply's account section; its upper-cased name becomes the receipt header
     * whenever the user leaves the header field empty, both for sharing and for printing.
     */
    Account account;
    ApiClient api;
    BluetoothPrinter printer;
    /**
     * Socket of the current printer connection. onConnecting clears it and onConnected sets it, so
     * the printer dialog can tell which paired device is already connected and skip reconnecting
     * to it.
     */
    BluetoothSocket socket;
    Button printButton;
    /**
     * Two-string rows from the reply's content_details; when present and non-empty they replace
     * the standard details layout with a list for transactions without shipping.
     */
    ArrayList<String[]> contentDetails;
    /**
     * The running confirm-button lockout, or null once it has finished.
     */
    CountDownTimer countDownTimer;
    /**
     * Handler of the latest scheduled poll; onPause and onStop remove its pending runnable and
     * drop the reference.
     */
    Handler handler;
    ImageView arrow;
    LinearLayout detailsLayout;
    MaterialButton payButton;
    /**
     * Options menu saved by onCreateOptionsMenu; populateDetails adds the cancel, share and print
     * items to it, so it must be set before that method runs.
     */
    Menu menu;
    /**
     * Catalogue entry for the transaction's product id, looked up in prefs; it supplies the
     * customer id label for the details view and the locally built receipt.
     */
    Product product;
    /**
     * Spinner of the printer dialog, shown while connecting; the printer callbacks check it for
     * null because it exists only after that dialog has been inflated.
     */
    ProgressBar progressBar;
    PaymentDialog.ProductChoices productChoices;
    PpobProduct ppobProduct;
    /**
     * Receipt used for printing and sharing, either taken from the reply or assembled locally
     * after each load.
     */
    Receipt receipt;
    SwipeRefreshLayout swipeRefresh;
    Testimonial testimonial;
    /**
     * Device picker wrapper of the printer dialog; the printer callbacks show errors on it and the
     * dialog's cancel button sets it back to null.
     */
    TextInputLayout deviceLayout;
    Transaction transaction;
    /**
     * Transfer account number and holder name under the keys "account" and "name"; null when the
     * reply has no bank_account, which keeps the transfer card hidden.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * Key for the reCAPTCHA check, read from the reply; when null or empty, requestPaymentCaptcha
     * skips the check and sends an empty token.
     */
    String captchaKey;
    /**
     * Price text that replaces the {HARGA} placeholder in receipt rows. The share dialog resets it
     * to the transaction's price text each time, while the printer dialog keeps the last value
     * entered.
     */
    String price;
    /**
     * Whether the shared receipt shows a logo; stays true unless the reply's print_logo section
     * says otherwise.
     */
    boolean printLogo = true;
    /**
     * Turned on by the first poll; from then on loads show no loader and report no request or
     * parsing errors.
     */
    boolean silentRefresh = false;

    /**
     * Opens the testimonial form prefilled with the stored message for editing. It reads
     * testimonial without a null check, which holds because it is reached only from
     * showTestimonialDialog, itself shown only when a testimonial exists. The send button is
     * relabelled as save, and ReasonDialogShowListener receives this activity, both buttons and
     * the message field once the dialog is on screen.
     */
    private void showEditTestimonialDialog() {
        View v = View.inflate(context, com.pulsapaket.v2.R.layout.form_testimonial_dialog, null);
        ((TextView) v.findViewById(com.pulsapaket.v2.R.id.title)).setText(com.pulsapaket.v2.R.string.edit_testimonial);

        final TextInputEditText message = v.findViewById(com.pulsapaket.v2.R.id.message);
        message.setText(testimonial.getMessage());
        // Puts the cursor after the prefilled text so typing continues the old message instead of
        // starting before it.
        message.setSelection(testimonial.getMessage().length());

        final MaterialButton closeBtn = v.findViewById(com.pulsapaket.v2.R.id.close);
        final MaterialButton sendBtn = v.findViewById(com.pulsapaket.v2.R.id.send);
        sendBtn.setText(com.pulsapaket.v2.R.string.save);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);
        // Non-cancelable, so back presses and taps outside do not close it; only the form's own
        // buttons can.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new ReasonDialogShowListener(this, closeBtn, sendBtn, message));
        dialog.show();
    }

    /**
     * Fixes a receipt label to exactly 12 upper-case characters by padding with spaces and
     * cutting: "Price" becomes "PRICE" followed by seven spaces, and a 15-character label loses
     * its last three characters. With the " : " separator written after it, each value starts at
     * column 15, matching the indent used by wrapLineIndented.
     */
    private String padLabel(String s) {
        s += "                                                ";
        s = s.substring(0, 12);
        return s.toUpperCase();
    }

    // Breaks a value after 17 characters; continuation lines are indented past the label column.
    private String wrapLine(String s) {
        StringBuilder text = new StringBuilder();

        // Values of up to 17 characters are returned unchanged. A 40-character value with no
        // spaces becomes its first 17 characters, a newline, then wrapLineIndented on the other
        // 23, which yields 15 spaces plus 17 characters, a newline, and 15 spaces plus the last 6.
        if (s.length() > 17) {
            text.append(s.substring(0, 17));
            text.append("\n");
            // Trimming drops spaces at the cut so a continuation does not start with an extra
            // blank after the indent; the cut itself is by count only, so it can fall in the
            // middle of a word.
            s = s.substring(17).trim();
            s = wrapLineIndented(s);
        }

        text.append(s);

        return text.toString();
    }

    /**
     * Splits like wrapLine, but each chunk it returns starts with 15 spaces. It recurses once per
     * further 17 characters: each call cuts its first chunk, lets the recursive call indent the
     * rest, and then prefixes only the text it assembled, so the same chunk is never indented
     * twice.
     */
    private String wrapLineIndented(String s) {
        StringBuilder text = new StringBuilder();

        if (s.length() > 17) {
            text.append(s.substring(0, 17));
            text.append("\n");
            s = s.substring(17).trim();
            s = wrapLineIndented(s);
        }

        text.append(s);

        // Fifteen spaces equal the 12-character padded label plus " : ", so continuation text
        // lines up under the first chunk of the value.
        s = "               " + text.toString();

        return s;
    }

    /**
     * Fetches the transaction and its related data in one batched "get" request and rebuilds the
     * activity's fields from the reply. A visible load ends in populateDetails once the menu
     * exists; a silent one either schedules the next poll or restarts the screen. Failures on a
     * visible load show a message and leave through onBackPressed.
     */
    private void loadTransactionDetails(final int transactionId) {
        // Cleared first because it is reassigned only when the reply carries ppob_product, so a
        // reply without one must not leave an earlier product behind.
        ppobProduct = null;

        LoaderDialog.Builder loaderBuilder = new LoaderDialog.Builder(context);
        loaderBuilder.setTitle(getString(com.pulsapaket.v2.R.string.please_wait_));
        loaderBuilder.setCancelable(false);
        final LoaderDialog loader = loaderBuilder.build();

        // The loader is built on every call but shown only for visible loads, so polls refresh in
        // the background without blocking the screen.
        if (!silentRefresh) {
            loader.show();
        }

        Map<String, String> params = prefs.baseParams();
        // Each requests entry names a section that the reply returns under the same key:
        // recaptcha_key, account, print_logo and payments by plain name, testimonial and
        // transaction_details with the transaction id as their argument.
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        // Marks the details request with product_choices_support set to 1; the reply's
        // product_choices section is read further down.
        params.put("requests[transaction_details][product_choices_support]", "1");

        // The callback reads the silentRefresh field when the reply arrives, not when the request
        // was sent, so the same flag governs loader, errors and the follow-up step.
        api.post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // A failed request shows its message. On a visible load it then leaves the screen.
                // During a silent refresh nothing happens and no further poll is scheduled.
                if (!silentRefresh) {
                    loader.dismiss();

                    MessageHelper.makeMessage(context, message, Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                    onBackPressed();
                }
            }

            @Override
            public void onSuccess(String response) {
                // Dismissed only under the same condition that showed it.
                if (!silentRefresh) {
                    loader.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The top-level success flag covers the whole batch; transaction_details and
                    // testimonial carry their own success flags, checked separately below.
                    if (jsonObject.getBoolean("success")) {
                        // Stored for requestPaymentCaptcha, where an empty result skips the
                        // reCAPTCHA step.
                        captchaKey = jsonObject.getJSONObject("recaptcha_key").getString("result");

                        JSONObject jsonAccount = jsonObject.getJSONObject("account").getJSONObject("results");

                        account = new Account();
                        account.setId(jsonAccount.getInt("id"));
                        account.setUsername(jsonAccount.getString("username"));
                        account.setName(jsonAccount.getString("name"));
                        account.setEmail(jsonAccount.getString("email"));
                        account.setPhone(jsonAccount.getString("phone"));
                        account.setBalance(jsonAccount.getInt("balance"));
                        account.setBalanceStr(jsonAccount.getString("balance_str"));

                        JSONObject details = jsonObject.getJSONObject("transaction_details");

                        // A failed details section ends the load with a "not found" message; the
                        // account parsed above is kept but no transaction is built.
                        if (details.getBoolean("success")) {
                            // print_logo is optional; without it printLogo keeps its current
                            // value, true on a fresh activity.
                            if (jsonObject.has("print_logo")) {
                                printLogo = jsonObject.getJSONObject("print_logo").getBoolean("result");
                            }

                            JSONObject results = details.getJSONObject("results");
                            JSONObject payment = results.getJSONObject("payment");
                            JSONObject product = results.getJSONObject("product");
                            JSONObject provider = results.getJSONObject("provider");
                            JSONObject voucher = results.getJSONObject("voucher");

                            // Choices are created only when the items array is non-empty; an empty
                            // or missing section leaves productChoices as it was.
                            if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                productChoices = new PaymentDialog.ProductChoices(TransactionDetailsActivity.this, results.getInt("id"), results.getJSONObject("product_choices"));
                            }

                            // The testimonial results may be something other than an object when
                            // none is recorded; only an object builds a Testimonial, and
                            // populateDetails then offers the review dialog instead of the empty
                            // form.
                            if (jsonObject.getJSONObject("testimonial").getBoolean("success") && jsonObject.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                                JSONObject jsonTestimonial = jsonObject.getJSONObject("testimonial").getJSONObject("results");

                                testimonial = new Testimonial();
                                testimonial.setId(jsonTestimonial.getInt("id"));
                                testimonial.setName(jsonTestimonial.getString("name"));
                                testimonial.setPhone(jsonTestimonial.getString("phone"));
                                testimonial.setPublished(jsonTestimonial.getBoolean("is_published"));
                                testimonial.setMessage(jsonTestimonial.getString("message"));
                                testimonial.setTimestamp(jsonTestimonial.getInt("timestamp"));
                                testimonial.setDate(jsonTestimonial.getString("date"));
                            }

                            // The local JSONObject named product hides the field of the same name,
                            // so the field is reached through the qualified this.
                            TransactionDetailsActivity.this.product = prefs.findProduct(product.getString("id"));

                            // A product id missing from the stored catalogue ends the load with a
                            // generic error, because later code reads the customer id label from
                            // this product.
                            if (TransactionDetailsActivity.this.product == null) {
                                MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.error), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                                onBackPressed();

                                return;
                            }

                            transaction = new Transaction();
                            transaction.setId(results.getInt("id"));

                            String imageUrl = results.getString("image");

                            // An empty image URL falls back to a web asset named after the product
                            // id, so product id "abc" gives prefs.webUrl("/assets/abc.png").
                            if (imageUrl.isEmpty()) {
                                imageUrl = prefs.webUrl("/assets/" + product.getString("id") + ".png");
                                transaction.setImage(imageUrl);
                            } else {
                                transaction.setImage(imageUrl);
                            }

                            transaction.setProductId(product.getString("id"));
                            transaction.setProductName(product.getString("name"));
                            transaction.setProviderId(provider.getInt("id"));
                            transaction.setProviderName(provider.getString("name"));
                            transaction.setVoucherId(voucher.getInt("id"));
                            transaction.setVoucherName(voucher.getString("name"));
                            transaction.setWeight(results.getString("weight"));
                            transaction.setPaymentCode(payment.getString("id"));
                            transaction.setPaymentLogo(payment.getString("logo"));
                            transaction.setPaymentName(payment.getString("name"));
                            transaction.setCustomerId(results.getString("customer_id"));
                            transaction.setPhone(results.getString("phone"));
                            transaction.setQuantity(results.getInt("quantity"));
                            transaction.setOriginalAmount(results.getString("original_amount"));
                            transaction.setPriceStr(results.getString("price_str"));
                            transaction.setDate(results.getString("date"));
                            transaction.setStatus(results.getString("status"));
                            transaction.setSn(results.getString("sn"));

                            // Status text comes from the first key present among status_info, gg
                            // and error; with none present, addNoShippingDetails finds no status
                            // info and leaves that row hidden.
                            if (results.has("status_info")) {
                                transaction.setStatusInfo(results.getString("status_info"));
                            } else if (results.has("gg")) {
                                transaction.setStatusInfo(results.getString("gg"));
                            } else if (results.has("error")) {
                                transaction.setStatusInfo(results.getString("error"));
                            }

                            transaction.setExpiredTime(results.getString("expired_time"));
                            // These flags choose the branches of populateDetails and decide
                            // whether polling goes on after each load.
                            transaction.setSuccess(results.getBoolean("is_success"));
                            transaction.setInProcess(results.getBoolean("is_in_process"));
                            transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            transaction.setRefund(results.getBoolean("is_refund"));
                            transaction.setExpired(results.getBoolean("is_expired"));

                            // Filled only when the reply has bank_account; populateDetails shows
                            // the transfer card only when this is non-null and the transaction is
                            // waiting for payment.
                            if (results.has("bank_account")) {
                                bankAccount = new ArrayMap<>();
                                bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }

                            // shipping is tested with instanceof because any value other than an
                            // object means no shipment. Without one, setShippingFrom is never
                            // called, and the later null checks on getShippingFrom pick the
                            // receipt rows and the layout without shipping.
                            if (results.get("shipping") instanceof JSONObject) {
                                JSONObject shipping = results.getJSONObject("shipping");

                                JSONObject from = shipping.getJSONObject("from");
                                final Address addressFrom = new Address();
                                addressFrom.setProvinceId(from.getInt("province_id"));
                                addressFrom.setProvince(from.getString("province"));
                                addressFrom.setCityId(from.getInt("city_id"));
                                addressFrom.setCity(from.getString("city"));

                                transaction.setShippingFrom(addressFrom);

                                JSONObject to = shipping.getJSONObject("to");
                                Address addressTo = new Address();
                                addressTo.setName(to.getString("name"));
                                addressTo.setPhone(to.getString("phone"));
                                addressTo.setProvinceId(to.getInt("province_id"));
                                addressTo.setProvince(to.getString("province"));
                                addressTo.setCityId(to.getInt("city_id"));
                                addressTo.setCity(to.getString("city"));
                                addressTo.setPostalCode(to.getString("postal_code"));
                                addressTo.setAddress(to.getString("address"));

                                transaction.setShippingTo(addressTo);

                                JSONObject jsonCourier = shipping.getJSONObject("courier");
                                Courier courier = new Courier();
                                courier.setId(jsonCourier.getString("id"));
                                courier.setName(jsonCourier.getString("name"));
                                courier.setCost(jsonCourier.getString("cost"));
                                courier.setEtd(jsonCourier.getString("etd"));

                                transaction.setCourier(courier);
                                transaction.setAwbNumber(shipping.getString("awb_number"));
                                transaction.setDeliveryStatus(shipping.getString("delivery_status"));
                            }

                            // The product's description is saved through prefs keyed by its id as
                            // text, so id 12 gives the key "12". A non-null ppobProduct makes
                            // populateDetails offer a follow-up payment for it and withhold the
                            // share and print items.
                            if (results.has("ppob_product")) {
                                JSONObject jsonPpobProduct = results.getJSONObject("ppob_product");

                                Map<String, String> params = new HashMap<>();
                                params.put(String.valueOf(jsonPpobProduct.getInt("id")), jsonPpobProduct.getString("description"));

                                prefs.saveDescriptions(params);

                                ppobProduct = new PpobProduct();
                                ppobProduct.setId(jsonPpobProduct.getInt("id"));
                                ppobProduct.setCode(jsonPpobProduct.getString("code"));
                                ppobProduct.setName(jsonPpobProduct.getString("name"));
                                ppobProduct.setImageThumbnail(jsonPpobProduct.getString("image_thumbnail"));
                                ppobProduct.setPrice(jsonPpobProduct.getInt("price"));
                                ppobProduct.setPriceStr(jsonPpobProduct.getString("price_str"));
                                ppobProduct.setShipping(jsonPpobProduct.getInt("shipping"));
                                ppobProduct.setWeight(jsonPpobProduct.getInt("weight"));
                                ppobProduct.setMinQty(jsonPpobProduct.getInt("min_qty"));
                                ppobProduct.setMaxQty(jsonPpobProduct.getInt("max_qty"));
                                ppobProduct.setProductId(jsonPpobProduct.getString("product_id"));
                                ppobProduct.setProviderId(jsonPpobProduct.getJSONObject("provider").getInt("id"));
                                ppobProduct.setProviderName(jsonPpobProduct.getJSONObject("provider").getString("name"));
                            }

                            // A receipt built by the server is used as sent; otherwise the else
                            // branch assembles one from the transaction fields.
                            if (results.has("receipt")) {
                                JSONObject jsonReceipt = results.getJSONObject("receipt");

                                ArrayList<String[]> body = new ArrayList<>();
                                JSONArray bodyArr = jsonReceipt.getJSONArray("body");

                                for (int i = 0; i < bodyArr.length(); i++) {
                                    JSONArray innerArr = bodyArr.getJSONArray(i);
                                    body.add(new String[]{innerArr.getString(0), innerArr.getString(1)});
                                }

                                receipt = new Receipt();
                                receipt.setDate(jsonReceipt.getString("date"));
                                receipt.setTitle(jsonReceipt.getString("title"));
                                receipt.setSubtitle(jsonReceipt.getString("subtitle"));
                                receipt.setBody(body);

                                // The server's serial-number pair is used only when sn is an array
                                // of exactly two strings. Otherwise the label is the token label
                                // for product id "token_pln" and the serial-number label for any
                                // other product, with the transaction's own sn as the value.
                                if (jsonReceipt.has("sn") && jsonReceipt.get("sn") instanceof JSONArray && jsonReceipt.getJSONArray("sn").length() == 2) {
                                    receipt.setSnLabel(jsonReceipt.getJSONArray("sn").getString(0));
                                    receipt.setSnValue(jsonReceipt.getJSONArray("sn").getString(1));
                                } else {
                                    receipt.setSnLabel(transaction.getProductId().equals("token_pln") ? getString(com.pulsapaket.v2.R.string._token_) : getString(com.pulsapaket.v2.R.string._serial_number_));
                                    receipt.setSnValue(transaction.getSn());
                                }

                                receipt.setFooter(jsonReceipt.getString("footer"));
                            } else {
                                ArrayList<String[]> body = new ArrayList<>();
                                // Rows are label and value pairs printed in this order; a
                                // "{HARGA}" value is replaced by the price field when the receipt
                                // is written to the printer.
                                body.add(new String[]{getString(com.pulsapaket.v2.R.string.id), String.valueOf(transaction.getId())});
                                body.add(new String[]{getString(com.pulsapaket.v2.R.string.product), String.valueOf(transaction.getVoucherName())});

                                if (transaction.getShippingFrom() == null) {
                                    // The customer id row needs both a non-empty id and a label on
                                    // the catalogue product; when the product has no label the row
                                    // is left out.
                                    if (!transaction.getCustomerId().isEmpty() && TransactionDetailsActivity.this.product.getCustomerIdLabel() != null) {
                                        body.add(new String[]{TransactionDetailsActivity.this.product.getCustomerIdLabel(), String.valueOf(transaction.getCustomerId())});
                                    }

                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.phone_number), transaction.getPhone()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.price), "{HARGA}"});
                                } else {
                                    // Shipping receipts show the original amount on the price row
                                    // and put the placeholder on the total row instead.
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.price), transaction.getOriginalAmount()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.recipient), transaction.getShippingTo().getName()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.phone_number), transaction.getShippingTo().getPhone()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.address), transaction.getShippingTo().getAddress() + " " + transaction.getShippingTo().getCity() + " - " + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.weight), transaction.getWeight()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.quantity), String.valueOf(transaction.getQuantity())});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.delivery_service), transaction.getCourier().getName()});
                                    body.add(new String[]{getString(com.pulsapaket.v2.R.string.shipping_amount), transaction.getCourier().getCost()});
                                    body.add(new String[]{"Total Pembayaran", "{HARGA}"});
                                }

                                receipt = new Receipt();
                                receipt.setDate(transaction.getDate());
                                receipt.setTitle(getString(com.pulsapaket.v2.R.string.print_header));
                                receipt.setSubtitle("");
                                receipt.setBody(body);

                                // Receipts without shipping carry the transaction sn as the value
                                // in both branches; only the label differs, the serial-number
                                // label for a successful transaction with an sn, otherwise the
                                // token or serial-number label by product id. Shipping receipts
                                // get an empty label and value, so the serial block is skipped
                                // when printing.
                                if (transaction.getShippingFrom() == null) {
                                    if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
                                        receipt.setSnLabel(getString(com.pulsapaket.v2.R.string._serial_number_));
                                        receipt.setSnValue(transaction.getSn());
                                    } else {
                                        receipt.setSnLabel(transaction.getProductId().equals("token_pln") ? getString(com.pulsapaket.v2.R.string._token_) : getString(com.pulsapaket.v2.R.string._serial_number_));
                                        receipt.setSnValue(transaction.getSn());
                                    }
                                } else {
                                    receipt.setSnLabel("");
                                    receipt.setSnValue("");
                                }

                                receipt.setFooter(getString(com.pulsapaket.v2.R.string.print_footer));
                            }

                            // Each content_details row must be an array of at least two strings; a
                            // shorter row throws JSONException and ends the load in the catch
                            // below.
                            if (results.has("content_details")) {
                                JSONArray jsonDetails = results.getJSONArray("content_details");

                                contentDetails = new ArrayList<>();

                                for (int i = 0; i < jsonDetails.length(); i++) {
                                    JSONArray row = jsonDetails.getJSONArray(i);

                                    contentDetails.add(new String[]{row.getString(0), row.getString(1)});
                                }
                            }

                            // Hands the reply's payments results to prefs for storage.
                            prefs.savePayments(jsonObject.getJSONObject("payments").getJSONArray("results"));

                            // silentRefresh is never reset in this instance. A transaction that is
                            // still pending keeps polling every five seconds. A settled one
                            // restarts the activity from the same intent, so the whole screen is
                            // rebuilt with a visible load.
                            // Details that arrive before the options menu exists are populated by
                            // onCreateOptionsMenu.
                            if (silentRefresh) {
                                if (transaction.isInProcess() || transaction.isWaitingPayment()) {
                                    schedulePolling();
                                } else {
                                    startActivity(getIntent());
                                    finish();
                                }
                            } else if (menu != null) {
                                populateDetails();
                            }
                        } else {
                            // A details section that reports failure shows a "not found" message
                            // and leaves the screen.
                            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.transaction_not_found), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        // A failed batch during a poll returns quietly without scheduling another
                        // poll, so polling stays stopped until onResume schedules it again.
                        if (silentRefresh) {
                            return;
                        }

                        MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    if (!silentRefresh) {
                        MessageHelper.makeMessage(context, e.getMessage(), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
                        onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Offers four help options in a dialog whose click handlers are attached once it is shown. The
     * first two close the dialog and open the complaint form with a preset reason; the third sends
     * a preset complaint at once and works only for successful transactions; the fourth opens the
     * contact screen with a summary of this transaction.
     */
    private void showHelpDialog() {
        final View v = View.inflate(context, com.pulsapaket.v2.R.layout.transaction_help_dialog, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener((final DialogInterface dialogInterface) -> {
            v.findViewById(com.pulsapaket.v2.R.id.help1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    showComplaintDialog(getString(com.pulsapaket.v2.R.string.transaction_help1));
                }
            });

            v.findViewById(com.pulsapaket.v2.R.id.help2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    showComplaintDialog(getString(com.pulsapaket.v2.R.string.transaction_help2));
                }
            });

            LinearLayout help3 = v.findViewById(com.pulsapaket.v2.R.id.help3);

            // For an unsuccessful transaction the third option is disabled and gets no click
            // listener, so tapping it does nothing.
            if (transaction.isSuccess()) {
                help3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sendComplaint(getResources().getString(com.pulsapaket.v2.R.string.transaction_help3));
                    }
                });
            } else {
                help3.setEnabled(false);
            }

            v.findViewById(com.pulsapaket.v2.R.id.help4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Only the id, image, product, provider and voucher names and the status are
                    // copied into the extra, not the whole transaction.
                    Transaction t = new Transaction();
                    t.setId(transaction.getId());
                    t.setImage(transaction.getImage());
                    t.setProductName(transaction.getProductName());
                    t.setProviderName(transaction.getProviderName());
                    t.setVoucherName(transaction.getVoucherName());
                    t.setStatus(transaction.getStatus());

                    Intent intent = new Intent(context, ContactUsActivity.class);
                    intent.putExtra("transaction", t);

                    startActivity(intent);
                }
            });

            v.findViewById(com.pulsapaket.v2.R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        });

        dialog.show();
    }

    /**
     * Shows a bottom-sheet complaint form for transfer details with the given reason as its
     * heading. It refuses to open within 120 seconds of the last sent feedback: with a stored time
     * of 1000 and a current time of 1100 seconds, 1000 is greater than 980, so only the notice
     * appears.
     */
    private void showComplaintDialog(final String message) {
        if (prefs.lastFeedbackTime() > (System.currentTimeMillis() / 1000) - 120) {
            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.send_feedback_notice), Toast.LENGTH_LONG, MessageHelper.INFO).show();

            return;
        }

        final View v = View.inflate(context, com.pulsapaket.v2.R.layout.payment_help_dialog, null);
        ((TextView) v.findViewById(com.pulsapaket.v2.R.id.message)).setText(message);

        final AutoCompleteTextView bankName = v.findViewById(com.pulsapaket.v2.R.id.bankName);
        final TextInputEditText accountName = v.findViewById(com.pulsapaket.v2.R.id.accountName);
        final TextInputEditText accountNumber = v.findViewById(com.pulsapaket.v2.R.id.accountNumber);
        final TextInputEditText amount = v.findViewById(com.pulsapaket.v2.R.id.amount);
        final TextInputEditText date = v.findViewById(com.pulsapaket.v2.R.id.date);
        final MaterialButton button = v.findViewById(com.pulsapaket.v2.R.id.button);

        // Bank names are offered only as drop-down suggestions; the field still accepts typed
        // text.
        String[] banks = new String[]{"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks);

        bankName.setAdapter(bankAdapter);

        // TYPE_NULL keeps the keyboard closed, so the date can be set only through the calendar
        // dialog opened on focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendarView = new CalendarView(context);
                    // Dates after the current moment cannot be picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

                    Dialog d = new MaterialAlertDialogBuilder(context)
                            .setTitle(com.pulsapaket.v2.R.string.transfer_date)
                            .setView(calendarView)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Clearing focus when the calendar closes lets the next tap
                                    // focus the field again and reopen the calendar.
                                    date.clearFocus();
                                }
                            })
                            .create();

                    d.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface d) {
                            // The listener is attached in onShow so it can dismiss the dialog
                            // instance passed in right after a pick.
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                                    String sDay = String.valueOf(dayOfMonth);
                                    // CalendarView months start at zero, hence the plus one; day
                                    // and month are zero-padded, so day 5 of month index 2 gives
                                    // "05-03-" followed by the year.
                                    String sMonth = String.valueOf(month + 1);
                                    String sYear = String.valueOf(year);

                                    date.setText((sDay.length() == 1 ? "0" + sDay : sDay) + "-" + (sMonth.length() == 1 ? "0" + sMonth : sMonth) + "-" + sYear);

                                    d.dismiss();
                                }
                            });
                        }
                    });

                    d.show();
                }
            }
        });

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(v);
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // The sheet's frame is found by the Material library's id; when found, its peek
                // height is set to the content height so the whole form shows without dragging.
                FrameLayout bottomSheet = d.findViewById(com.pulsapaket.v2.R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(v.getHeight());
                }

                v.findViewById(com.pulsapaket.v2.R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheetDialog.dismiss();
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message puts the reason after the transaction id and each form field
                        // on its own line. requireNonNull throws if an edit field returns null
                        // text.
                        final String newMessage = "Komplain Transaksi ID: " + transaction.getId() + " > " + message + "\n" +
                                "BANK: " + bankName.getText().toString() + "\n" +
                                "NAMA: " + Objects.requireNonNull(accountName.getText()).toString() + "\n" +
                                "NO. REK: " + Objects.requireNonNull(accountNumber.getText()).toString() + "\n" +
                                "JUMLAH: " + Objects.requireNonNull(amount.getText()).toString() + "\n" +
                                "TANGGAL: " + Objects.requireNonNull(date.getText()).toString();

                        LoaderDialog.Builder loaderBuilder = new LoaderDialog.Builder(context);
                        loaderBuilder.setTitle(getString(com.pulsapaket.v2.R.string.processing));
                        loaderBuilder.setCancelable(false);
                        final LoaderDialog loader = loaderBuilder.build();
                        loader.show();

                        Map<String, String> params = prefs.baseParams();
                        params.put("message", newMessage);
                        // Sent with invoice_id 0, the same value sendComplaint uses.
                        params.put("invoice_id", "0");

                        api.post(prefs.apiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String message) {
                                loader.dismiss();

                                AlertHelper.showAlert(context, message, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loader.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    if (jsonObject.getBoolean("success")) {
                                        // dialog here is the bottom sheet passed to onShow, so a
                                        // successful send closes the form; on any failure the form
                                        // stays open for another try.
                                        dialog.dismiss();
                                        // Stores the send time in seconds, which arms the
                                        // 120-second check at the top of this method.
                                        prefs.setLastFeedbackTime(System.currentTimeMillis() / 1000);

                                        MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_LONG, MessageHelper.SUCCESS).show();
                                    } else {
                                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    AlertHelper.showAlert(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                });
            }
        });

        sheetDialog.show();
    }

    /**
     * Linear scan that returns true when a device in the list has exactly this address; an empty
     * list gives false. It is package-visible, so other classes in the package can call it.
     */
    final boolean containsDeviceAddress(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the stored payment channels and returns true only for one whose code equals type and
     * that is enabled; when no channel matches, the result is false.
     */
    private boolean hasPaymentChannel(String type) {
        ArrayList<PaymentChannel> channels = prefs.paymentChannels();

        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getCode().equals(type) && channels.get(i).isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the Bluetooth printer helper on first use with one listener for its events, and
     * starts it on every call. onAdapterReady opens the printer dialog with the paired devices;
     * onBluetoothDisabled asks the system to enable Bluetooth under request 1001, and
     * onActivityResult calls start again if the user agrees.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();

            printer.setListener(new BluetoothPrinter.PrinterListener() {
                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // Connection failures are posted to the UI thread, where they hide the
                    // spinner, show an error under the device field and re-enable it for another
                    // choice.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            if (deviceLayout != null) {
                                deviceLayout.setError(getString(com.pulsapaket.v2.R.string.connecting_failed));
                                deviceLayout.setErrorEnabled(true);
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    showPrinterDialog(printer.getBondedDevices());
                }

                @Override
                public void onBluetoothDisabled() {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, 1001);
                }

                @Override
                public void onNotSupported() {
                    MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                }

                @Override
                public void onConnecting() {
                    // The old socket is dropped and the print button disabled until onConnected
                    // delivers a new socket.
                    socket = null;

                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }

                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }

                @Override
                public void onConnected(final BluetoothSocket s) {
                    // Also posted to the UI thread, since it updates views and the stored socket.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connected device's address is saved as print_device, so the next
                            // printer dialog reconnects to it on its own.
                            prefs.preferences().edit().putString("print_device", s.getRemoteDevice().getAddress()).apply();

                            socket = s;

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            if (printButton != null) {
                                printButton.setEnabled(true);
                            }

                            if (deviceLayout != null) {
                                deviceLayout.setErrorEnabled(false);
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }

        printer.start();
    }

    /**
     * Builds the print form with price, paper size, header, footer and a picker of paired devices.
     * It shows the device that already holds the socket, or connects to the saved print_device,
     * and connects to any device picked from the list. The print and search buttons get no
     * handlers here; PrinterDialogShowListener receives the dialog, the views and both device
     * lists once it is shown.
     */
    private void showPrinterDialog(ArrayList<BluetoothDevice> devices) {
        final View v = View.inflate(context, com.pulsapaket.v2.R.layout.print_share_dialog, null);

        final TextInputEditText price = v.findViewById(com.pulsapaket.v2.R.id.price);
        final AutoCompleteTextView paperSize = v.findViewById(com.pulsapaket.v2.R.id.paperSize);
        final TextInputEditText header = v.findViewById(com.pulsapaket.v2.R.id.header);
        final TextInputEditText footer = v.findViewById(com.pulsapaket.v2.R.id.footer);

        // print_show_form defaults to true; when false, the paper size, header and footer fields
        // are not made visible here.
        final boolean showForm = prefs.preferences().getBoolean("print_show_form", true);

        if (showForm) {
            // Two parents up from each field is taken as its TextInputLayout wrapper in this
            // layout.
            TextInputLayout layout = (TextInputLayout) paperSize.getParent().getParent();
            layout.setVisibility(View.VISIBLE);

            layout = (TextInputLayout) header.getParent().getParent();
            layout.setVisibility(View.VISIBLE);

            layout = (TextInputLayout) footer.getParent().getParent();
            layout.setVisibility(View.VISIBLE);

            v.findViewById(com.pulsapaket.v2.R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }

        // The entered price carries over between prints: on first use the field takes the
        // transaction's price text, and the assignment stores that value back into the price field
        // of the activity.
        price.setText(this.price = (this.price == null || this.price.isEmpty()) ? transaction.getPriceStr() : this.price);

        final AutoCompleteTextView deviceSpinner = v.findViewById(com.pulsapaket.v2.R.id.devices);
        // Kept as a field so the printer callbacks can mark errors on it; the cancel button clears
        // it again.
        deviceLayout = (TextInputLayout) deviceSpinner.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);

        progressBar = v.findViewById(com.pulsapaket.v2.R.id.progressBar);

        String printDevice = prefs.preferences().getString("print_device", "");
        String printSize = prefs.preferences().getString("print_size", "58mm");
        String printHeader = prefs.preferences().getString("print_header", "");
        String printFooter = prefs.preferences().getString("print_footer", "");

        paperSize.setText(printSize);
        paperSize.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, prefs.paperSizes()));

        header.setText(printHeader);
        footer.setText(printFooter);

        final ArrayList<String> deviceNames = new ArrayList<>();

        for (int i = 0; i < devices.size(); i++) {
            // deviceNames and devices share indexes, which the item click below relies on; a
            // device with no name is listed by its address.
            deviceNames.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());

            // A device that already holds the open socket is only displayed. Otherwise the saved
            // device is displayed and connected, after closing any other open connection and
            // cancelling a running discovery.
            if (socket != null && socket.isConnected() && socket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                deviceSpinner.setText(deviceNames.get(i));
            } else {
                if (devices.get(i).getAddress().equals(printDevice)) {
                    deviceSpinner.setText(deviceNames.get(i));

                    if (socket != null && socket.isConnected()) {
                        printer.disconnect();
                    }

                    if (printer.getAdapter().isDiscovering()) {
                        printer.getAdapter().cancelDiscovery();
                    }

                    printer.connect(devices.get(i));
                }
            }
        }

        // With no paired devices the picker is disabled.
        if (deviceNames.size() == 0) {
            deviceLayout.setEnabled(false);
        }

        deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        deviceSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                progressBar.setVisibility(View.VISIBLE);

                deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));

                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }

                // position is used directly as an index into devices, in the order deviceNames was
                // built.
                printer.connect(devices.get(position));
            }
        });

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setView(v);
        builder.setNeutralButton(com.pulsapaket.v2.R.string.search2, null);
        builder.setNegativeButton(com.pulsapaket.v2.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i1) {
                // Clearing deviceLayout makes later printer callbacks skip their updates to this
                // dialog, since they check it for null.
                deviceLayout = null;

                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
            }
        });
        builder.setPositiveButton(com.pulsapaket.v2.R.string.print, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrinterDialogShowListener(this, deviceNames, deviceSpinner, v, dialog, devices, price, header, footer));
        dialog.show();
    }

    /**
     * Sends the reCAPTCHA token, possibly empty, with the transaction's payment code in a
     * payment_captcha request. A successful reply carries a captcha image and a base64 token; the
     * decoded token is split on ":" into a field name and a value, which travel through
     * showCaptchaDialog to submitPayment as an extra form field.
     */
    private void verifyCaptchaPayment(String code) {
        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(com.pulsapaket.v2.R.string.please_wait_));
        builder.setCancelable(false);

        final LoaderDialog loader = builder.build();
        loader.show();

        Map<String, String> params = prefs.baseParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentCode());
        params.put("requests[payment_captcha][token]", code);

        api.post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loader.dismiss();

                AlertHelper.showAlert(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loader.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        JSONObject jsonCaptcha = jsonObject.getJSONObject("payment_captcha");

                        if (jsonCaptcha.getBoolean("success")) {
                            byte[] decodedBytes = Base64.decode(jsonCaptcha.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            // The decoded bytes become text in the platform's default charset
                            // before splitting.
                            String decodedString = new String(decodedBytes);
                            String[] token = decodedString.split(":");

                            showCaptchaDialog(jsonCaptcha.getJSONObject("results").getString("captcha"), token[0], token[1]);
                        } else {
                            AlertHelper.showAlert(context, jsonCaptcha.getString("message"), false);
                        }
                    } else {
                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Sends a preset complaint for this transaction without a form, and on success records the
     * send time that showComplaintDialog checks.
     */
    private void sendComplaint(String bug) {
        final String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + bug;

        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(com.pulsapaket.v2.R.string.processing));
        builder.setCancelable(false);

        final LoaderDialog loader = builder.build();
        loader.show();

        Map<String, String> params = prefs.baseParams();
        params.put("message", message);
        params.put("invoice_id", "0");

        api.post(prefs.apiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loader.dismiss();

                AlertHelper.showAlert(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loader.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        prefs.setLastFeedbackTime(System.currentTimeMillis() / 1000);

                        MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_LONG, MessageHelper.SUCCESS).show();
                    } else {
                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Sends a new or edited testimonial for this transaction; on success the activity restarts so
     * the reloaded testimonial is shown. It is package-visible, so other classes in the package
     * can call it.
     */
    final void sendTestimonial(final String message) {
        // An edit that leaves the message unchanged sends nothing; with no testimonial yet, the
        // message is always sent.
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }

        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(com.pulsapaket.v2.R.string.processing));
        builder.setCancelable(false);

        final LoaderDialog loader = builder.build();
        loader.show();

        Map<String, String> params = prefs.baseParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));

        // A fresh ApiClient is created here instead of using the api field.
        ApiClient api = new ApiClient(this);
        api.post(prefs.apiUrl("send-testimonial"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loader.dismiss();

                AlertHelper.showAlert(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loader.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_LONG, MessageHelper.SUCCESS).show();
                        // finish followed by startActivity with the same intent recreates the
                        // screen, which then loads visibly.
                        finish();
                        startActivity(getIntent());
                    } else {
                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
            }
        });
    }

    // Reloads the details silently after five seconds.
    private void schedulePolling() {
        // A new Handler is created on each call; onPause and onStop remove pending callbacks only
        // from the one held in handler.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set inside the runnable, so only loads started by a poll are silent.
                silentRefresh = true;

                // Reloads by the id of the transaction held when the delay ends.
                loadTransactionDetails(transaction.getId());
            }
        }, 5000);
    }

    /**
     * Opens ShareActivity to render the receipt image, passing the header (the account name in
     * upper case when h is empty), footer, price text, receipt and logo flag. Its result under
     * request 543 is handled in onActivityResult, which shares the returned image_uri.
     */
    private void openShareScreen(String h, String f) {
        Intent shareIntent = new Intent(this, ShareActivity.class);
        // The file name joins the details title, a dash and the id, so id 7 gives the title
        // followed by "-7.png".
        shareIntent.putExtra("file_name", getString(com.pulsapaket.v2.R.string.transaction_details) + "-" + transaction.getId() + ".png");
        shareIntent.putExtra("header", h.isEmpty() ? account.getName().toUpperCase() : h);
        shareIntent.putExtra("footer", f);
        shareIntent.putExtra("harga", price);
        shareIntent.putExtra("data", receipt);
        shareIntent.putExtra("print_logo", printLogo);

        startActivityForResult(shareIntent, 543);
    }

    /**
     * Offers the rendered image to other apps through the system chooser.
     */
    private void shareImage(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        // From Android N the read grant lets the receiving app open the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, getString(com.pulsapaket.v2.R.string.share)));
    }

    /**
     * Opens the share form with price, header and footer. Unlike the printer dialog, it first
     * resets price to the transaction's price text. On Next, a non-empty price replaces it, and
     * the header and footer are cut to 32 and 160 characters, saved as print_header and
     * print_footer, and passed to openShareScreen.
     */
    private void showShareDialog() {
        price = transaction.getPriceStr();

        View v = View.inflate(context, com.pulsapaket.v2.R.layout.print_share_dialog, null);

        TextView title = v.findViewById(com.pulsapaket.v2.R.id.title);
        title.setText(com.pulsapaket.v2.R.string.share);

        ImageView imageView = v.findViewById(com.pulsapaket.v2.R.id.icon);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, com.pulsapaket.v2.R.drawable.ic_share_white_24dp));

        final TextInputEditText price = v.findViewById(com.pulsapaket.v2.R.id.price);
        final TextInputEditText header = v.findViewById(com.pulsapaket.v2.R.id.header);
        final TextInputEditText footer = v.findViewById(com.pulsapaket.v2.R.id.footer);

        final boolean showForm = prefs.preferences().getBoolean("print_show_form", true);

        if (showForm) {
            TextInputLayout layout = (TextInputLayout) header.getParent().getParent();
            layout.setVisibility(View.VISIBLE);

            layout = (TextInputLayout) footer.getParent().getParent();
            layout.setVisibility(View.VISIBLE);

            v.findViewById(com.pulsapaket.v2.R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }

        price.setText(this.price);
        // Cursor after the prefilled price.
        price.setSelection(this.price.length());

        header.setText(prefs.preferences().getString("print_header", ""));
        footer.setText(prefs.preferences().getString("print_footer", ""));

        new MaterialAlertDialogBuilder(context)
                .setView(v)
                .setNegativeButton(com.pulsapaket.v2.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(com.pulsapaket.v2.R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A cleared price field keeps the transaction's price text set at the
                        // start of this method.
                        if (price.getText() != null && !price.getText().toString().isEmpty()) {
                            TransactionDetailsActivity.this.price = price.getText().toString();
                        }

                        String h = "";

                        if (header.getText() != null && !header.getText().toString().isEmpty()) {
                            // A 40-character header is cut to its first 32 characters before it is
                            // stored and used.
                            h = header.getText().length() <= 32 ? header.getText().toString() : header.getText().toString().substring(0, 32);

                            // An empty header field skips saving, so the stored header keeps its
                            // old value while an empty string is passed on, which openShareScreen
                            // replaces with the account name.
                            SharedPreferences.Editor editor = !h.isEmpty() ? prefs.preferences().edit().putString("print_header", h) : prefs.preferences().edit().remove("print_header");
                            editor.apply();
                        }

                        String f = "";

                        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
                            // The same rule as the header with a 160-character limit; an empty
                            // footer field passes an empty footer.
                            f = footer.getText().length() <= 160 ? footer.getText().toString() : footer.getText().toString().substring(0, 160);

                            SharedPreferences.Editor editor = !f.isEmpty() ? prefs.preferences().edit().putString("print_footer", f) : prefs.preferences().edit().remove("print_footer");
                            editor.apply();
                        }

                        openShareScreen(h, f);
                    }
                })
                .show();
    }

    /**
     * Shows the server's captcha image and asks for the code. html must start with data:image/,
     * otherwise only an error appears. The PNG or JPEG prefix is stripped and the base64 rest
     * decoded into a bitmap. A code of three or more characters is submitted together with the
     * name and value from the decoded token.
     */
    private void showCaptchaDialog(String html, final String name, final String value) {
        if (!html.startsWith("data:image/")) {
            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.error), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();

            return;
        }

        View view = View.inflate(context, com.pulsapaket.v2.R.layout.captcha_dialog, null);

        final ImageView captchaImage = view.findViewById(com.pulsapaket.v2.R.id.image);
        final TextInputEditText code = view.findViewById(com.pulsapaket.v2.R.id.code);

        html = html.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");

        byte[] imageBytes = Base64.decode(html, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        captchaImage.setImageBitmap(image);

        new MaterialAlertDialogBuilder(context)
                .setTitle(com.pulsapaket.v2.R.string.security_code).setMessage(getString(com.pulsapaket.v2.R.string.security_code_message))
                .setView(view)
                .setPositiveButton(com.pulsapaket.v2.R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A code shorter than three characters shows an error; the positive button
                        // still closes the dialog, so the payment has to be started again.
                        if (code.getText() == null || code.getText().length() < 3) {
                            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.incorrect_security_code), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                        } else {
                            submitPayment(code.getText().toString(), name, value);
                        }
                    }
                })
                .setNegativeButton(com.pulsapaket.v2.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Shows the stored testimonial with name, phone, date and message, and offers editing through
     * showEditTestimonialDialog while the edit window is open.
     */
    private void showTestimonialDialog() {
        View v = View.inflate(context, com.pulsapaket.v2.R.layout.transaction_review_dialog, null);

        final TextView user = v.findViewById(com.pulsapaket.v2.R.id.user);
        final TextView phoneNumber = v.findViewById(com.pulsapaket.v2.R.id.phoneNumber);
        final TextView date = v.findViewById(com.pulsapaket.v2.R.id.date);
        final TextView message = v.findViewById(com.pulsapaket.v2.R.id.message);

        user.setText(testimonial.getName());
        phoneNumber.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());

        final MaterialButton closeBtn = v.findViewById(com.pulsapaket.v2.R.id.close);
        final MaterialButton editBtn = v.findViewById(com.pulsapaket.v2.R.id.edit);

        long timeStamp = System.currentTimeMillis() / 1000;

        // A testimonial can be edited for two days.
        if (testimonial.getTimestamp() + (2 * 24 * 60 * 60) < timeStamp) {
            // The window is 172800 seconds: with a stored timestamp T, at T + 172801 the sum is
            // below the current time and the edit button is hidden.
            editBtn.setVisibility(View.GONE);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);

        final Dialog dialog = builder.create();
        // The buttons are wired in onShow so they can dismiss the dialog instance passed in.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        di.dismiss();
                    }
                });

                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        di.dismiss();

                        showEditTestimonialDialog();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Disables the confirm button for the given number of seconds, showing the seconds left in its
     * label on each tick, then restores the label and enables it. Each call creates a new timer
     * held in countDownTimer.
     */
    private void startConfirmCountdown(final int seconds) {
        payButton.setEnabled(false);

        // The duration is given in milliseconds with one tick per second.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onFinish() {
                payButton.setText(com.pulsapaket.v2.R.string.payment_confirm);
                payButton.setEnabled(true);

                countDownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division turns the remaining milliseconds into whole seconds, rounded
                // down.
                millisUntilFinished /= 1000;

                final String s = getString(com.pulsapaket.v2.R.string.payment_confirm) + " (" + millisUntilFinished + ")";
                payButton.setText(s);
            }
        };

        countDownTimer.start();
    }

    /**
     * Opens the same testimonial form empty, wired by the same ReasonDialogShowListener as the
     * edit form.
     */
    private void showNewTestimonialDialog() {
        View v = View.inflate(context, com.pulsapaket.v2.R.layout.form_testimonial_dialog, null);

        final TextInputEditText message = v.findViewById(com.pulsapaket.v2.R.id.message);
        final MaterialButton closeBtn = v.findViewById(com.pulsapaket.v2.R.id.close);
        final MaterialButton sendBtn = v.findViewById(com.pulsapaket.v2.R.id.send);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new ReasonDialogShowListener(this, closeBtn, sendBtn, message));
        dialog.show();
    }

    /**
     * Moves the arrow by y pixels over 600 ms; the end listener then calls animateArrowDown, which
     * moves it back to 0 and calls this method again, so the two keep alternating. setListener
     * replaces the animator's previous listener, so one listener is active at a time.
     */
    private void animateArrowUp(final int y) {
        arrow.animate()
                .translationY(y)
                .alpha(1f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        animateArrowDown(y);
                    }
                });
    }

    /**
     * Returns the arrow to its resting position over 600 ms, then starts the other leg with the
     * same distance.
     */
    private void animateArrowDown(final int y) {
        arrow.animate()
                .translationY(0)
                .alpha(1f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        animateArrowUp(y);
                    }
                });
    }

    /**
     * Shows the delivery tracking page in a WebView inside a bottom sheet.
     * shouldOverrideUrlLoading returning true cancels every navigation started from the page, so
     * it stays on the tracking page.
     */
    private void showDeliveryStatus() {
        final View v = View.inflate(context, com.pulsapaket.v2.R.layout.delivery_status_dialog, null);
        WebView webView = v.findViewById(com.pulsapaket.v2.R.id.webView);

        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // The path joins the id and the AWB number, so id 7 with AWB "X1" loads
        // "status-pengiriman/trx/7/X1" under the web URL.
        webView.loadUrl(prefs.webUrl("status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getAwbNumber()));

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(v);
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.pulsapaket.v2.R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Peek height set to the content height so the sheet opens fully.
                    behavior.setPeekHeight(v.getHeight());
                }

                v.findViewById(com.pulsapaket.v2.R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheetDialog.dismiss();
                    }
                });
            }
        });

        sheetDialog.show();
    }

    /**
     * Inflates and appends the details layout for transactions without shipping: id, a combined
     * product name, price, optional customer id, either the serial number or the status note,
     * phone, payment, status and date.
     */
    private void addNoShippingDetails() {
        View details = View.inflate(context, com.pulsapaket.v2.R.layout.transaction_details_no_shipping, null);

        TextView transactionId = details.findViewById(com.pulsapaket.v2.R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        String voucherName = transaction.getVoucherName();

        // Both checks ignore case: voucher "10K" with provider "P" and product "Q" becomes "P 10K"
        // and then "Q P 10K", while a voucher name that already contains both is left unchanged.
        if (!voucherName.toLowerCase().contains(transaction.getProviderName().toLowerCase())) {
            voucherName = transaction.getProviderName() + " " + voucherName;
        }

        if (!voucherName.toLowerCase().contains(transaction.getProductName().toLowerCase())) {
            voucherName = transaction.getProductName() + " " + voucherName;
        }

        TextView productName = details.findViewById(com.pulsapaket.v2.R.id.product);
        productName.setText(voucherName);

        TextView price = details.findViewById(com.pulsapaket.v2.R.id.price);
        price.setText(transaction.getPriceStr());

        // The customer id row appears only with a non-empty id; its label comes from the catalogue
        // product.
        if (!transaction.getCustomerId().isEmpty()) {
            TextView customerIdLabel = details.findViewById(com.pulsapaket.v2.R.id.customerIdLabel);
            customerIdLabel.setText(product.getCustomerIdLabel());

            TextView customerId = details.findViewById(com.pulsapaket.v2.R.id.customerId);
            customerId.setText(transaction.getCustomerId());

            details.findViewById(com.pulsapaket.v2.R.id.customerIdLayout).setVisibility(View.VISIBLE);
            details.findViewById(com.pulsapaket.v2.R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }

        // A successful transaction with an sn shows the serial row; an unsuccessful one with
        // status info shows the note row; a successful one without an sn shows neither.
        if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
            TextView sn = details.findViewById(com.pulsapaket.v2.R.id.sn);
            sn.setText(transaction.getSn());

            details.findViewById(com.pulsapaket.v2.R.id.snLayout).setVisibility(View.VISIBLE);
            details.findViewById(com.pulsapaket.v2.R.id.snDivider).setVisibility(View.VISIBLE);
        } else if (!transaction.isSuccess() && transaction.getStatusInfo() != null && !transaction.getStatusInfo().isEmpty()) {
            TextView keterangan = details.findViewById(com.pulsapaket.v2.R.id.keterangan);
            keterangan.setText(transaction.getStatusInfo());

            details.findViewById(com.pulsapaket.v2.R.id.keteranganLayout).setVisibility(View.VISIBLE);
            details.findViewById(com.pulsapaket.v2.R.id.keteranganDivider).setVisibility(View.VISIBLE);
        }

        TextView phone = details.findViewById(com.pulsapaket.v2.R.id.phoneNumber);
        phone.setText(transaction.getPhone());

        TextView payment = details.findViewById(com.pulsapaket.v2.R.id.payment);
        payment.setText(transaction.getPaymentName());

        TextView status = details.findViewById(com.pulsapaket.v2.R.id.status);
        status.setText(transaction.getStatus());

        TextView date = details.findViewById(com.pulsapaket.v2.R.id.date);
        date.setText(transaction.getDate());

        detailsLayout.addView(details);
    }

    /**
     * Inflates and appends the details layout for shipped goods: item, weight, price, quantity,
     * total, payment, courier with cost and estimate, AWB number, delivery status with a link to
     * the tracking page, and the recipient.
     */
    private void addShippingDetails() {
        View details = View.inflate(context, com.pulsapaket.v2.R.layout.transaction_details_with_shipping, null);

        TextView transactionId = details.findViewById(com.pulsapaket.v2.R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        TextView product = details.findViewById(com.pulsapaket.v2.R.id.product);
        product.setText(transaction.getVoucherName());

        TextView weight = details.findViewById(com.pulsapaket.v2.R.id.weight);
        weight.setText(transaction.getWeight());

        TextView price = details.findViewById(com.pulsapaket.v2.R.id.price);
        price.setText(transaction.getOriginalAmount());

        TextView quantity = details.findViewById(com.pulsapaket.v2.R.id.quantity);
        quantity.setText(String.valueOf(transaction.getQuantity()));

        TextView amount = details.findViewById(com.pulsapaket.v2.R.id.amount);
        amount.setText(transaction.getPriceStr());

        TextView payment = details.findViewById(com.pulsapaket.v2.R.id.payment);
        payment.setText(transaction.getPaymentName());

        TextView date = details.findViewById(com.pulsapaket.v2.R.id.date);
        date.setText(transaction.getDate());

        TextView shippingFrom = details.findViewById(com.pulsapaket.v2.R.id.shippingFrom);
        shippingFrom.setText(transaction.getShippingFrom().getCity() + " - " + transaction.getShippingFrom().getProvince());

        TextView courierName = details.findViewById(com.pulsapaket.v2.R.id.courierName);
        courierName.setText(transaction.getCourier().getName());

        TextView shippingAmount = details.findViewById(com.pulsapaket.v2.R.id.shippingAmount);
        shippingAmount.setText(transaction.getCourier().getCost());

        TextView etd = details.findViewById(com.pulsapaket.v2.R.id.etd);
        // {EST} in the estimate text is replaced by the courier's estimate.
        etd.setText(getString(com.pulsapaket.v2.R.string.estimation_).replace("{EST}", transaction.getCourier().getEtd()));

        TextView awbNumber = details.findViewById(com.pulsapaket.v2.R.id.awbNumber);
        awbNumber.setText(transaction.getAwbNumber());

        TextView status = details.findViewById(com.pulsapaket.v2.R.id.status);
        // Underscores become spaces and the text is upper-cased, so "in_transit" is shown as "IN
        // TRANSIT".
        status.setText(transaction.getDeliveryStatus().replace("_", " ").toUpperCase());

        View viewStatus = details.findViewById(com.pulsapaket.v2.R.id.viewStatus);
        viewStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeliveryStatus();
            }
        });

        TextView shippingReceiver = details.findViewById(com.pulsapaket.v2.R.id.shippingReceiver);
        shippingReceiver.setText(transaction.getShippingTo().getName());

        TextView shippingPhone = details.findViewById(com.pulsapaket.v2.R.id.shippingPhone);
        shippingPhone.setText(transaction.getShippingTo().getPhone());

        TextView shippingAddress = details.findViewById(com.pulsapaket.v2.R.id.shippingAddress);
        // Joined as address, city, " - ", province and postal code, the same format as the locally
        // built receipt.
        shippingAddress.setText(transaction.getShippingTo().getAddress() + " " + transaction.getShippingTo().getCity() + " - " + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode());

        detailsLayout.addView(details);
    }

    /**
     * Renders the loaded transaction and its actions, and requires both transaction and menu to be
     * set. It picks the details layout, the footer, help or follow-up buttons, the menu items, the
     * transfer card and the confirm section from the transaction flags, then schedules polling for
     * pending transactions.
     */
    private void populateDetails() {
        // Payment codes for which an unpaid transaction is handled on this screen.
        final String[] redirectableChannels = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};

        // Unpaid transactions with any other payment channel are handed over to the web page.
        if (transaction.isWaitingPayment() && !Arrays.asList(redirectableChannels).contains(transaction.getPaymentCode())) {
            // For any other code the web page address is stored as the redirect URL and the
            // activity finishes; nothing is rendered and no poll is scheduled.
            prefs.setRedirectUrl(prefs.webUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();

            return;
        }

        findViewById(com.pulsapaket.v2.R.id.content).setVisibility(View.VISIBLE);
        // Tapping the product opens its details screen with the phone number, the customer id when
        // present, and the product id.
        findViewById(com.pulsapaket.v2.R.id.productLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToProduct = new Intent(context, ProductDetailsActivity.class);
                goToProduct.putExtra("phoneNumber", transaction.getPhone());

                if (!transaction.getCustomerId().isEmpty()) {
                    goToProduct.putExtra("customerId", transaction.getCustomerId());
                }

                goToProduct.putExtra("id", transaction.getProductId());

                startActivity(goToProduct);
            }
        });

        TextView voucher = findViewById(com.pulsapaket.v2.R.id.voucher);
        voucher.setText(transaction.getVoucherName());

        String s = transaction.getProductName() + " / " + transaction.getProviderName();
        TextView provider = findViewById(com.pulsapaket.v2.R.id.provider);
        provider.setText(s);

        if (transaction.getShippingFrom() != null) {
            addShippingDetails();
        } else {
            // For transactions without shipping, server-sent content rows take precedence: the
            // standard container is hidden and the rows are listed in the card two parents above
            // the RecyclerView.
            if (contentDetails != null && contentDetails.size() != 0) {
                findViewById(com.pulsapaket.v2.R.id.details).setVisibility(View.GONE);

                RecyclerView recyclerView = findViewById(com.pulsapaket.v2.R.id.recyclerView);
                MaterialCardView cardView = (MaterialCardView) recyclerView.getParent().getParent();
                cardView.setVisibility(View.VISIBLE);

                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(new DetailsAdapter(contentDetails));
            } else {
                addNoShippingDetails();
            }
        }

        final MaterialButton productChoicesBtn = findViewById(com.pulsapaket.v2.R.id.productChoicesBtn);

        // Successful transactions get the footer with help and testimonial entries and lose the
        // top help button; unsuccessful ones keep the top help button, which opens the same help
        // dialog.
        if (transaction.isSuccess()) {
            findViewById(com.pulsapaket.v2.R.id.footerContent).setVisibility(View.VISIBLE);
            findViewById(com.pulsapaket.v2.R.id.help).setVisibility(View.GONE);

            findViewById(com.pulsapaket.v2.R.id.help2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog();
                }
            });

            // The icon change marks that a testimonial already exists.
            if (testimonial != null) {
                ImageView testimonialImage = findViewById(com.pulsapaket.v2.R.id.testimonialIcon);
                testimonialImage.setImageDrawable(ContextCompat.getDrawable(context, com.pulsapaket.v2.R.drawable.ic_comment_black_24dp));
            }

            findViewById(com.pulsapaket.v2.R.id.testimonial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (testimonial != null) {
                        showTestimonialDialog();
                    } else {
                        showNewTestimonialDialog();
                    }
                }
            });

            // With a ppob product, a follow-up payment button labelled with its amount replaces
            // the help and footer, and performClick opens the PaymentDialog at once, prefilled
            // with this transaction's phone and customer id.
            if (ppobProduct != null) {
                productChoicesBtn.setText(getString(com.pulsapaket.v2.R.string.pay_amount_btn).replace("{AMOUNT}", ppobProduct.getPriceStr()));
                productChoicesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PaymentDialog paymentDialog = new PaymentDialog(TransactionDetailsActivity.this);
                        paymentDialog.setProduct(ppobProduct);
                        paymentDialog.setPhone(transaction.getPhone());
                        paymentDialog.setCustomerId(transaction.getCustomerId());
                        paymentDialog.setListener(new PaymentDialog.PaymentListener() {
                            @Override
                            public void fillPhone(TextInputEditText phoneNumber) {
                                phoneNumber.setText(transaction.getPhone());
                            }

                            @Override
                            public void fillCustomerId(TextInputEditText customerId) {
                                customerId.setText(transaction.getCustomerId());
                            }

                            @Override
                            public void showError(String message) {
                                AlertHelper.showAlert(context, message, false);
                            }

                            // After paying, a details screen for the new transaction id replaces
                            // this one.
                            @Override
                            public void onPaid(int transactionId) {
                                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                intent.putExtra("id", transactionId);

                                startActivity(intent);
                                TransactionDetailsActivity.this.finish();
                            }
                        });

                        paymentDialog.show();
                    }
                });

                findViewById(com.pulsapaket.v2.R.id.help).setVisibility(View.GONE);
                findViewById(com.pulsapaket.v2.R.id.footerContent).setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
                productChoicesBtn.performClick();
            }
        } else {
            findViewById(com.pulsapaket.v2.R.id.help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog();
                }
            });
        }

        if (transaction.isWaitingPayment()) {
            // menu is the one stored by onCreateOptionsMenu. Silent refreshes never reach
            // populateDetails, so these items are added at most once per activity.
            MenuItem cancelBtn = menu.add(getString(com.pulsapaket.v2.R.string.cancel_transaction));
            cancelBtn.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            cancelBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmCancelTransaction();

                    return true;
                }
            });

            // The transfer card shows the payment name or logo, the account number and holder, the
            // amount and the deadline; tapping the number or the amount copies it.
            if (bankAccount != null) {
                final TextView paymentName = findViewById(com.pulsapaket.v2.R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());

                if (!transaction.getPaymentLogo().isEmpty()) {
                    final ImageView paymentLogo = findViewById(com.pulsapaket.v2.R.id.paymentLogo);

                    // The logo replaces the payment name only after it loads; on error the name
                    // stays visible.
                    Picasso.get().load(transaction.getPaymentLogo()).into(paymentLogo, new Callback() {
                        @Override
                        public void onError(Exception e) {

                        }

                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }
                    });
                }

                TextView account = findViewById(com.pulsapaket.v2.R.id.account);
                account.setText(bankAccount.get("account"));
                account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // getSystemService may return null, so the copy and its confirmation
                        // happen only with a clipboard.
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getString(com.pulsapaket.v2.R.string.account_number), bankAccount.get("account"));
                            clipboard.setPrimaryClip(clip);

                            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.account_number_copied), Toast.LENGTH_SHORT, MessageHelper.SUCCESS).show();
                        }
                    }
                });

                TextView accountName = findViewById(com.pulsapaket.v2.R.id.accountName);
                accountName.setText(bankAccount.get("name"));

                TextView paymentAmount = findViewById(com.pulsapaket.v2.R.id.paymentAmount);
                paymentAmount.setText(transaction.getPriceStr());
                paymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getString(com.pulsapaket.v2.R.string.transfer_amount), transaction.getPriceStr());
                            clipboard.setPrimaryClip(clip);

                            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.transfer_amount_copied), Toast.LENGTH_SHORT, MessageHelper.SUCCESS).show();
                        }
                    }
                });

                TextView transferHelp = findViewById(com.pulsapaket.v2.R.id.transfer_help);
                // {DATE} in the help text is replaced by the expiry time.
                transferHelp.setText(getResources().getString(com.pulsapaket.v2.R.string.transfer_help).replace("{DATE}", transaction.getExpiredTime()));

                findViewById(com.pulsapaket.v2.R.id.bankAccount).setVisibility(View.VISIBLE);
            }

            // The confirm section appears only when the payment code matches an enabled stored
            // channel.
            if (hasPaymentChannel(transaction.getPaymentCode())) {
                arrow = findViewById(com.pulsapaket.v2.R.id.arrow);
                arrow.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the arrow has been measured; it moves by its own height.
                        animateArrowUp(arrow.getHeight());
                    }
                });

                payButton = findViewById(com.pulsapaket.v2.R.id.confirm_button);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listed codes confirm directly without a captcha; any other enabled
                        // code goes through requestPaymentCaptcha first.
                        switch (transaction.getPaymentCode()) {
                            case "bank_bca":
                            case "bank_bri":
                            case "bank_bni":
                            case "bank_mandiri":
                            case "bank_muamalat":
                            case "bank_danamon":
                            case "bank_jatim":
                                submitPayment(null, null, null);
                                break;
                            default:
                                requestPaymentCaptcha();
                        }
                    }
                });

                // Confirmation is locked for 30 seconds after the last attempt.
                long timeStamp = (System.currentTimeMillis() / 1000) - 30;

                // If the last attempt was 12 seconds ago, the stored time exceeds the current time
                // minus 30 by 18, so the button stays locked for 18 more seconds.
                if (prefs.lastPaymentTime() > timeStamp) {
                    startConfirmCountdown((int) (prefs.lastPaymentTime() - timeStamp));
                }

                findViewById(com.pulsapaket.v2.R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        } else {
            // Share and print are offered only for a successful transaction without a ppob product
            // whose voucher name does not start with "cek", ignoring case.
            if (transaction.isSuccess() && ppobProduct == null && !transaction.getVoucherName().toLowerCase().startsWith("cek")) {
                MenuItem shareBtn = menu.add(getString(com.pulsapaket.v2.R.string.share));
                shareBtn.setIcon(com.pulsapaket.v2.R.drawable.ic_share_white_24dp);
                shareBtn.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        shareReceipt();

                        return true;
                    }
                });

                MenuItem printBtn = menu.add(getString(com.pulsapaket.v2.R.string.print));
                printBtn.setIcon(com.pulsapaket.v2.R.drawable.ic_print_white_24dp);
                printBtn.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                printBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        connectPrinter();

                        return true;
                    }
                });
            }
        }

        // Product choices for a successful transaction without a ppob product: the button takes
        // its label from the choices, performClick submits them at once, and the help and footer
        // are hidden.
        if (productChoices != null && transaction.isSuccess() && ppobProduct == null) {
            productChoicesBtn.setText(productChoices.getButtonText());
            productChoicesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        productChoices.submit();
                    } catch (JSONException e) {
                        // JSON errors from submit are only logged.
                        e.printStackTrace();
                    }
                }
            });

            productChoicesBtn.performClick();
            findViewById(com.pulsapaket.v2.R.id.help).setVisibility(View.GONE);
            findViewById(com.pulsapaket.v2.R.id.footerContent).setVisibility(View.GONE);
            productChoicesBtn.setVisibility(View.VISIBLE);
        }

        // Pending transactions start the poll loop; each silent load that still finds them pending
        // schedules the next one.
        if (transaction.isInProcess() || transaction.isWaitingPayment()) {
            schedulePolling();
        }
    }

    /**
     * Asks for confirmation and then requests cancellation of this transaction. On success the
     * transactions list opens and this screen finishes; on failure an alert is shown and the
     * screen stays.
     */
    private void confirmCancelTransaction() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(getString(com.pulsapaket.v2.R.string.cancel_transaction))
                .setMessage(getString(com.pulsapaket.v2.R.string.cancel_transaction_message))
                .setPositiveButton(com.pulsapaket.v2.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LoaderDialog.Builder loaderBuilder = new LoaderDialog.Builder(context);
                        loaderBuilder.setTitle(getString(com.pulsapaket.v2.R.string.processing));
                        loaderBuilder.setCancelable(false);

                        final LoaderDialog loader = loaderBuilder.build();
                        loader.show();

                        Map<String, String> params = prefs.baseParams();
                        params.put("id", String.valueOf(transaction.getId()));

                        api.post(prefs.apiUrl("cancel_transaction"), params, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String message) {
                                loader.dismiss();

                                AlertHelper.showAlert(context, message, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loader.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    if (jsonObject.getBoolean("success")) {
                                        MessageHelper.makeMessage(context, jsonObject.getString("message"), Toast.LENGTH_LONG, MessageHelper.SUCCESS).show();
                                        startActivity(new Intent(context, TransactionsActivity.class));
                                        finish();
                                    } else {
                                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    AlertHelper.showAlert(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(com.pulsapaket.v2.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     * Posts a payment confirmation to the web payment endpoint, adding the captcha code and the
     * extra field only when given. Success restarts the screen to show the new state; a request
     * error, a reply reporting failure or an unparsable reply each record the attempt time, lock
     * the button for 30 seconds and show a warning.
     */
    private void submitPayment(String code, String name, String value) {
        LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
        builder.setTitle(getString(com.pulsapaket.v2.R.string.please_wait_));
        builder.setCancelable(false);

        final LoaderDialog loader = builder.build();
        loader.show();

        Map<String, String> params = prefs.baseParams();

        if (code != null) {
            params.put("captcha", code);
        }

        // The extra field is added only when both name and value are present; the direct-confirm
        // channels pass neither.
        if (name != null && value != null) {
            params.put(name, value);
        }

        // Payment code "x" and id 7 give "/payment/x/trx/7?format=json" under the web URL.
        api.post(prefs.webUrl("/payment/" + transaction.getPaymentCode() + "/trx/" + transaction.getId() + "?format=json"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loader.dismiss();

                // A failed request records the attempt time and locks the button for 30 seconds.
                // After a restart, populateDetails reads the same stored time to resume the lock.
                prefs.setLastPaymentTime(System.currentTimeMillis() / 1000);

                startConfirmCountdown(30);

                MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.confirm_payment_result), Toast.LENGTH_LONG, MessageHelper.WARNING).show();
            }

            @Override
            public void onSuccess(String response) {
                loader.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Restarting with the same intent reloads the screen with a visible load.
                    if (jsonObject.getBoolean("success")) {
                        startActivity(getIntent());
                        finish();

                        return;
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed falls through to the same lockout as one
                    // reporting failure.
                    e.printStackTrace();
                }

                prefs.setLastPaymentTime(System.currentTimeMillis() / 1000);

                startConfirmCountdown(30);

                MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.confirm_payment_result), Toast.LENGTH_LONG, MessageHelper.WARNING).show();
            }
        });
    }

    /**
     * Gets a reCAPTCHA token for captchaKey through SafetyNet and hands it to
     * verifyCaptchaPayment; without a key the empty token goes straight there.
     */
    private void requestPaymentCaptcha() {
        if (captchaKey == null || captchaKey.isEmpty()) {
            verifyCaptchaPayment("");

            return;
        }

        SafetyNet.getClient(context)
                .verifyWithRecaptcha(captchaKey)
                .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                        // An empty token is treated as a failed check and only an alert is shown.
                        if (!response.getTokenResult().isEmpty()) {
                            verifyCaptchaPayment(response.getTokenResult());
                        } else {
                            AlertHelper.showAlert(context, getString(com.pulsapaket.v2.R.string.cannot_verify_request), false);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        String message;
                        // Errors from the Play services API show a generic message; other
                        // exceptions show their own message.
                        if (e instanceof ApiException) {
                            message = getString(com.pulsapaket.v2.R.string.cannot_verify_request);
                        } else {
                            message = e.getMessage();
                        }

                        AlertHelper.showAlert(context, message, false);
                    }
                });
    }

    // Writes the receipt with the printer's control commands.
    final void writeReceiptToStream(OutputStream outputStream, String printHeader) throws IOException {
        // Writes the header, title, subtitle, date, body rows, serial block and footer. receipt
        // must be set, and so must price, because String.replace throws on a null replacement;
        // showPrinterDialog sets it. Package-visible, so other classes in the package can call it.
        outputStream.write(BluetoothPrinter.PrinterCommands.INIT);
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);

        // An empty header falls back to the upper-cased account name, as in openShareScreen.
        if (printHeader.isEmpty()) {
            outputStream.write(account.getName().toUpperCase().getBytes());
        } else {
            outputStream.write(printHeader.getBytes());
        }

        outputStream.write("\n".getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.DOUBLE_SIZE_ON);
        outputStream.write(receipt.getTitle().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.DIVIDER);
        outputStream.write("\n\n".getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_LEFT);
        outputStream.write(BluetoothPrinter.PrinterCommands.BOLD_ON);
        outputStream.write(receipt.getSubtitle().getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.DIVIDER);
        // The date line is written only when the receipt has a date.
        if (!receipt.getDate().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(receipt.getDate().getBytes());
        }
        outputStream.write("\n\n".getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.INIT);

        for (int i = 0; i < receipt.getBody().size(); i++) {
            // Each label is padded to 12 characters and followed by " : ", so values start at
            // column 15.
            outputStream.write(padLabel(receipt.getBody().get(i)[0]).getBytes());
            outputStream.write(" : ".getBytes());

            // The {HARGA} placeholder in a value is replaced by the current price text before
            // wrapping.
            String value = wrapLine(receipt.getBody().get(i)[1].replace("{HARGA}", price));

            if (value.contains("\n")) {
                String[] values = value.split("\n");

                for (String v : values) {
                    outputStream.write(v.getBytes());
                }
            } else {
                outputStream.write(value.getBytes());
            }

            outputStream.write("\n".getBytes());
        }

        // The serial block is written only with a non-empty value; locally built shipping receipts
        // skip it.
        if (!receipt.getSnValue().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_LEFT);
            outputStream.write(receipt.getSnLabel().getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_RIGHT);
            outputStream.write(receipt.getSnValue().getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.BOLD_OFF);
            outputStream.write("\n".getBytes());
        }

        outputStream.write("\n\n".getBytes());
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_LEFT);
        outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);
        outputStream.write(receipt.getFooter().getBytes());
    }

    /**
     * On Android M and above, storage permission is asked for under request 1 when not yet
     * granted, and onRequestPermissionsResult opens the share dialog once it is; with the
     * permission held, or on older versions, the dialog opens at once.
     */
    public void shareReceipt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                showShareDialog();
            }
        } else {
            showShareDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 comes from the printer listener's Bluetooth prompt; agreeing calls start
        // again, which leads back to the printer dialog.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                printer.start();
            } else {
                MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.bluetooth_disabled), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
            }
        } else if (requestCode == 543) {
            // Request 543 comes from ShareActivity; a cancelled result or a missing image_uri is
            // ignored.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("image_uri") != null) {
                shareImage(Uri.parse(data.getStringExtra("image_uri")));
            }
        }
    }

    /**
     * The superclass call is wrapped so an exception there does not stop the cleanup. Afterwards
     * transaction is cleared, which keeps onResume from polling, and the printer is disconnected
     * and released. Load errors also leave the screen through this method.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        transaction = null;

        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // A missing id defaults to 0, and the screen leaves before any layout is set.
        if (getIntent().getIntExtra("id", 0) == 0) {
            MessageHelper.makeMessage(context, getString(com.pulsapaket.v2.R.string.transaction_not_found), Toast.LENGTH_LONG, MessageHelper.ERROR).show();
            onBackPressed();

            return;
        }

        setContentView(com.pulsapaket.v2.R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(com.pulsapaket.v2.R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        api = new ApiClient(this);
        swipeRefresh = findViewById(com.pulsapaket.v2.R.id.swipeRefreshLayout);
        // Pull-to-refresh restarts the activity with the same intent instead of reloading in
        // place.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        detailsLayout = findViewById(com.pulsapaket.v2.R.id.details);

        loadTransactionDetails(this.getIntent().getIntExtra("id", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored empty. populateDetails adds items once the details arrive, or here
        // when they arrived first.
        boolean detailsWaiting = this.menu == null && transaction != null;
        // detailsWaiting can be true only on the first call, and only when the transaction has
        // already loaded; later calls just replace the stored menu.
        this.menu = menu;

        if (detailsWaiting) {
            populateDetails();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the printer the same way as onBackPressed.
        super.onDestroy();

        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending product choices are stopped and the scheduled poll removed while the screen is
        // not in front; onResume schedules polling again for a pending transaction.
        if (productChoices != null && productChoices.isPending()) {
            productChoices.stop();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showShareDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes polling for a transaction that is still in process or waiting for payment; after
        // onBackPressed transaction is null and nothing is scheduled.
        if (transaction != null && (transaction.isInProcess() || transaction.isWaitingPayment())) {
            schedulePolling();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Repeats the cleanup from onPause; both checks tolerate state that onPause has already
        // cleared.
        if (productChoices != null && productChoices.isPending()) {
            productChoices.stop();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
