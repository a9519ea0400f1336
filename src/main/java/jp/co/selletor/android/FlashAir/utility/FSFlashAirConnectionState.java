/*
 * Names the states a connection can be reported in, one deprecated.
 */
package jp.co.selletor.android.FlashAir.utility;

public enum FSFlashAirConnectionState {
	CONNECTED ,          // 接続済
	TEMP_CONNECTED ,     // 一時的に接続済
	@Deprecated
	TEMP_DISCONNECTED ,  // 一時的に切断
	DISCONNECTED ,         // 切断
};
