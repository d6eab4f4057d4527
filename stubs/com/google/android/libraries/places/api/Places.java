// Stand-in for the Places SDK, whose served versions need libraries that aapt 10 cannot link.
// Google's Places server is not rebuilt: there is nothing to set up here.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    public static void initialize(Context context, String apiKey) {
    }
}
