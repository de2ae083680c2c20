/*
 * Predicate that keeps only the product colors whose index equals the color index recorded in a
 * given search result.
 */
package com.welnemex.product;

import java8.util.function.Predicate;

class ProductIndexMatcher implements Predicate<ProductColor> {
    final SearchResult result;

    ProductIndexMatcher(SearchResult result) {
        this.result = result;
    }

    @Override
    public boolean test(ProductColor c) {
        return c.getIndex() == result.matchedColorIndex;
    }
}
