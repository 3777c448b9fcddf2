// Stand-in for Minecraft's MutableText: a literal with a style and appended texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = new class_2583(null, null, null);

    class_5250(String literal) {
        this.literal = literal;
    }

    /** Appends a text. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** Gives the text a colour. */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(new class_2583(formatting, style.clickEvent(), style.hoverEvent()));
    }

    /** Changes the style. */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    /** Sets the style. */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** The style. */
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal);
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }
}
