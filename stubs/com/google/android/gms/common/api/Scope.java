// Stands in for Google Play services' Scope (com.google.android.gms.common.api), which no registry
// here serves: an OAuth scope asked for at sign-in. Sign-in is a plain stand-in that grants every
// scope, so the scope's address is not kept.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
