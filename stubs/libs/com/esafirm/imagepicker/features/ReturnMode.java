// Replacement of esafirm image picker's ReturnMode: only the members this app calls, written from its callers.
package com.esafirm.imagepicker.features;

public enum ReturnMode { ALL }
