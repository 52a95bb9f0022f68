package com.lambda.util.cocos;

public final class R {
    private R() {
    }
}
