/*
 * Stand-in for Couchbase Lite 1.4.1 (a small working replacement, not the library): the real one needs native SQLite
 * libraries that exist for no Linux host. Only the members that the app calls; documents are kept in memory per
 * database name and files dir, for the life of the process.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A query of a view, or of all documents by id: rows sorted by key, filtered by keys, limited, maybe descending. */
public class Query {
    private final Database database;
    private final View view;
    private int limit = -1;
    private boolean descending;
    private List<Object> keys;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    /** At most this many rows; a negative limit means no limit. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /** Only rows whose key equals one of these; a list is one compound key. */
    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        List<QueryRow> rows = new ArrayList<>();
        if (view == null) {
            for (Document document : database.liveDocuments()) {
                rows.add(new QueryRow(document.getId(), document));
            }
        } else {
            rows.addAll(view.rows());
        }
        if (keys != null) {
            List<QueryRow> matching = new ArrayList<>();
            for (QueryRow row : rows) {
                for (Object key : keys) {
                    if (compare(row.getKey(), key) == 0) {
                        matching.add(row);
                        break;
                    }
                }
            }
            rows = matching;
        }
        Comparator<QueryRow> order = new Comparator<QueryRow>() {
            @Override
            public int compare(QueryRow a, QueryRow b) {
                int byKey = Query.compare(a.getKey(), b.getKey());
                return byKey != 0 ? byKey : a.getDocument().getId().compareTo(b.getDocument().getId());
            }
        };
        Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);
        if (limit >= 0 && rows.size() > limit) {
            rows = rows.subList(0, limit);
        }
        return new QueryEnumerator(rows);
    }

    /** CouchDB's order of keys: null, false, true, numbers, strings, arrays, objects. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                // Strings compare by UTF-16 code unit here, so "B" sorts before "a". Couchbase
                // Lite collates by Unicode rules, where "a" comes first.
                return ((String) a).compareTo((String) b);
            case 4:
                List<?> listA = asList(a);
                List<?> listB = asList(b);
                for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                    int byItem = compare(listA.get(i), listB.get(i));
                    if (byItem != 0) {
                        return byItem;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            case 5:
                // Objects compare by their text here, unlike CouchDB, which compares them key by
                // key.
                return a.toString().compareTo(b.toString());
            default:
                return 0;
        }
    }

    private static int rank(Object key) {
        if (key == null || key == org.json.JSONObject.NULL) {
            return 0;
        } else if (key instanceof Boolean) {
            return 1;
        } else if (key instanceof Number) {
            return 2;
        } else if (key instanceof String) {
            return 3;
        } else if (key instanceof List || key instanceof Object[]) {
            return 4;
        }
        return 5;
    }

    private static List<?> asList(Object key) {
        return key instanceof Object[] ? Arrays.asList((Object[]) key) : (List<?>) key;
    }
}
