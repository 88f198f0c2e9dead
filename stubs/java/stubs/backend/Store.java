// Stand-in for the shop back-end server (not available): its database, kept in memory.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Records per entity (e.g. "Account", "Sale"), each a JSON object kept under its generated id.
 * Every call hands out copies, so callers never change stored records by accident. Thread-safe.
 */
public class Store {

    /** One page of a list: the rows of the page and how many records matched in all. */
    public static final class Page {
        public final JsonArray rows;
        public final int total;

        Page(JsonArray rows, int total) {
            this.rows = rows;
            this.total = total;
        }
    }

    private final Map<String, Map<String, JsonObject>> entities = new LinkedHashMap<>();

    private Map<String, JsonObject> table(String entity) {
        return entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * Stores a copy of the record under a new id, written into the record as idField, and returns
     * the stored copy.
     */
    public synchronized JsonObject insert(String entity, String idField, JsonObject record) {
        JsonObject copy = record.deepCopy();
        String id = UUID.randomUUID().toString();
        copy.addProperty(idField, id);
        table(entity).put(id, copy);
        return copy.deepCopy();
    }

    /** The record with this id, or null. */
    public synchronized JsonObject find(String entity, String id) {
        JsonObject r = id == null ? null : table(entity).get(id);
        return r == null ? null : r.deepCopy();
    }

    /** The first record the filter accepts, in insertion order, or null. */
    public synchronized JsonObject findFirst(String entity, Predicate<JsonObject> filter) {
        for (JsonObject r : table(entity).values()) {
            if (filter.test(r)) {
                return r.deepCopy();
            }
        }
        return null;
    }

    /** Writes the given fields over the stored record; returns the updated copy, or null if absent. */
    public synchronized JsonObject update(String entity, String id, JsonObject fields) {
        JsonObject r = id == null ? null : table(entity).get(id);
        if (r == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            r.add(e.getKey(), e.getValue().deepCopy());
        }
        return r.deepCopy();
    }

    /** Removes the record; false if there was none. */
    public synchronized boolean delete(String entity, String id) {
        return id != null && table(entity).remove(id) != null;
    }

    /** All records the filter accepts, in insertion order. */
    public synchronized List<JsonObject> filter(String entity, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : table(entity).values()) {
            if (filter.test(r)) {
                out.add(r.deepCopy());
            }
        }
        return out;
    }

    /**
     * One page of the records the filter accepts. pageIndex counts from 1 as the screens send it;
     * a pageSize below 1 means all records.
     */
    public synchronized Page list(String entity, Predicate<JsonObject> filter, int pageIndex, int pageSize) {
        return page(filter(entity, filter), pageIndex, pageSize);
    }

    /** Cuts one page out of rows already chosen (and sorted) by the caller. */
    public static Page page(List<JsonObject> rows, int pageIndex, int pageSize) {
        JsonArray out = new JsonArray();
        int from = 0;
        int to = rows.size();
        if (pageSize > 0) {
            from = Math.max(0, (Math.max(pageIndex, 1) - 1) * pageSize);
            to = Math.min(rows.size(), from + pageSize);
        }
        for (int i = from; i < to; i++) {
            out.add(rows.get(i));
        }
        return new Page(out, rows.size());
    }
}
