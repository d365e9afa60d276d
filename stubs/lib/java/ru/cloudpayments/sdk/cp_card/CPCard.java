// Stand-in for the payment gateway SDK's card, written from the app's calls: card checks and a
// cryptogram that is only a Base64 encoding of the public id and the card fields.
package ru.cloudpayments.sdk.cp_card;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CPCard {
    private final String number, expDate, cvv;

    public CPCard(String number, String expDate, String cvv) {
        this.number = number;
        this.expDate = expDate;
        this.cvv = cvv;
    }

    // Luhn check over 12..19 digits.
    public static boolean isValidNumber(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // MMYY, month 1..12, not before the current month.
    public static boolean isValidExpDate(String expDate) {
        if (!expDate.matches("\\d{4}")) return false;
        int month = Integer.parseInt(expDate.substring(0, 2));
        int year = 2000 + Integer.parseInt(expDate.substring(2));
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR), nowMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > nowYear || year == nowYear && month >= nowMonth);
    }

    public String cardCryptogram(String publicId) throws UnsupportedEncodingException, NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        String data = publicId + ";" + number + ";" + expDate + ";" + cvv;
        return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
