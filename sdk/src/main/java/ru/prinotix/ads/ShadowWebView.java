/*
 * captureView draws the web view into a bitmap of the same size and sets that bitmap as this
 * view's background.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;

/**
 * A still picture of a web view, shown in its place while the web view moves.
 */
class ShadowWebView extends View {

    ShadowWebView(Context context) {
        super(context);
    }

    void captureView(WebView webView) {
        // A web view that is not laid out yet has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so the bitmap is at least 1 by 1.
        int width = Math.max(1, webView.getWidth());
        int height = Math.max(1, webView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
