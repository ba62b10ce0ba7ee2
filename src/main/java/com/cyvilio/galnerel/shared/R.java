package com.cyvilio.galnerel.shared;

public final class R {
    private R() {
    }
}
