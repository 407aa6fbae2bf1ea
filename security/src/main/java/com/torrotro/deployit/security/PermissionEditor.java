package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

/**
 * Manages permissions.
 */
public interface PermissionEditor {
    /**
     * Returns the permissions for a config item.
     *
     * @param parentId the id of the config item.
     * @return a map with entries from roles to permissions.
     */
    Map<Role, Set<Permission>> readPermissions(String parentId);

    /**
     * Edit permissions for a config item.
     *
     * @param parentId the id of the config item.
     * @param roles    a map with entries from roles to the associated permissions, or an empty set when no permission is associated.
     */
    void editPermissions(String parentId, Map<Role, Set<Permission>> roles);

}
