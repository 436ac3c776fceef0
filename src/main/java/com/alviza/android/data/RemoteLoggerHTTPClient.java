/*
 * Decides when stored logs may be uploaded and does the upload. Uploads need Wi-Fi and an
 * acceptable battery, and each upload checks the remote logging flag again first.
 */
package com.alviza.android.data;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alviza.android.utils.BatteryUtils;
import com.alviza.android.utils.LogUtils;

import java.util.Collection;

public class RemoteLoggerHTTPClient implements RemoteLogger.IRemoteLoggerClient {
	private Context context;
	private WifiManager wifiManager;

	public RemoteLoggerHTTPClient(Context context) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean isUploadAllowed() {
		return isWifiConnected() && BatteryUtils.isBatteryOk(context);
	}

	private boolean isWifiConnected() {
		// getNetworkId returns -1 when Wi-Fi is on but not joined to a network.
		return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
	}

	@Override
	public boolean upload(Collection items) {
		// Returning true while logging is off makes LogSendService delete the batch, so stored
		// logs are thrown away, not kept.
		if(!DataLogger.checkLoggingStatus()) {
			LogUtils.verbose("Logging status is false, discarding of logs and not sending them");
			return true;
		}
		String res = RemoteClient.postLogs(items);
		// only an empty response counts as a successful upload
		return res != null && "".equals(res);
	}

}
