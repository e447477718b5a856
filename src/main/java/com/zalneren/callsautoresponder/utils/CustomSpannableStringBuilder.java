/*
 * A SpannableStringBuilder whose character reads never throw on a bad index.
 */
package com.zalneren.callsautoresponder.utils;

import android.text.SpannableStringBuilder;

/**
 * customSpannableStringBulder : exclude index out of bounds exeption
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CustomSpannableStringBuilder extends SpannableStringBuilder {
    public CustomSpannableStringBuilder()
    {
        super("");
    }

    public CustomSpannableStringBuilder(CharSequence text)
    {
        super(text);
    }

    @Override
    public char charAt(int i)
    {
        // Any index outside 0 to length()-1 yields a space instead of an
        // IndexOutOfBoundsException.
        if(i>=0 && i<length())
        {
            return super.charAt(i);
        }
        else
        {
            return ' ';
        }
    }

    @Override
    public void getChars(int start, int end, char[] dest, int destoff)
    {
        // With an invalid range nothing is copied and dest keeps its previous contents; destoff is
        // not checked here.
        if(end>=start && end<=length() && start <=length() && start>=0 && end>=0)
        {
            super.getChars(start,end,dest,destoff);
        }
    }
}
