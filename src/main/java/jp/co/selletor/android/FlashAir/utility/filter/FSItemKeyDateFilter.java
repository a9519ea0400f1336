/*
 * Matches item keys whose packed date falls on the same calendar day as a given Date, read in the
 * default time zone.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import java.util.Date;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * 日付フィルタ
 */
public class FSItemKeyDateFilter implements FSItemKeyFilter {

	private long mYear;
	private long mMonth;
	private long mDate;
	
	public FSItemKeyDateFilter(Date date) {
		// Date gives the year as an offset from 1900 and a zero-based month, so both are shifted
		// to match the decoded values.
		this.mYear = date.getYear() + 1900;
		this.mMonth = date.getMonth() + 1;
		this.mDate = date.getDate();
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		int fatdate = key.getDate();
		// The packed date holds years since 1980 in bits 9 to 15, the month in bits 5 to 8 and the
		// day in bits 0 to 4; e.g. 18030 decodes to 2015/3/14.
		long FatYear = ((fatdate >> 9) & 0x7F) + 1980;
		long FatMonth = ((fatdate >> 5) & 0xF);
		long FatDate = ((fatdate) & 0x1F);
		FSLog.d(mYear + "/" + mMonth + "/" + mDate);
		FSLog.d(FatYear + "/" + FatMonth + "/" + FatDate);
		return mYear == FatYear &&
			   mMonth == FatMonth &&
			   mDate == FatDate;
	}

}
