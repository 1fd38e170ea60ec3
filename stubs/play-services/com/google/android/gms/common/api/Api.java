// Stand-in for Google Play services (not the real library): only the members this app calls.
package com.google.android.gms.common.api;

public final class Api {
}
