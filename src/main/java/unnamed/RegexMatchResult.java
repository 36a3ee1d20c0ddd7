/*
 * A successful match and the text it was made on; getGroups lists every group's text, with ""
 * for a group that took part in no match.
 */
package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

public final class RegexMatchResult {
    public final Matcher matcher;
    public final CharSequence input;

    public RegexMatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final GroupList getGroups() {
        return new GroupList(this);
    }

    public static final class GroupList extends AbstractList<String> {
        public final RegexMatchResult result;

        public GroupList(RegexMatchResult result) {
            this.result = result;
        }

        @Override
        public final int size() {
            return result.matcher.groupCount() + 1;
        }

        @Override
        public final String get(int index) {
            String group = result.matcher.group(index);
            return group == null ? "" : group;
        }
    }
}
