/*
 * Public profile API on the shared core. Its enums map gender and payer-status codes to and from
 * their stored forms, and both lookups fall back to UNKNOWN with a logged warning.
 */
package com.obrorio.android;

import com.obrorio.android.logging.Logger;

public class UserProfile extends SdkComponent {

    protected UserProfile(SdkCore sdk) {
        super(sdk);
    }

    /**
     * Each gender has an int code, a digit and a letter; UNKNOWN uses 0, '0' and 'U'.
     */
    public static enum Gender {
        UNKNOWN(0, '0', 'U'),
        FEMALE(1, '1', 'F'),
        MALE(2, '2', 'M');
        private final int code;
        private final char digit;
        private final char letter;

        private Gender(int code, char digit, char letter) {
            this.code = code;
            this.digit = digit;
            this.letter = letter;
        }

        public char getDigit() {
            return this.digit;
        }

        public char getLetter() {
            return this.letter;
        }

        /**
         * Matches on the letter, not on the code or the digit. 'F' returns FEMALE, while '1'
         * matches no letter and returns UNKNOWN with a warning.
         */
        public static Gender fromCode(char letter) {
            Gender[] values;
            int len = (values = values()).length;
            for (int i = 0; i < len; i++) {
                Gender result = values[i];
                if (result.getLetter() == letter) {
                    return result;
                }
            }
            Logger.getInstance().withTag(UNKNOWN).warn(String.format("Can't resolve '%c' to gender", letter));
            return UNKNOWN;
        }
    }

    /**
     * Each status carries the string form that fromValue parses.
     */
    public static enum PayerStatus {
        UNKNOWN("unknown"),
        NONPAYER("non-payer"),
        PAYER("payer"),
        WHALE("whale");
        private String value;

        private PayerStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Compares the exact value, case-sensitively. "payer" returns PAYER, but "Payer" or null
         * returns UNKNOWN after a warning.
         */
        public static PayerStatus fromValue(String value) {
            PayerStatus[] values;
            int length = (values = PayerStatus.values()).length;
            for (int i = 0; i < length; i++) {
                PayerStatus result = values[i];
                if (result.getValue().equals(value)) {
                    return result;
                }
            }
            Logger.getInstance().withTag(UNKNOWN).warn(String.format("Can't resolve '%s' to PayerProfile", value));
            return UNKNOWN;
        }
    }
}
