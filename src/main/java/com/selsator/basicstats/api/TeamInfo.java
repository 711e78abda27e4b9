/*
 * Team description whose compact constructor fills blanks. A blank id takes the name and a blank
 * name takes the id, provider defaults to "unknown", and members become an immutable copy.
 */
package com.selsator.basicstats.api;

import java.util.Set;
import java.util.UUID;

public record TeamInfo(String id, String name, String provider, Set<UUID> members) {
    public TeamInfo {
        id = id == null || id.isBlank() ? name : id;
        name = name == null || name.isBlank() ? id : name;
        provider = provider == null || provider.isBlank() ? "unknown" : provider;
        members = members == null ? Set.of() : Set.copyOf(members);
    }
}
