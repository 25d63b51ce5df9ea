/*
 * Holds a POI category: identifier, code, name, and the icons for its selected and unselected
 * states, each kept both as a URL and as a Base64 string. The constructor stores all seven values
 * unchanged and each getter returns one of them, with no conversion between the URL and Base64
 * forms.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

public class PoiCategory {
    public final String identifier;
    public final String code;
    public final String name;
    public final URL selectedIconUrl;
    public final URL unselectedIconUrl;
    public final String selectedIconBase64;
    public final String unselectedIconBase64;

    public PoiCategory(String identifier, String code, String name, URL selectedIconUrl, URL unselectedIconUrl,
                       String selectedIconBase64, String unselectedIconBase64) {
        this.identifier = identifier;
        this.code = code;
        this.name = name;
        this.selectedIconUrl = selectedIconUrl;
        this.unselectedIconUrl = unselectedIconUrl;
        this.selectedIconBase64 = selectedIconBase64;
        this.unselectedIconBase64 = unselectedIconBase64;
    }

    public String getIdentifier() { return identifier; }
    public String getCode() { return code; }
    public String getName() { return name; }
    public URL getSelectedIconUrl() { return selectedIconUrl; }
    public URL getUnselectedIconUrl() { return unselectedIconUrl; }
    public String getSelectedIconBase64() { return selectedIconBase64; }
    public String getUnselectedIconBase64() { return unselectedIconBase64; }
}
