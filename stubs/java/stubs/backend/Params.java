// Stand-in for the shop back-end server (not available): the parameters of one posted action.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The JSON body of one request: the call's own parameters plus the common login fields that the
 * app adds to every call (ContactId, SOBId, LoginUserId, LoginUserName, ...).
 */
public final class Params {

    private final JsonObject body;

    public Params(JsonObject body) {
        this.body = body == null ? new JsonObject() : body;
    }

    public JsonObject json() {
        return body;
    }

    public boolean has(String name) {
        JsonElement e = body.get(name);
        return e != null && !e.isJsonNull();
    }

    /** The parameter as text; "" when absent or null. */
    public String str(String name) {
        JsonElement e = body.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public int integer(String name, int def) {
        try {
            String s = str(name).trim();
            return s.isEmpty() ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The shop the logged-in user belongs to (common field of every call). */
    public String contactId() {
        return str("ContactId");
    }

    /** Paging as the list requests carry it: PageIndex counts from 1. */
    public int pageIndex() {
        return integer("PageIndex", 1);
    }

    /** 0 (all rows) when the request carries no PageSize. */
    public int pageSize() {
        return integer("PageSize", 0);
    }
}
