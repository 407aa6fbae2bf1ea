/*
 * Declares user account operations keyed by username: create, read, list, password change, delete
 * and authentication.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import java.util.List;

public interface UserService {
    void create(String username, String password);

    User read(String username);

    List<String> listUsernames();

    void modifyPassword(String username, String password);

    void modifyPassword(String username, String oldPassword, String newPassword) throws IllegalArgumentException;

    void delete(String username);

    /**
     * Returns nothing, so a failed credential check is reported by throwing
     * AuthenticationFailureException.
     */
    void authenticate(String username, String password) throws AuthenticationFailureException;
}
