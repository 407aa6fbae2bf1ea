package com.torrotro.deployit.security;

import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Checks and enforces {@link Permission}s for {@link Role}s.
 * <p/>
 * This service never performs actual authentication. It works on {@link Authentication} objects that are already
 * authenticated.
 */
@Component
public class PermissionEnforcer {

    /**
     * This is matched against principal names. Holding it makes the user an admin regardless of
     * roles.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    private PermissionChecker checker;

    private final RoleService roleService;

    @Autowired
    public PermissionEnforcer(final PermissionChecker checker, final RoleService roleService) {
        this.checker = checker;
        this.roleService = roleService;
    }


    /**
     * Verify that the given authentication has all the given permissions
     *
     * @param authentication the Authentication to check
     * @param permissions    the Permissions to check
     * @return true if the given authentication has all the given permissions
     */
    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        // An empty config item id is passed, the same one the admin check uses, so no specific
        // item is named.
        return hasPermission(authentication, Arrays.asList(permissions), "");
    }

    /**
     * Verify that the current logged-in user has all the given permissions.
     *
     * @param permissions the Permissions to check
     * @return true if the current logged-in user has all the given permissions
     */
    public boolean hasLoggedInUserPermission(Permission... permissions) {
        Authentication authentication = Permissions.getAuthentication();
        // The authentication is taken from the current context, so the result depends on the
        // calling thread.
        return hasPermission(authentication, Arrays.asList(permissions), "");
    }

    /**
     * Verify that the current logged-in user has all the given permissions on the given configuration item
     *
     * @param permission   the Permission to check
     * @param onConfItemId the configuration item on which to check
     * @return true if the current logged-in user has the given permissions
     */
    public boolean hasLoggedInUserPermission(Permission permission, String onConfItemId) {
        return hasLoggedInUserPermission(Collections.singletonList(permission), onConfItemId);
    }

    /**
     * Verify that the current logged-in user has all the given permissions on the given configuration item
     *
     * @param permissions  the Permissions to check
     * @param onConfItemId the configuration item on which to check
     * @return true if the current logged-in user has the given permissions
     */
    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfItemId) {
        return hasPermission(Permissions.getAuthentication(), permissions, onConfItemId);
    }

    /**
     * Apply security parameters from the current logged-in user with the given permission to search parameters
     *
     * @param parameters the parameters to apply to
     * @param permission the permission to check
     */
    public void applyLoggedInUserPermission(SearchParameters parameters, Permission permission) {
        applyLoggedInUserPermission(parameters, Collections.singletonList(permission));
    }

    /**
     * Apply security parameters from the current logged-in user with the given permissions to search parameters
     *
     * @param parameters  the parameters to apply to
     * @param permissions the permissions to check
     */
    public void applyLoggedInUserPermission(SearchParameters parameters, List<Permission> permissions) {
        applyPermission(parameters, Permissions.getAuthentication(), permissions);
    }

    /**
     * Verifies that a user, who authenticated using a specific {@link Authentication}-object,
     * has all the given permissions on a configuration item.
     * <p/>
     * Admins are granted every permission without further checks.
     *
     * @param authentication the Authentication object of the user
     * @param permissions    list of permissions which need to be inspected
     * @param onConfItemId   id of configuration item on which permission check should be performed
     * @return true if the user has all the permissions on the configuration item
     */
    public boolean hasPermission(Authentication authentication, List<Permission> permissions, String onConfItemId) {
        Collection<String> allPrincipals = Permissions.authenticationToPrincipals(authentication);
        List<Role> allRoles = roleService.getRolesFor(authentication);
        // Admins short-circuit here, so the checker never sees their permission list or item id.
        // Every non-admin, including one asking for an empty permission list, goes to the checker.
        return isAdmin(allPrincipals, allRoles, authentication) || hasPermission(allRoles, permissions, onConfItemId);
    }

    /**
     * Applies the enforced {@link Permission}s to the given {@link SearchParameters} in case the given authentication is not an admin.
     *
     * @param parameters  the SearchParameters to filter
     * @param permissions the permissions needed to perform the search
     */
    public void applyPermission(SearchParameters parameters, Authentication authentication, List<Permission> permissions) {
        Collection<String> allPrincipals = Permissions.authenticationToPrincipals(authentication);
        List<Role> allRoles = roleService.getRolesFor(authentication);
        // Admin searches get no security parameters, so their results are not filtered by role or
        // permission.
        if (!isAdmin(allPrincipals, allRoles, authentication)) {
            applyPermission(parameters, allRoles, permissions);
        }
    }

    /**
     * Verifies that the given roles have all the given permissions to perform an action on a configuration item.
     */
    public boolean hasPermission(List<Role> roles, List<Permission> permissions, String onConfItemId) {
        return checker.checkPermission(permissions, onConfItemId, roles);
    }

    /**
     * Applies the enforced {@link Permission}s to the given {@link SearchParameters}, no checks are done.
     *
     * @param parameters  the SearchParameters to filter
     * @param permissions the permissions needed to perform the search
     */
    public void applyPermission(SearchParameters parameters, List<Role> roles, List<Permission> permissions) {
        // The filter holds role ids and permission names only. With an empty role list the filter
        // carries no role ids.
        parameters.setSecurityParameters(
                roles.stream().map(Role::getId).collect(Collectors.toList()),
                permissions.stream().map(Permission::getPermissionName).collect(Collectors.toList()));
    }

    boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles, Authentication authentication) {
        // A principal named ROLE_ADMIN grants admin at once, and the checker is then never
        // consulted. Otherwise ADMIN is checked with an empty config item id, the same id the
        // no-item overloads use.
        Boolean isAdmin = allPrincipals.contains(ROLE_ADMIN)
                || checker.checkPermission(Collections.singletonList(PlatformPermissions.ADMIN), "", allRoles, authentication);
        // Logged at trace level only, since this runs on every permission check.
        logger.trace("Admin privileges [{}] granted to {}", isAdmin ? "are" : "are not", allPrincipals);
        return isAdmin;
    }

    public boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles) {
        // The checker receives the current logged-in authentication, not the one the principals
        // and roles came from. Callers passing another user's principals should keep this in mind.
        return isAdmin(allPrincipals, allRoles, Permissions.getAuthentication());
    }

    private static final Logger logger = LoggerFactory.getLogger(PermissionEnforcer.class);

    /**
     * Verify if the current logged-in user has the admin permission.
     */
    public boolean isCurrentUserAdmin() {
        return isAdmin(Permissions.getAuthentication());
    }

    /**
     * Verify the given authentication has the admin permission.
     *
     * @param authentication the authentication to check
     */
    public boolean isAdmin(Authentication authentication) {
        Collection<String> principals = Permissions.authenticationToPrincipals(authentication);
        // Roles are resolved on each call; nothing here caches them between checks.
        List<Role> allRoles = roleService.getRolesFor(authentication);
        return isAdmin(principals, allRoles, authentication);
    }
}
