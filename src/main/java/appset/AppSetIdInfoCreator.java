/*
 * Rebuilds a zza object from a safe-parcel Parcel. It first reads the object header to learn where
 * the object ends, then walks field headers up to that position, reading field 1 and field 2 as
 * strings and skipping any other field id. Finally it calls ensureAtEnd with the end position.
 */
package appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zza;

import safeparcel.ParcelReader;

public final class AppSetIdInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int y = ParcelReader.validateObjectHeader(parcel);
    // A field that never appears in the parcel stays null and is passed to the constructor as
    // null.
    String str = null;
    String str2 = null;
    while (parcel.dataPosition() < y) {
      int r = ParcelReader.readHeader(parcel);
      int l = ParcelReader.getFieldId(r);
      if (l == 1) {
        str = ParcelReader.createString(parcel, r);
      } else if (l != 2) {
        ParcelReader.skipUnknownField(parcel, r);
      } else {
        str2 = ParcelReader.createString(parcel, r);
      }
    }
    ParcelReader.ensureAtEnd(parcel, y);
    return new zza(str, str2);
  }

  @Override
  public final Object[] newArray(int i) {
    return new zza[i];
  }
}
