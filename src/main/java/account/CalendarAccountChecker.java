package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.provider.CalendarContract;

/**
 * Tells whether a calendar's account is on the phone, so that the calendar can be changed: a
 * local calendar always is; another one when the phone has its account.
 */
public class CalendarAccountChecker {

    /** Told when the phone's accounts change, so that what depends on them is checked again. */
    public interface Listener {
        void updateColorPreferenceEnabled();
    }

    private final Context context;
    private final OnAccountsUpdateListener accountsListener;

    public CalendarAccountChecker(Context context, Listener listener) {
        this.context = context;
        accountsListener = accounts -> listener.updateColorPreferenceEnabled();
        AccountManager.get(context).addOnAccountsUpdatedListener(accountsListener, null, false);
    }

    /** Stops telling the listener of account changes, once its screen is gone. */
    public void release() {
        AccountManager.get(context).removeOnAccountsUpdatedListener(accountsListener);
    }

    public boolean checkAccount(String accountName, String accountType) {
        if (CalendarContract.ACCOUNT_TYPE_LOCAL.equalsIgnoreCase(accountType)) {
            return true;
        }
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
