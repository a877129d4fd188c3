/*
 * Declares one visit overload each for LoginActivity and Tabbar, chosen by argument type.
 */
package com.welmevik.VisitorPatterns;

import com.welmevik.newdesign.LoginActivity;
import com.welmevik.newdesign.Tabbar;

public interface Visitor {
    public void visit(LoginActivity activity);
    public void visit(Tabbar tabbar);
}
