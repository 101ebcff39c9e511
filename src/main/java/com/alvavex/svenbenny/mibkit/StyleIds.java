package com.alvavex.svenbenny.mibkit;

public final class StyleIds {
    public static final int ModalPopup = R.style.ModalPopup;
    public static final int ModalPopup_zoom = R.style.ModalPopup_zoom;
    public static final int ModalPopup_flip = R.style.ModalPopup_flip;
}
