/*
 * Filled by VerticalParser from a block's attributes. animation stays null when the attribute is
 * absent or "none".
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;

/**
 * How an openable block opens: inline in its slide or in a modal dialog.
 */
public class Popup implements Serializable {
    public ModalType type;
    public String group;
    public boolean visibleOnStart;
    public PopupAnimation animation;
    public String triggerId;
}
