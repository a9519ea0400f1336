/*
 * Callbacks that report a changed connection state and new host name, bssid, cid or version
 * values.
 */
package jp.co.selletor.android.FlashAir.framework;

import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;

public interface FSFwNetworkStatusListener {
	
	public void onChangedStatus(FSFlashAirConnectionState state);
	
	public void onChangedHostName(String hostName);

	public void onChangedBssid(String bssid);
	
	public void onChangedCid(String cid);
	
	public void onChangedVersion(int version);
	
}
