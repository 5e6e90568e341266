/*
 * A Parcelable base whose final describeContents always reports 0 (no special contents).
 */
package parcelable;

import android.os.Parcelable;

public abstract class AbstractParcelable  implements Parcelable {

    @Override
    public final int describeContents() {
        return 0;
    }

}
