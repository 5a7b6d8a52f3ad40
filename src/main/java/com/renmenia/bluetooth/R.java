package com.renmenia.bluetooth;

public final class R {
    private R() {
    }
}
