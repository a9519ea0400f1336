package jp.co.selletor.android.FlashAir.utility;

/**
 * Type of info class(FA or Device)
 */
public enum FSItemType {
	/**
	 * FLASHAIR keys come from card file lists, and DEVICE keys come from local File objects.
	 */
	FLASHAIR,
	DEVICE,
}
