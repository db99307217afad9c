package com.w38s.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.contactpicker.loader.LoaderDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;
import com.w38s.TransactionDetailsActivity;
import com.w38s.helpers.ApiClient;
import com.w38s.models.PaymentChannel;
import com.w38s.models.PpobProduct;
import com.w38s.models.Prefs;
import com.w38s.models.Product;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys one product: a dialog with the product and its price, the phone number, the customer id
 * where the product's catalog entry names one, and the enabled payment channels. Pay posts the
 * order; the new transaction's id, or the error, goes to the PaymentListener.
 */
public class PaymentDialog {
    private final Activity activity;
    private final Prefs prefs;
    private PpobProduct product;
    private String phone = "";
    private String customerId = "";
    private PaymentListener listener;
    private DialogInterface.OnShowListener captchaListener;
    private DialogInterface.OnDismissListener dismissListener;
    private PaymentChannel channel;

    public PaymentDialog(Activity activity) {
        this.activity = activity;
        this.prefs = Prefs.getInstance(activity);
    }

    public void setProduct(PpobProduct product) {
        this.product = product;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the dialog shows, for a caller that prepares a captcha then; null for none.
     */
    public void setCaptchaListener(DialogInterface.OnShowListener listener) {
        captchaListener = listener;
    }

    /**
     * Called when the dialog closes; null for none.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.payment_dialog, null);
        ((TextView) view.findViewById(R.id.productName)).setText(product.getName());
        ((TextView) view.findViewById(R.id.productPrice)).setText(product.getPriceStr());

        final TextInputLayout phoneLayout = view.findViewById(R.id.phoneLayout);
        final TextInputEditText phoneInput = view.findViewById(R.id.phoneNumber);
        phoneInput.setText(phone);
        phoneLayout.setEndIconOnClickListener(v -> listener.fillPhone(phoneInput));

        Product catalogEntry = prefs.findProduct(product.getProductId());
        final String customerIdLabel = catalogEntry == null ? null : catalogEntry.getCustomerIdLabel();
        final TextInputEditText customerIdInput = view.findViewById(R.id.customerId);
        if (customerIdLabel != null) {
            TextInputLayout customerIdLayout = view.findViewById(R.id.customerIdLayout);
            customerIdLayout.setVisibility(View.VISIBLE);
            customerIdLayout.setHint(customerIdLabel);
            customerIdInput.setText(customerId);
            customerIdLayout.setEndIconOnClickListener(v -> listener.fillCustomerId(customerIdInput));
        }

        // The first enabled channel is chosen until another one is picked.
        final ArrayList<PaymentChannel> channels = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (PaymentChannel item : prefs.paymentChannels()) {
            if (item.isEnabled()) {
                channels.add(item);
                names.add(item.getName());
            }
        }
        AutoCompleteTextView paymentInput = view.findViewById(R.id.payment);
        paymentInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        if (!channels.isEmpty()) {
            channel = channels.get(0);
            paymentInput.setText(channel.getName(), false);
        }
        paymentInput.setOnItemClickListener((parent, v, position, id) -> channel = channels.get(position));

        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setView(view).create();
        if (captchaListener != null) dialog.setOnShowListener(captchaListener);
        if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
        view.findViewById(R.id.pay).setOnClickListener(v -> {
            Map<String, String> params = prefs.baseParams();
            params.put("voucher_id", String.valueOf(product.getId()));
            params.put("phone", phoneInput.getText().toString().trim());
            if (customerIdLabel != null) params.put("customer_id", customerIdInput.getText().toString().trim());
            params.put("payment", channel == null ? "" : channel.getCode());
            order(dialog, params);
        });
        dialog.show();
    }

    /**
     * Posts the order. The dialog closes only when the order is made, so a failed one can be
     * corrected and sent again.
     */
    private void order(final AlertDialog dialog, Map<String, String> params) {
        final LoaderDialog loader = new LoaderDialog.Builder(activity)
                .setTitle(activity.getString(R.string.order_processing))
                .setCancelable(false)
                .build();
        loader.show();
        new ApiClient(activity).post(prefs.apiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loader.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        dialog.dismiss();
                        listener.onPaid(json.getJSONObject("results").getInt("id"));
                    } else {
                        listener.showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    listener.showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loader.dismiss();
                listener.showError(message);
            }
        });
    }

    public interface PaymentListener {
        void fillPhone(TextInputEditText phoneNumber);

        void fillCustomerId(TextInputEditText customerId);

        void showError(String message);

        void onPaid(int transactionId);
    }

    /**
     * The products a transaction offers in its place: submit() lists them, and the chosen one is
     * bought with a PaymentDialog for the transaction's phone and customer id. The choices do not
     * hold those two, so they are read from the transaction's details when a choice is made.
     */
    public static class ProductChoices {
        private final Activity activity;
        private final int transactionId;
        private final String title;
        private final String buttonText;
        private final JSONArray items;
        private AlertDialog dialog;

        public ProductChoices(Activity activity, int transactionId, JSONObject json) throws JSONException {
            this.activity = activity;
            this.transactionId = transactionId;
            title = json.getString("title");
            buttonText = json.getString("button");
            items = json.getJSONArray("items");
        }

        public String getButtonText() {
            return buttonText;
        }

        public void submit() throws JSONException {
            final ArrayList<PpobProduct> products = new ArrayList<>();
            String[] labels = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                PpobProduct product = toProduct(items.getJSONObject(i));
                products.add(product);
                labels[i] = product.getName() + "\n" + product.getPriceStr();
            }
            dialog = new MaterialAlertDialogBuilder(activity)
                    .setTitle(title)
                    .setItems(labels, (d, which) -> choose(products.get(which)))
                    .show();
        }

        public boolean isPending() {
            return dialog != null && dialog.isShowing();
        }

        public void stop() {
            if (dialog != null) dialog.dismiss();
        }

        private void choose(final PpobProduct product) {
            final LoaderDialog loader = new LoaderDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.order_loading))
                    .setCancelable(false)
                    .build();
            loader.show();
            Prefs prefs = Prefs.getInstance(activity);
            Map<String, String> params = prefs.baseParams();
            params.put("requests[transaction_details][id]", String.valueOf(transactionId));
            new ApiClient(activity).post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String body) {
                    loader.dismiss();
                    try {
                        JSONObject json = new JSONObject(body);
                        if (!json.getBoolean("success")) {
                            AlertHelper.showAlert(activity, json.getString("message"), false);
                            return;
                        }
                        JSONObject details = json.getJSONObject("transaction_details");
                        if (!details.getBoolean("success")) {
                            AlertHelper.showAlert(activity, details.getString("message"), false);
                            return;
                        }
                        JSONObject results = details.getJSONObject("results");
                        pay(product, results.getString("phone"), results.getString("customer_id"));
                    } catch (JSONException e) {
                        AlertHelper.showAlert(activity, e.getMessage(), false);
                    }
                }

                @Override
                public void onError(String message) {
                    loader.dismiss();
                    AlertHelper.showAlert(activity, message, false);
                }
            });
        }

        private void pay(PpobProduct product, final String phone, final String customerId) {
            PaymentDialog paymentDialog = new PaymentDialog(activity);
            paymentDialog.setProduct(product);
            paymentDialog.setPhone(phone);
            paymentDialog.setCustomerId(customerId);
            paymentDialog.setListener(new PaymentListener() {
                @Override
                public void fillPhone(TextInputEditText phoneNumber) {
                    phoneNumber.setText(phone);
                }

                @Override
                public void fillCustomerId(TextInputEditText customerIdInput) {
                    customerIdInput.setText(customerId);
                }

                @Override
                public void showError(String message) {
                    AlertHelper.showAlert(activity, message, false);
                }

                @Override
                public void onPaid(int transactionId) {
                    // The new transaction opens in place of this one.
                    Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                    intent.putExtra("id", transactionId);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
            paymentDialog.show();
        }

        private static PpobProduct toProduct(JSONObject item) throws JSONException {
            PpobProduct product = new PpobProduct();
            product.setId(item.getInt("id"));
            product.setCode(item.getString("code"));
            product.setName(item.getString("name"));
            product.setImageThumbnail(item.getString("image_thumbnail"));
            product.setPrice(item.getInt("price"));
            product.setPriceStr(item.getString("price_str"));
            product.setShipping(item.getInt("shipping"));
            product.setWeight(item.getInt("weight"));
            product.setMinQty(item.getInt("min_qty"));
            product.setMaxQty(item.getInt("max_qty"));
            product.setProductId(item.getString("product_id"));
            product.setProviderId(item.getJSONObject("provider").getInt("id"));
            product.setProviderName(item.getJSONObject("provider").getString("name"));
            return product;
        }
    }
}
