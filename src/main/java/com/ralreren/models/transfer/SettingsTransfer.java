/*
 * Holds one setting flag and its string value. The value is read either as a boolean, where only
 * "t" counts as 1, or as an integer.
 */
package com.ralreren.models.transfer;

public class SettingsTransfer {

    public int flag;
    public String value;

    public int getIntValue() {
        return this.value.equals("t") ? 1 : 0;
    }

    /**
     * Unparsable or null text yields 0, the same result as a stored 0.
     */
    public int getValueAsInt() {
        try {
            return Integer.parseInt(this.value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
