/*
 * Fills three text views from launch-intent extras through format strings; extra turns a missing
 * bundle or key into an empty string and any other value into its String.valueOf text.
 */
package chat.ccsdk.com.chat.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;

/**
 * Shows the payment big card asked for from a card row: its merchant, type and template ids.
 */
public class BigCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_card);
        ((TextView) findViewById(R.id.tv_merchant_id)).setText(getString(R.string.big_card_merchant, extra("payment_merchant_id")));
        ((TextView) findViewById(R.id.tv_type_id)).setText(getString(R.string.big_card_type, extra("payment_type_id")));
        ((TextView) findViewById(R.id.tv_template_id)).setText(getString(R.string.big_card_template, extra("payment_template_id")));
    }

    /**
     * Reads the value untyped, so an int or long extra is shown as well as a String; e.g. a type
     * id put as the int 3 shows as "3".
     */
    private String extra(String key) {
        Object value = getIntent().getExtras() == null ? null : getIntent().getExtras().get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
