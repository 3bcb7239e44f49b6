/*
 * Declares two callbacks, taking no arguments and returning nothing, for an accept and a reject
 * action.
 */
package com.torberel.imagealigner.view;

public abstract interface PreviewActionListener
{
    public abstract void onAccept();

    public abstract void onReject();
}
