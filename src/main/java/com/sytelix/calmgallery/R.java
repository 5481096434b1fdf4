package com.sytelix.calmgallery;

public final class R {
    private R() {}
}
