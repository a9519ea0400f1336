/*
 * Describes one file operation: its request and command types, priority, target and base item
 * keys, parameters, output path and EXIF values. Each instance takes a receipt number from a
 * shared static counter when it is built. compareTo orders requests by priority and then by that
 * number. equals and hashCode match requests by request type and item key.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

public class FSRequestData implements Comparable<FSRequestData> {

	public interface Listener
	{
	}

	/**
	 * Shared counter behind receiptNo; each constructor call takes the current value and
	 * increments it, so later requests get larger numbers.
	 */
	protected static long count = 0;
	protected static boolean openIn = false;
	
	//	request unique information
	public FSRequestType reqType = null;
	public FSFlashAirCommandType cmdType = null;
	public int priority = 0;
	public FSItemKey baseItemKey = null;
	public FSItemKey itemKey = null;
	public String params[] = null;
	public String outputPath = "";
	public String exifInfo[] = null;
	public WeakReference<Object> ownerRef;
	//	callback
	public Listener callback;
	//	internal ID
	protected long receiptNo = 0;
	
	public FSRequestData() {
		synchronized(this) {
			receiptNo = count++;
		}
	}


	/**
	 * Lower priority values sort first, and equal priorities fall back to receipt order: priority
	 * 2 against 5 gives -1, and equal priorities with receipts 7 against 3 give 1.
	 */
	@Override
	public int compareTo(FSRequestData arg0) {
		
		int rc = -1;
		
		FSRequestData item = arg0;
		
		if(priority == item.priority) {
			
			if(receiptNo == item.receiptNo)
				rc = 0;
			else if(receiptNo >= item.receiptNo)
				rc = 1;

		}
		else if(priority >= item.priority) {
			rc = 1;
		}
		
		return rc;
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("|");
		sb.append(reqType);
		sb.append("|");
		sb.append(cmdType);
		sb.append("|");
		sb.append(priority);
		sb.append("|");
		sb.append(baseItemKey);
		sb.append("|");
		sb.append(itemKey);
		sb.append("|");
		sb.append(Arrays.toString(params));
		sb.append("|");
		sb.append(outputPath);
		sb.append("|");
		sb.append(Arrays.toString(exifInfo));
		sb.append("|");
		sb.append(receiptNo);
		sb.append("|");
		
		return sb.toString();
	}
	
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return reqType.hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			
			// Two requests are equal when they share reqType and have equal, non-null item keys; a
			// null itemKey matches only the same object.
			boolean ret = false;
			
			if (this == o) {
				ret = true;
			}
			else {
				if (reqType != ((FSRequestData)o).reqType) {
					ret = false;
				}
				else {
					if (itemKey != null && itemKey.equals(((FSRequestData)o).itemKey)) {
						ret = true;
					}
				}
			}

			return ret;
		}
}
