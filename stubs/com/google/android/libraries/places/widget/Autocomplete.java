// Stand-in for the Places SDK's autocomplete (see Places). The search screen is not rebuilt: the
// built intent names no screen and starts nothing here. A result intent carries the chosen place
// under "place", or the error status under "status".
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra("place");
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra("status");
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent("com.google.android.libraries.places.AUTOCOMPLETE");
        }
    }
}
