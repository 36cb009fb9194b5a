/*
 * A receiver registered in onCreate and unregistered in onDestroy follows connectivity broadcasts
 * for the screen's whole life. netLost remembers a reported loss, so further offline broadcasts do
 * not call onNetError again, and the first broadcast with the network back calls
 * ChatkitCore.appNetworkChanged once. Subclasses that override onNetError must call super, or
 * netLost stays false. Permission answers are passed on to PermissionHelper, and
 * onPermissionRefused offers the app's settings page.
 */
package chat.ccsdk.com.chat.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.valririx.chatshell.core.ChatkitCore;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.SupportActivity;
import chat.ccsdk.com.chat.utils.permission.PermissionHelper;
import chat.ccsdk.com.chat.view.dialog.ConfirmDialog;

/**
 * A screen that follows the network: its loss calls onNetError, its return tells the chat core.
 */
public class NetActivity extends SupportActivity {

    protected boolean finishWithAnimation;

    private boolean netLost;

    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (!netLost) {
                    onNetError();
                }
            } else if (netLost) {
                netLost = false;
                // The null check covers a core that has not been created yet, when there is
                // nothing to tell.
                if (ChatkitCore.getInstance() != null) {
                    ChatkitCore.getInstance().appNetworkChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate; a receiver left registered would keep the finished
        // activity reachable.
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so a PermissionHelper request made from this screen gets its answer;
        // subclasses overriding this must call super.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void onNetError() {
        netLost = true;
    }

    public void onExit() {
        exitPage();
    }

    public void exitPage() {
        finish();
    }

    /** A permission refused for good: only the app's settings can grant it now. */
    public void onPermissionRefused() {
        ConfirmDialog dialog = new ConfirmDialog.Builder(this).setMessage(getString(R.string.permission_refused)).build();
        dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Opens this app's details page in system settings, addressed by a package URI,
                // where the permission can be granted by hand.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
            }
        });
        dialog.show();
    }
}
