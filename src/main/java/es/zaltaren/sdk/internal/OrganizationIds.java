/*
 * An immutable pair of identifiers passed around together; neither one is checked for null.
 */
package es.zaltaren.sdk.internal;

/** The account and organization whose theme is fetched. */
public class OrganizationIds {
    public final String accountId;
    public final String organizationId;

    public OrganizationIds(String accountId, String organizationId) {
        this.accountId = accountId;
        this.organizationId = organizationId;
    }
}
