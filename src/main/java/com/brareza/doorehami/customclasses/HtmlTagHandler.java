package com.brareza.doorehami.customclasses;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Handles tags Html.fromHtml leaves out: ul/ol/li lists (bullets and numbers, nested lists
 * indented) and table rows, each row on its own line with its cells separated by spaces.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /** One entry per open list: -1 for ul, otherwise the next number of the ol. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        tag = tag.toLowerCase(Locale.US);
        if (tag.equals("ul") || tag.equals("ol")) {
            if (opening) {
                lists.push(tag.equals("ul") ? -1 : 1);
            } else {
                lists.poll();
            }
            newLine(output);
        } else if (tag.equals("li") && opening) {
            newLine(output);
            for (int i = 1; i < lists.size(); i++) {
                output.append("    ");
            }
            Integer number = lists.poll();
            if (number == null || number < 0) {
                output.append("\u2022 ");
            } else {
                output.append(number + ". ");
                number++;
            }
            if (number != null) {
                lists.push(number);
            }
        } else if (tag.equals("tr") && !opening) {
            newLine(output);
        } else if ((tag.equals("td") || tag.equals("th")) && !opening) {
            output.append(' ');
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
