package cydarex.jrun.util;

/**
 * The class of {@link FlatHashtable FlatHashtable}'s REMOVED sentinel,
 * which marks a slot whose key was removed. It equals only itself.
 */
class FlatHashRemoved {
}
