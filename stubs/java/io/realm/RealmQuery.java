// Stand-in for Realm's typed query: conditions on field paths named by Java field name (dots go
// through links, lists and backlinks; a path over a list matches when any element does), ANDed
// within a group, with or() splitting a group into alternatives; then sort and distinct in the
// order called.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

public class RealmQuery<E> {
    private final Store store;
    private final Class<E> type;
    private final List<E> source;
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<E>>> ordering = new ArrayList<>();

    RealmQuery(Store store, Class<E> type, List<E> source) {
        this.store = store;
        this.type = type;
        this.source = source;
        beginGroup();
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return any(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return any(fieldName, v -> value == null ? v == null : v != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return any(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return any(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return any(fieldName, v -> v != null && ((Number) v).floatValue() >= from && ((Number) v).floatValue() <= to);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return any(fieldName, list::contains);
    }

    /** `*` matches any run of characters, `?` any one character. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL
            | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return any(fieldName, v -> v != null && pattern.matcher((String) v).matches());
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> order = (a, b) -> 0;
        // The two array lengths are not compared here: a shorter sortOrders fails with
        // ArrayIndexOutOfBoundsException and extra orders are ignored, unlike Realm, which throws
        // IllegalArgumentException when the counts differ.
        for (int i = 0; i < fieldNames.length; i++) {
            Field[] path = path(fieldNames[i]);
            Comparator<E> key = (a, b) -> compare(first(a, path), first(b, path));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? key.reversed() : key);
        }
        Comparator<E> finalOrder = order;
        ordering.add(rows -> {
            rows.sort(finalOrder);
            return rows;
        });
        return this;
    }

    /** Keeps the first row of each combination of the fields' values. */
    public RealmQuery<E> distinct(String firstFieldName, String... remainingFieldNames) {
        List<Field[]> paths = new ArrayList<>();
        paths.add(path(firstFieldName));
        for (String name : remainingFieldNames) {
            paths.add(path(name));
        }
        ordering.add(rows -> {
            Set<List<Object>> seen = new HashSet<>();
            List<E> kept = new ArrayList<>();
            for (E row : rows) {
                List<Object> values = new ArrayList<>();
                for (Field[] path : paths) {
                    values.add(first(row, path));
                }
                if (seen.add(values)) {
                    kept.add(row);
                }
            }
            return kept;
        });
        return this;
    }

    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (E row : source) {
                if (matches(groups.peek(), row)) {
                    rows.add(row);
                }
            }
            for (UnaryOperator<List<E>> step : ordering) {
                rows = step.apply(rows);
            }
        }
        // The results are a snapshot of the rows that match now, unlike Realm's RealmResults,
        // which update as the file changes.
        return new RealmResults<>(store, type, rows);
    }

    /** null when nothing matches. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.stream().allMatch(condition -> condition.test(row))) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> any(String fieldName, Predicate<Object> test) {
        Field[] path = path(fieldName);
        return add(row -> {
            List<Object> values = new ArrayList<>();
            collect(row, path, 0, values);
            return values.stream().anyMatch(test);
        });
    }

    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> current = type;
        for (int i = 0; i < names.length; i++) {
            path[i] = Store.field(current, names[i]);
            if (path[i] == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '"
                                                   + Store.tableName(current) + "'.");
            }
            current = Collection.class.isAssignableFrom(path[i].getType()) ? Store.typeArgument(path[i])
                                                                            : path[i].getType();
        }
        return path;
    }

    private static void collect(Object object, Field[] path, int depth, List<Object> values) {
        if (depth == path.length) {
            values.add(object);
        } else if (object != null) {
            Object value = Store.get(path[depth], object);
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    collect(item, path, depth + 1, values);
                }
            } else {
                collect(value, path, depth + 1, values);
            }
        }
    }

    /** null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable a, Comparable b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }

    @SuppressWarnings("rawtypes")
    private static Comparable first(Object row, Field[] path) {
        List<Object> values = new ArrayList<>();
        collect(row, path, 0, values);
        return values.isEmpty() ? null : (Comparable) values.get(0);
    }
}
