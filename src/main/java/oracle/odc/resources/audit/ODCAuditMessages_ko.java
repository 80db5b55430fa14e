/*
 * Supplies the Korean-locale text for numeric audit message IDs, through the standard
 * ListResourceBundle lookup by key.
 */
package oracle.odc.resources.audit;

import java.util.ListResourceBundle;

import oracle.core.ojdl.logging.MessageIdKeyResourceBundle;
import oracle.odc.resources.messages.ODCMessageKeys;

public class ODCAuditMessages_ko extends ListResourceBundle implements
                                                           ODCMessageKeys,
                                                           MessageIdKeyResourceBundle {
    /**
     * Each entry pairs a numeric message ID string with its text. Entries 2001, 3001 and 4001
     * share identical text, as do 2002, 3002 and 4002.
     */
    final static Object[][] contents =
    { { "1001", "\uc77c\uad04\ucc98\ub9ac \uc0dd\uc131" }, { "1002", "\uc77c\uad04\ucc98\ub9ac \uc77d\uae30" },
        { "1003", "\uc77c\uad04\ucc98\ub9ac \uc5c5\ub370\uc774\ud2b8" }, { "1004", "\uc77c\uad04\ucc98\ub9ac \uc0ad\uc81c" },
        { "1005", "\uc77c\uad04\ucc98\ub9ac \ud574\uc81c\ub428" }, { "1006", "\uc77c\uad04\ucc98\ub9ac \uc7a0\uae08 \ud574\uc81c\ub428" },
        { "1007", "\uc77c\uad04\ucc98\ub9ac \ud56d\ubaa9 \uc0dd\uc131" }, { "1008", "\uc77c\uad04\ucc98\ub9ac \ud56d\ubaa9 \uc77d\uae30" },
        { "1009", "\uc77c\uad04\ucc98\ub9ac \ud56d\ubaa9 \uc5c5\ub370\uc774\ud2b8" }, { "1010", "\uc77c\uad04\ucc98\ub9ac \ud56d\ubaa9 \uc0ad\uc81c" },
        { "1011", "\ubb38\uc11c \uc0dd\uc131" }, { "1012", "\ubb38\uc11c \uc77d\uae30" },
        { "1013", "\ubb38\uc11c \uc5c5\ub370\uc774\ud2b8" }, { "1014", "\ubb38\uc11c \uc0ad\uc81c" },
        { "1015", "\ubb38\uc11c\uc5d0 \ub9c1\ud06c\ub41c \ud56d\ubaa9" },
        { "1016", "\ubb38\uc11c\uc5d0\uc11c \ub9c1\ud06c \ud574\uc81c\ub41c \ud56d\ubaa9" },
        { "2001", "\uc77c\uad04\ucc98\ub9ac\uc758 \uc2dc\uc791" },
        { "2002", "\uc77c\uad04\ucc98\ub9ac\uc758 \ub05d" },
        { "2003", "\ubb38\uc11c\uac00 \ucee4\ubc0b\ub428" },
        { "3001", "\uc77c\uad04\ucc98\ub9ac\uc758 \uc2dc\uc791" },
        { "3002", "\uc77c\uad04\ucc98\ub9ac\uc758 \ub05d" },
        { "4001", "\uc77c\uad04\ucc98\ub9ac\uc758 \uc2dc\uc791" },
        { "4002", "\uc77c\uad04\ucc98\ub9ac\uc758 \ub05d" } };


  @Override
    protected Object[][] getContents() {
        // Returns the static array itself, which ListResourceBundle reads when it builds its key
        // lookup.
        return contents;
    }
}
