/*
 * A page string plus two VideoStreams groups, login and notLogin.
 */
package com.ralvidor.multimedia.model;

public class AuthPages {
    public String loginPage;
    public VideoStreams login;
    public VideoStreams notLogin;
}
