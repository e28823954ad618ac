package ru.prinotix.ads;

import android.content.Context;
import android.widget.VideoView;

/**
 * The SDK's video player view.
 */
class VideoViewPlus extends VideoView {

    VideoViewPlus(Context context) {
        super(context);
    }
}
