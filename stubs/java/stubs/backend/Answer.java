// Stand-in for the shop back-end server (not available): the answer shape of every action.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * One answer of the back-end: {"IsSuccess":bool, "Message":"...", "Data":..., "TotalCount":n}.
 */
public final class Answer {

    private final boolean success;
    private final String message;
    private final JsonElement data;
    private final int totalCount;
    /** Further top-level fields, for services that answer in fields of their own (the pay signing's MSG). */
    private final JsonObject extra = new JsonObject();

    private Answer(boolean success, String message, JsonElement data, int totalCount) {
        this.success = success;
        this.message = message == null ? "" : message;
        this.data = data == null ? JsonNull.INSTANCE : data;
        this.totalCount = totalCount;
    }

    public static Answer ok(JsonElement data) {
        return new Answer(true, "", data, 0);
    }

    public static Answer ok(String message, JsonElement data) {
        return new Answer(true, message, data, 0);
    }

    /** A list answer: one page of records plus the count of all records that matched. */
    public static Answer page(Store.Page page) {
        return new Answer(true, "", page.rows, page.total);
    }

    /** A list answer whose Data is an object holding one page of records (and totals). */
    public static Answer ok(JsonElement data, int totalCount) {
        return new Answer(true, "", data, totalCount);
    }

    public static Answer fail(String message) {
        return new Answer(false, message, null, 0);
    }

    /** A refusal that also carries data (the screens read e.g. Data.ClientError). */
    public static Answer fail(String message, JsonElement data) {
        return new Answer(false, message, data, 0);
    }

    /** This answer with one more top-level field. */
    public Answer with(String name, String value) {
        extra.addProperty(name, value);
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("IsSuccess", success);
        o.addProperty("Message", message);
        o.add("Data", data);
        o.addProperty("TotalCount", totalCount);
        extra.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }
}
