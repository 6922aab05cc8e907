// Stand-in for the media-picker library's MediaItem (vn.soltarix.mediapicker, served by no registry):
// one picked file, known by its content Uri. Parcelable, since VideoPreviewFragment keeps it in its
// arguments and saved state. Only the members the fragment and its host call.
package vn.soltarix.mediapicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {
    private Uri mUriOrigin;

    public MediaItem(Uri uriOrigin) {
        mUriOrigin = uriOrigin;
    }

    public Uri getUriOrigin() {
        return mUriOrigin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUriOrigin, flags);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem((Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
