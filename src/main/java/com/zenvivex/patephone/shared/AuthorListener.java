/*
 * Single-method callback that hands an Author to its implementer.
 */
package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.model.Author;

public interface AuthorListener {
    void onAuthor(Author author);
}
