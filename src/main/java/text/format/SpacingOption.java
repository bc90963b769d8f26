package text.format;

/**
 * Styles that place a value in its row (alignment, fill, underline). A group applies them to all
 * its cells, so they are not handed on to the group's children.
 */
public interface SpacingOption {
}
