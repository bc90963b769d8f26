/*
 * Option labelled remove at rank 10. The pattern is compiled at construction, so an invalid regex
 * fails right away with PatternSyntaxException. toString shows the pattern's source text.
 */
package text.format;

import java.util.regex.Pattern;

public final class RemoveRegexOption extends Option {
    public final Pattern pattern;

    public RemoveRegexOption(final String pattern) {
        super(10, 0, "remove");
        this.pattern = Pattern.compile(pattern);
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.pattern;
    }
}
