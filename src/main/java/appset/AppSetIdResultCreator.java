/*
 * Rebuilds a zzc object from a safe-parcel Parcel. It reads the object header for the end
 * position, then loops over field headers, taking field 1 as a string and field 2 as an int and
 * skipping every other id. It then calls ensureAtEnd.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;

import safeparcel.ParcelReader;

public final class AppSetIdResultCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int y = ParcelReader.validateObjectHeader(parcel);
    String str = null;
    // If field 2 is absent, the result is built with 0.
    int i = 0;
    while (parcel.dataPosition() < y) {
      int r = ParcelReader.readHeader(parcel);
      int l = ParcelReader.getFieldId(r);
      if (l == 1) {
        str = ParcelReader.createString(parcel, r);
      } else if (l != 2) {
        ParcelReader.skipUnknownField(parcel, r);
      } else {
        i = ParcelReader.readInt(parcel, r);
      }
    }
    ParcelReader.ensureAtEnd(parcel, y);
    return new zzc(str, i);
  }

  @Override
  public final Object[] newArray(int i) {
    return new zzc[i];
  }
}
