/*
 * Marks a type that hands itself to a Visitor through accept.
 */
package com.welmevik.VisitorPatterns;

public interface Visitable {
    public void accept(Visitor visitor);

}
