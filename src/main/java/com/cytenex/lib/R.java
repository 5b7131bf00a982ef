package com.cytenex.lib;

public final class R {}
