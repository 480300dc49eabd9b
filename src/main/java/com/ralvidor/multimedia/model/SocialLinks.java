/*
 * Groups one AuthPages and one ShareMedia value; each is null until assigned.
 */
package com.ralvidor.multimedia.model;

public class SocialLinks {

    public AuthPages facebook;
    public ShareMedia instagram;
}
