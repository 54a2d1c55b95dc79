/*
 * Holds one person credited on a book, as parsed by Gson from the server's JSON, with a role whose
 * abbreviation Book uses to sort people into author, reader and publisher lines. It is
 * Serializable so it can travel inside Book and response objects.
 */
package com.zenvivex.patephone.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Author implements Serializable {
    private static final long serialVersionUID = -8615614812971820022L;

    @SerializedName("books_number")
    private int booksNumber;

    @SerializedName("bio")
    private String bio;

    @SerializedName("books")
    private List<Book> books;

    @SerializedName("id")
    private int id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("description")
    private String description;

    @SerializedName("role")
    private Role role;

    public List<Book> getBooks() {
        return books;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins only the non-empty first and last names with one space, so a first name "Ann" with a
     * null last name gives "Ann". When both are empty the result is "" rather than null, which
     * lets Book skip nameless people without a null check failing.
     */
    public String getFullName() {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(firstName)) {
            parts.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            parts.add(lastName);
        }
        if (parts.size() > 0) {
            return TextUtils.join(" ", parts);
        } else {
            return "";
        }
    }

    public int getBooksNumber() {
        return booksNumber;
    }

    Role getRole() {
        return role;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
