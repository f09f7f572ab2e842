/*
 * A static helper that filters the device's accounts down to names matching Android's email
 * pattern, dropping repeats and keeping first-seen order.
 */
package com.bratevan.diary.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's account names that look like email addresses, first-seen order, no duplicates.
 */
public final class EmailSuggestions {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private EmailSuggestions() {
    }

    public static String[] getAccountEmails(Context context) {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        // An empty array, never null, when no account matches.
        return emails.toArray(new String[0]);
    }
}
