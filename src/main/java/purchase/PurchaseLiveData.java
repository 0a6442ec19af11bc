package purchase;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The purchases that the store last reported.
 */
public class PurchaseLiveData extends MutableLiveData<List<Purchase>> {
}
