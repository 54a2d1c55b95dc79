/*
 * Lets an implementer supply a styled title and a kind label.
 */
package com.zenvivex.patephone.shared;

import android.text.SpannableString;

public interface Titled {
    SpannableString getTitle();
    String getKind();
}
