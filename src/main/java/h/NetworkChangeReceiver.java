/*
 * Broadcast receiver that, on each delivery, tells its one listener the active network's type name
 * when connected, or a fixed no-connection text otherwise. With no listener set it does nothing.
 */
package h;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态变化监听
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface StateListener {
        void callBack(String state);
    }

    private StateListener listener;

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but not connected is reported the same way as no network.
        listener.callBack(info != null && info.isConnected() ? info.getTypeName() : "当前无网络连接");
    }
}
