package es.zaltaren.sdk.internal;

import java.util.LinkedHashMap;

/** Query parameters of one request, in insertion order. */
public class QueryParams extends LinkedHashMap<String, String> {
}
