package de.syvorix.radio.gui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.syvorix.R;
import de.syvorix.radio.api.NewSyvorixInterface;
import de.syvorix.radio.api.RetrofitInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Form to report a speed camera. Message and place (street or city) are required; the report is
 * posted with getDispatch, and the screen closes once it was received.
 */
public class ActBlitzerMelden extends AppCompatActivity {

    private static final String TYPE_BLITZER = "blitzer";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private EditText etMessage, etName, etPhone, etMail, etStreet, etCity, etZip;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_blitzer_melden);
        setTitle(R.string.blitzer_melden_title);

        etMessage = findViewById(R.id.melden_et_message);
        etName = findViewById(R.id.melden_et_name);
        etPhone = findViewById(R.id.melden_et_phone);
        etMail = findViewById(R.id.melden_et_mail);
        etStreet = findViewById(R.id.melden_et_street);
        etCity = findViewById(R.id.melden_et_city);
        etZip = findViewById(R.id.melden_et_zip);

        btnSend = findViewById(R.id.melden_btn_send);
        btnSend.setOnClickListener(v -> send());
    }

    private void send() {
        final String message = text(etMessage);
        final String name = text(etName);
        final String phone = text(etPhone);
        final String mail = text(etMail);
        final String street = text(etStreet);
        final String city = text(etCity);
        final String zip = text(etZip);

        // Without a message or a place (street or city) nothing is sent.
        if (message.isEmpty() || (street.isEmpty() && city.isEmpty())) {
            Toast.makeText(this, R.string.blitzer_melden_error, Toast.LENGTH_LONG).show();
            return;
        }

        btnSend.setEnabled(false);
        final String apiKey = getString(R.string.x_api_key);
        final NewSyvorixInterface api = RetrofitInstance.getRetrofitInstance().create(NewSyvorixInterface.class);

        // execute() blocks, so the request runs on a background thread and the outcome is shown
        // on the UI thread. No coordinates are known, so they are sent empty.
        new Thread(() -> {
            boolean success = false;
            try {
                Response<ResponseBody> response = api.getDispatch(TYPE_BLITZER, encode(message),
                        encode(name), encode(phone), encode(mail), encode(street), encode(city),
                        encode(zip), "", "", CONTENT_TYPE_FORM, apiKey).execute();
                success = response.isSuccessful();
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            final boolean sent = success;
            runOnUiThread(() -> {
                Toast.makeText(this, sent ? R.string.blitzer_melden_success : R.string.blitzer_melden_fail, Toast.LENGTH_LONG).show();
                if (sent) {
                    finish();
                } else {
                    btnSend.setEnabled(true);
                }
            });
        }).start();
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The fields marked encoded = true in getDispatch go into the URL as given, so they are
     * percent-encoded here.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
