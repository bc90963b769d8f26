package data;

/**
 * Something that a value is read from; DispatchFunction's kinds 12 and 13 read one.
 */
public interface DataSource {
    Object read();
}
