package com.cytenex.wtf;

public final class R {
}
