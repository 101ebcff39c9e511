/*
 * Where a popup opens: MODAL for popup="modal", INLINE for any other value.
 */
package com.alvavex.svenbenny.mibkit.model;

public enum ModalType {
    MODAL, INLINE
}
