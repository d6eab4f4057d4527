// Stand-in for the Places SDK (see Places).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { OVERLAY }
