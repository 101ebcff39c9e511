package com.alvavex.svenbenny.mibkit;

public final class LayoutIds {
    public static final int vertical = R.layout.vertical;
    public static final int tower = R.layout.tower;
}
