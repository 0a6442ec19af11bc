package com.jalvivex.vera.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's accounts.
 */
public abstract class AccountUtils {

    /** The names of the phone's accounts that are e-mail addresses, each once, in account order. */
    public static List<String> getAccountEmails(Context context) {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        return emails;
    }
}
