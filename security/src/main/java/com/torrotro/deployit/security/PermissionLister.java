package com.torrotro.deployit.security;

import java.util.List;
import java.util.Map;

/**
 * Returns lists of data concerning permissions.
 */
public interface PermissionLister {
    /**
     * Returns a list of config items for which the role has permission.
     *
     * @param role the role.
     * @return a map with entries from permission to decorated config items for which this role has that permission.
     */
    Map<String, List<String>> listPermissions(Role role);

    /**
     * Returns a list of config items for which the roles have permission.
     *
     * @param roles a list of roles
     * @return a map with entries from permission to decorated config items for which these roles have that permission.
     */
    Map<String, List<String>> listPermissions(List<Role> roles);

    /**
     * Returns a map with permissions for which the role is allowed.
     * @param roles a list of roles
     * @return a map with entries from permission to decorated config items for which these roles have that permission.
     */
    Map<String, List<String>> listGlobalPermissions(List<Role> roles);
}
