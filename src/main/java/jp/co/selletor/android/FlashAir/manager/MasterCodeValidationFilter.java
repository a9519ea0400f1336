/*
 * Input filter that keeps typed or pasted text only when every character is an ASCII letter or
 * digit, and otherwise inserts nothing.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * マスターコードの入力を制限するフィルター
 */
public class MasterCodeValidationFilter implements InputFilter {

    @Override
    public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String word = source.toString();
        if (!word.matches("^[a-zA-Z0-9]+$")) {
            return "";
        }
        return source;
    }
}
