package chat.ccsdk.com.chat.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the SDK's screens (ChatUtils reads their launch intent).
 */
public class SupportActivity extends AppCompatActivity {
}
