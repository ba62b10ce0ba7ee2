package com.cyvilio.galnerel.feature.study;

public final class R {
    private R() {
    }
}
