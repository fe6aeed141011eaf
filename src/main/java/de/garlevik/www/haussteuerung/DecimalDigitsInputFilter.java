package de.garlevik.www.haussteuerung;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for the coordinate fields. It refuses an edit whose result would hold a second
 * decimal separator ('.' or ',') or more than digitsAfterSeparator digits after the separator.
 * Both characters count as separator because some locales type ',' and the callers later turn it
 * into '.'.
 */
class DecimalDigitsInputFilter implements InputFilter {
    private final int digitsAfterSeparator;

    DecimalDigitsInputFilter(int digitsAfterSeparator) {
        this.digitsAfterSeparator = digitsAfterSeparator;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would read after the edit.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();

        int separator = -1;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '.' || c == ',') {
                if (separator >= 0) {
                    // a second separator
                    return "";
                }
                separator = i;
            }
        }

        if (separator >= 0) {
            int digits = 0;
            for (int i = separator + 1; i < result.length(); i++) {
                if (Character.isDigit(result.charAt(i))) {
                    digits++;
                }
            }
            if (digits > digitsAfterSeparator) {
                return "";
            }
        }
        // null keeps the edit as typed
        return null;
    }
}
