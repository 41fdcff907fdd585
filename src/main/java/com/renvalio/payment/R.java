package com.renvalio.payment;

public final class R {
    private R() {
        // 防止实例化
    }
}
