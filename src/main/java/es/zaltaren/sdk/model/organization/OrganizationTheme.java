/*
 * Holds an organization's identifier, name, primary colour string and logo URL as immutable fields
 * with getters; the colour is kept as given, not parsed.
 */
package es.zaltaren.sdk.model.organization;

import es.zaltaren.sdk.model.URL;

/** The organization's branding from the dashboard. */
public class OrganizationTheme {
    public final String organizationIdentifier;
    public final String name;
    public final String primaryColor;
    public final URL logoUrl;

    public OrganizationTheme(String organizationIdentifier, String name, String primaryColor, URL logoUrl) {
        this.organizationIdentifier = organizationIdentifier;
        this.name = name;
        this.primaryColor = primaryColor;
        this.logoUrl = logoUrl;
    }

    public String getOrganizationIdentifier() { return organizationIdentifier; }
    public String getName() { return name; }
    public String getPrimaryColor() { return primaryColor; }
    public URL getLogoUrl() { return logoUrl; }

    @Override
    public String toString() {
        // Prints only name and primary colour, for example OrganizationTheme{Main, #336699}.
        return "OrganizationTheme{" + name + ", " + primaryColor + "}";
    }
}
