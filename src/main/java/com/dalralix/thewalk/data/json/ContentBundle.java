/*
 * Holds an unlock code and two content detail strings in public fields, with a one-line text form.
 */
package com.dalralix.thewalk.data.json;

@SuppressWarnings("unused")
public class ContentBundle {
    public String unlockCode;
    public String contentDetails;
    public String secondaryContentDetails;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("* " + unlockCode + " { ");
        b.append("contentDetails= " + contentDetails + ", ");
        b.append("secondaryContentDetails= " + secondaryContentDetails + " }, ");
        return b.toString();
    }
}
