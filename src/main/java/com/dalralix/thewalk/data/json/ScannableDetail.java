/*
 * Marks a point on the map that carries a content string, a code and a special flag, kept in
 * fields open to the same package.
 */
package com.dalralix.thewalk.data.json;

import com.dalralix.thewalk.math.Point;

public class ScannableDetail extends Point {

    String content;
    String code;
    boolean special;

    public String getContent() {
        return this.content;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isSpecial() {
        return this.special;
    }
}
