// Stand-in for the media-picker library's MediaOptions (vn.soltarix.mediapicker, served by no registry):
// the picker's options, handed to VideoPreviewFragment, which only keeps them (Parcelable) and reads
// none, so this stand-in holds no option.
package vn.soltarix.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaOptions implements Parcelable {

    public MediaOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            return new MediaOptions();
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };
}
