/*
 * Holds one filter key and the product attributes chosen for it, kept in a TreeSet ordered by
 * translated value without regard to case. Because that comparator decides set membership, two
 * attributes whose translated values differ only in case count as one, and adding the second is
 * refused. Equality and hashing use the key alone, so filters with the same key are equal whatever
 * attributes they hold. Lookup and removal take predicates, and the export methods walk the
 * attributes in sorted order.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;

import com.welnemex.product.ProductAttribute;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import java8.util.function.Predicate;

public class SearchFilter {
    private final String key;
    private final TreeSet<ProductAttribute> attributes;

    public SearchFilter(@NonNull String key, Collection<ProductAttribute> values) {
        this(key);
        this.attributes.addAll(values);
    }

    public SearchFilter(@NonNull String key) {
        this.key = key;
        this.attributes = new TreeSet<>(SearchFilter::compareByTranslatedValue);
    }

    private static int compareByTranslatedValue(ProductAttribute o1, ProductAttribute o2) {
        return o1.getTranslatedValue().compareToIgnoreCase(o2.getTranslatedValue());
    }

    /**
     * Returns false when an attribute with the same translated value, ignoring case, is already
     * present.
     */
    public boolean add(@NonNull ProductAttribute attribute) {
        return attributes.add(attribute);
    }

    public void addAll(Collection<ProductAttribute> values) {
        this.attributes.addAll(values);
    }

    public boolean containsValue(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute attribute : attributes) {
            if (predicate.test(attribute)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares keys only; the attribute sets are never compared.
        return obj instanceof SearchFilter && ((SearchFilter) obj).key.equals(key);
    }

    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute attribute : attributes) {
            if (predicate.test(attribute)) {
                return attribute;
            }
        }

        return null;
    }

    public Collection<ProductAttribute> getAttributes() {
        // Copies into a HashSet, so the sorted order is lost and changes to the returned set do
        // not reach this filter.
        return new HashSet<>(attributes);
    }

    public String getKey() {
        return key;
    }

    /**
     * Translated values are gathered into a HashSet, so their order is lost.
     */
    public Set<String> getValues() {
        Set<String> values = new HashSet<>();
        for (ProductAttribute attribute : attributes) {
            values.add(attribute.getTranslatedValue());
        }
        return values;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Removes every matching attribute, not just the first, and does so through the iterator so
     * the TreeSet is not modified outside it while being walked.
     */
    public boolean remove(@NonNull Predicate<ProductAttribute> predicate) {
        boolean removed = false;
        Iterator<ProductAttribute> iter = attributes.iterator();
        while (iter.hasNext()) {
            ProductAttribute attribute = iter.next();
            if (predicate.test(attribute)) {
                iter.remove();
                removed = true;
            }
        }

        return removed;
    }

    public int sizeOfValues() {
        return attributes.size();
    }

    /**
     * Unlike getValues, exports each attribute's untranslated value, in translated-value sort
     * order.
     */
    public String[] toValuesArray() {
        String[] valuesArray = new String[sizeOfValues()];
        int index = 0;
        for (ProductAttribute attribute : attributes) {
            valuesArray[index++] = attribute.getValue();
        }

        return valuesArray;
    }

    /**
     * Same walk as toValuesArray, but emits ProductAttribute.hashCode for each attribute.
     */
    public Long[] toValuesHashArray() {
        Long[] hashArray = new Long[sizeOfValues()];
        int index = 0;
        for (ProductAttribute attribute : attributes) {
            hashArray[index++] = ProductAttribute.hashCode(attribute);
        }

        return hashArray;
    }
}
