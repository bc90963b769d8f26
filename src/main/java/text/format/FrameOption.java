package text.format;

/**
 * Styles that frame a value with markers (bold, italic). A group applies them around all its
 * cells, so they are not handed on to the group's children.
 */
public interface FrameOption {
}
